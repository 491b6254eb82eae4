package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.web.WebContext;

/** Reads the resource keys of a request into a page or screen.
 *	Each apply method reads one request parameter into the key of its
 *	resource; when the flag is set the parameter is required and a
 *	missing one is recorded as an error of the request.
 */
public class PageFlags
{
	public static final String HOST = "host";
	public static final String INCREMENTAL = "incremental";
	public static final String MYSQL_INCREMENTAL = "mysqlIncremental";
	public static final String MYSQL_INSTANCE = "mysqlInstance";
	public static final String PARTITION = "partition";
	public static final String DISK = "disk";
	public static final String DEVICE = "device";
	public static final String STORAGE_DISK = "storageDisk";
	public static final String VOLUME = "volume";
	public static final String STORAGE_POOL = "storagePool";
	public static final String USER = "user";
	public static final String SCHEDULED_TASK = "scheduledTask";
	public static final String CLUSTER_NODE = "clusterNode";
	public static final String SET = "set";

	private static final String MISSING = "A value is required";
	private static final String NOT_A_NUMBER = "The value is not a number";

	/** Returns the parameter, or null and an error if a required one is missing. */
	private static String read(WebContext ctx, String name, boolean required)
	{
		String value = ctx.getParameters().getString(name, null);
		if (value != null && value.trim().length() == 0) {
			value = null;
		}
		if (value == null && required) {
			ctx.getErrors().addError(name, MISSING);
		}
		return value;
	}

	/** Returns the numeric parameter, or -1 and an error if it is required and missing or not a number. */
	private static long readLong(WebContext ctx, String name, boolean required)
	{
		String value = read(ctx, name, required);
		if (value == null) {
			return -1;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			ctx.getErrors().addError(name, NOT_A_NUMBER);
			return -1;
		}
	}

	public static void applyHost(WebContext ctx, BackupContext page, boolean required)
	{
		page.setHostName(read(ctx, HOST, required));
	}

	public static void applyIncremental(WebContext ctx, BackupContext page, boolean required)
	{
		page.setRequestCount(readLong(ctx, INCREMENTAL, required));
	}

	public static void applyMysqlIncremental(WebContext ctx, BackupContext page, boolean required)
	{
		page.setRetryCount(readLong(ctx, MYSQL_INCREMENTAL, required));
	}

	public static void applyMysqlInstance(WebContext ctx, BackupContext page, boolean required)
	{
		page.setInstanceName(read(ctx, MYSQL_INSTANCE, required));
	}

	public static void applyPartition(WebContext ctx, BackupContext page, boolean required)
	{
		page.setServerName(read(ctx, PARTITION, required));
	}

	public static void applyDisk(WebContext ctx, BackupContext page, boolean required)
	{
		page.setServerPath(read(ctx, DISK, required));
	}

	public static void applyBaseDevice(WebContext ctx, BackupContext page, boolean required)
	{
		page.setServerAddress(read(ctx, DEVICE, required));
	}

	public static void applyStorageDisk(WebContext ctx, BackupContext page, boolean required)
	{
		page.setStorageName(read(ctx, STORAGE_DISK, required));
	}

	public static void applyVolume(WebContext ctx, BackupContext page, boolean required)
	{
		page.setVolumeName(read(ctx, VOLUME, required));
	}

	public static void applyStoragePool(WebContext ctx, BackupContext page, boolean required)
	{
		page.setPoolName(read(ctx, STORAGE_POOL, required));
	}

	public static void applyUser(WebContext ctx, BackupContext page, boolean required)
	{
		page.setUserName(read(ctx, USER, required));
	}

	public static void applyScheduledTask(WebContext ctx, BackupContext page, boolean required)
	{
		page.setTaskName(read(ctx, SCHEDULED_TASK, required));
	}

	public static void applyClusterNode(WebContext ctx, BackupContext page, boolean required)
	{
		page.setClusterName(read(ctx, CLUSTER_NODE, required));
	}

	public static void applySet(WebContext ctx, BackupContext page, boolean required)
	{
		page.setTimeoutMillis(readLong(ctx, SET, required));
	}

	// The screens' numbered options, in the order of the page's apply methods

	public static void applyOption1(WebContext ctx, BackupContext screen, boolean required)
	{
		applyHost(ctx, screen, required);
	}

	public static void applyOption2(WebContext ctx, BackupContext screen, boolean required)
	{
		applyIncremental(ctx, screen, required);
	}

	public static void applyOption3(WebContext ctx, BackupContext screen, boolean required)
	{
		applyMysqlIncremental(ctx, screen, required);
	}

	public static void applyOption4(WebContext ctx, BackupContext screen, boolean required)
	{
		applyMysqlInstance(ctx, screen, required);
	}

	public static void applyOption5(WebContext ctx, BackupContext screen, boolean required)
	{
		applyPartition(ctx, screen, required);
	}

	public static void applyOption6(WebContext ctx, BackupContext screen, boolean required)
	{
		applyDisk(ctx, screen, required);
	}

	public static void applyOption7(WebContext ctx, BackupContext screen, boolean required)
	{
		applyBaseDevice(ctx, screen, required);
	}

	public static void applyOption8(WebContext ctx, BackupContext screen, boolean required)
	{
		applyStorageDisk(ctx, screen, required);
	}

	public static void applyOption9(WebContext ctx, BackupContext screen, boolean required)
	{
		applyVolume(ctx, screen, required);
	}

	public static void applyOption10(WebContext ctx, BackupContext screen, boolean required)
	{
		applyStoragePool(ctx, screen, required);
	}

	public static void applyOption11(WebContext ctx, BackupContext screen, boolean required)
	{
		applyUser(ctx, screen, required);
	}

	public static void applyOption12(WebContext ctx, BackupContext screen, boolean required)
	{
		applyScheduledTask(ctx, screen, required);
	}

	public static void applyOption13(WebContext ctx, BackupContext screen, boolean required)
	{
		applyClusterNode(ctx, screen, required);
	}

	public static void applyOption14(WebContext ctx, BackupContext screen, boolean required)
	{
		applySet(ctx, screen, required);
	}

	// The task forms' checks: nullable means the key may be missing

	public static void requireIncremental(WebContext ctx, BackupContext page, boolean nullable)
	{
		applyIncremental(ctx, page, !nullable);
	}

	public static void requireMysqlIncremental(WebContext ctx, BackupContext page, boolean nullable)
	{
		applyMysqlIncremental(ctx, page, !nullable);
	}

	public static void requirePartitionDevicePath(WebContext ctx, BackupContext page, boolean nullable)
	{
		applyPartition(ctx, page, !nullable);
	}

	public static void requireSet(WebContext ctx, BackupContext page, boolean nullable)
	{
		applySet(ctx, page, !nullable);
	}

	public static void requireMysqlInstance(WebContext ctx, BackupContext page, boolean nullable)
	{
		applyMysqlInstance(ctx, page, !nullable);
	}
}
