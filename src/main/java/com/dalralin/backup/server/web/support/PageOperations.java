package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** The screens' and task forms' resource loads. The numbered actions load
 *	in the order of the page's load methods (PageLoader).
 */
public class PageOperations
{
	public static void performAction1(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findHost(ctx, screen);
	}

	public static void performAction2(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findIncremental(ctx, screen);
	}

	public static void performAction3(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findMysqlIncremental(ctx, screen);
	}

	public static void performAction4(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findMysqlInstance(ctx, screen);
	}

	public static void performAction5(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findPartition(ctx, screen);
	}

	public static void performAction6(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findDisk(ctx, screen);
	}

	public static void performAction7(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findBaseDevice(ctx, screen);
	}

	public static void performAction8(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findStorageDisk(ctx, screen);
	}

	public static void performAction9(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findVolume(ctx, screen);
	}

	public static void performAction10(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findStoragePool(ctx, screen);
	}

	public static void performAction11(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findUser(ctx, screen);
	}

	public static void performAction12(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findScheduledTask(ctx, screen);
	}

	public static void refreshClusterNode(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findClusterNode(ctx, screen);
	}

	public static void performAction13(WebContext ctx, BackupContext screen) throws WebException, WebDisplayErrorException
	{
		PageLoader.findSet(ctx, screen);
	}

	public static void loadIncremental(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		PageLoader.findIncremental(ctx, page);
	}

	public static void loadMysqlIncremental(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		PageLoader.findMysqlIncremental(ctx, page);
	}

	public static void loadPartition(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		PageLoader.findPartition(ctx, page);
	}

	public static void loadSet(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		PageLoader.findSet(ctx, page);
	}

	public static void loadMysqlInstance(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		PageLoader.findMysqlInstance(ctx, page);
	}
}
