package com.dalralin.backup.server.web.support;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** Loads the resources whose keys PageFlags read into a page or screen.
 *	A resource whose key is missing stays null; one that is not found is
 *	recorded as an error of the request and reported by a
 *	WebDisplayErrorException; a failing object store gives a WebException.
 */
public class PageLoader
{
	private static final String NOT_FOUND = "Not found: ";
	private static final String LOAD_FAILED = "Cannot load ";

	private static PeerClientFactory peers() throws OMException
	{
		return PeerClientFactory.getPeerClientFactory();
	}

	private static WebDisplayErrorException notFound(WebContext ctx, String param, Object key, Exception e)
	{
		ctx.getErrors().addError(param, NOT_FOUND + key);
		return new WebDisplayErrorException(NOT_FOUND + key, e);
	}

	private static WebException failed(String param, Exception e)
	{
		return new WebException(LOAD_FAILED + param, e);
	}

	private static UUID toUUID(WebContext ctx, String param, String key) throws WebDisplayErrorException
	{
		try {
			return new UUID(key);
		} catch (IllegalArgumentException e) {
			throw notFound(ctx, param, key, e);
		}
	}

	/** Host of the page, loaded if not yet there. */
	private static Host host(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		if (page.getHost() == null) {
			findHost(ctx, page);
		}
		return page.getHost();
	}

	public static void findHost(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getHostName();
		if (key == null) {
			return;
		}
		try {
			page.setHost(peers().getHostPeerClient().doGetByPK(toUUID(ctx, PageFlags.HOST, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.HOST, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.HOST, e);
		}
	}

	public static void findSet(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		long key = page.getTimeoutMillis();
		Host host = host(ctx, page);
		if (key < 0 || host == null) {
			return;
		}
		try {
			page.setSet(peers().getSetPeerClient().doGetByPK(key, host));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.SET, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.SET, e);
		}
	}

	public static void findPartition(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getServerName();
		Host host = host(ctx, page);
		if (key == null || host == null) {
			return;
		}
		try {
			page.setPartition(peers().getPartitionPeerClient().doGetByPK(key, host));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.PARTITION, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.PARTITION, e);
		}
	}

	public static void findDisk(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getServerPath();
		Host host = host(ctx, page);
		if (key == null || host == null) {
			return;
		}
		try {
			page.setDisk(peers().getDiskPeerClient().doGetByPK(key, host));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.DISK, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.DISK, e);
		}
	}

	public static void findBaseDevice(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getServerAddress();
		Host host = host(ctx, page);
		if (key == null || host == null) {
			return;
		}
		try {
			page.setBaseDevice(peers().getBaseDevicePeerClient().doGetBaseDeviceByPK(key, host));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.DEVICE, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.DEVICE, e);
		}
	}

	public static void findIncremental(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		long key = page.getRequestCount();
		if (key < 0) {
			return;
		}
		if (page.getSet() == null) {
			findSet(ctx, page);
		}
		if (page.getPartition() == null) {
			findPartition(ctx, page);
		}
		if (page.getSet() == null || page.getPartition() == null) {
			return;
		}
		try {
			page.setIncremental(peers().getIncrementalPeerClient().doGetByPK(key, page.getSet(), page.getPartition()));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.INCREMENTAL, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.INCREMENTAL, e);
		}
	}

	public static void findMysqlInstance(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getInstanceName();
		if (key == null) {
			return;
		}
		try {
			page.setMysqlInstance(peers().getMYSQLInstancePeerClient().doGetByPK(toUUID(ctx, PageFlags.MYSQL_INSTANCE, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.MYSQL_INSTANCE, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.MYSQL_INSTANCE, e);
		}
	}

	public static void findMysqlIncremental(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		long key = page.getRetryCount();
		if (key < 0) {
			return;
		}
		if (page.getMysqlInstance() == null) {
			findMysqlInstance(ctx, page);
		}
		if (page.getIncremental() == null) {
			findIncremental(ctx, page);
		}
		if (page.getMysqlInstance() == null || page.getIncremental() == null) {
			return;
		}
		try {
			page.setMysqlIncremental(peers().getMYSQLIncrementalPeerClient().doGetByPK(page.getMysqlInstance(),
					page.getPartition(), page.getIncremental(), page.getSet()));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.MYSQL_INCREMENTAL, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.MYSQL_INCREMENTAL, e);
		}
	}

	public static void findStorageDisk(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getStorageName();
		if (key == null) {
			return;
		}
		try {
			page.setStorageDisk(peers().getStorageDiskPeerClient().doGetByPK(toUUID(ctx, PageFlags.STORAGE_DISK, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.STORAGE_DISK, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.STORAGE_DISK, e);
		}
	}

	public static void findVolume(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getVolumeName();
		if (key == null) {
			return;
		}
		try {
			page.setVolume(peers().getVolumePeerClient().doGetByPK(toUUID(ctx, PageFlags.VOLUME, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.VOLUME, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.VOLUME, e);
		}
	}

	public static void findStoragePool(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getPoolName();
		if (key == null) {
			return;
		}
		try {
			page.setStoragePool(peers().getStoragePoolPeerClient().doGetByPK(toUUID(ctx, PageFlags.STORAGE_POOL, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.STORAGE_POOL, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.STORAGE_POOL, e);
		}
	}

	public static void findUser(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getUserName();
		if (key == null) {
			return;
		}
		try {
			page.setUser(peers().getUserPeerClient().doGetByPK(toUUID(ctx, PageFlags.USER, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.USER, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.USER, e);
		}
	}

	public static void findScheduledTask(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getTaskName();
		if (key == null) {
			return;
		}
		try {
			page.setScheduledTask(peers().getScheduledTaskPeerClient().doGetByPK(toUUID(ctx, PageFlags.SCHEDULED_TASK, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.SCHEDULED_TASK, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.SCHEDULED_TASK, e);
		}
	}

	public static void findClusterNode(WebContext ctx, BackupContext page) throws WebException, WebDisplayErrorException
	{
		String key = page.getClusterName();
		if (key == null) {
			return;
		}
		try {
			page.setClusterNode(peers().getClusterNodePeerClient().doGetByPK(toUUID(ctx, PageFlags.CLUSTER_NODE, key)));
		} catch (OMNotFoundException e) {
			throw notFound(ctx, PageFlags.CLUSTER_NODE, key, e);
		} catch (OMException e) {
			throw failed(PageFlags.CLUSTER_NODE, e);
		}
	}
}
