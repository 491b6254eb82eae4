/*
 * Extends the base page with per-request slots for backup objects such as hosts, partitions,
 * volumes, storage pools, cluster nodes and MySQL instances, plus their names, exposed through the
 * BackupContext getters and setters. The apply*Flag and load* helpers pass webContext and this
 * page to PageFlags and PageLoader, so they need more (or initFromRequest) to have set webContext
 * first. getWorkerServerClient builds a worker server client, either directly or from a resolved
 * cluster node, and confirms it with an echo call. recycle resets every slot to its initial value.
 */
package com.dalralin.backup.server.web.base;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.backup.server.web.support.PageLoader;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public abstract class ServerWebPage extends BaseWebPage implements
		BackupContext {
	/**
	 * Indexed by getWorkerServerClient: entry 0 is the echo payload, entry 3 is the Velocity key
	 * for the cluster node, and the rest are message parts.
	 */
	private static final String[] strings;
	static {
		// Assigns the blank final serverTypeName first in the static block, through this class's
		// own decode.
		serverTypeName = decode("");
		final String[] array = new String[6];
		array[0] = decode("");
		array[1] = decode("");
		array[2] = decode("");
		array[3] = decode("");
		array[4] = decode("");
		array[5] = decode("");
		strings = array;
	}

	// Decodes an obfuscated string literal with a five-value XOR key.
	private static String decode(String value) {
		// Same per-character XOR loop as the base class, with a different key cycle; for example,
		// index 3 uses key 44.
		char[] chars = value.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int key;
			switch (index % 5) {
				case 0: key = 39; break;
				case 1: key = 58; break;
				case 2: key = 42; break;
				case 3: key = 44; break;
				default: key = 40; break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}

	@Override
	public void recycle() throws Exception {
		// Reads the shared flag before any reset, so the count increment at the end depends on the
		// flag's value at entry.
		boolean flag = BaseWebPage.constructionFlag;
		super.recycle();
		// The counters go back to -1, matching their field initializers, so a recycled page looks
		// like a newly constructed one.
		this.requestCount = -1;
		this.retryCount = -1;
		this.incremental = null;
		this.mysqlIncremental = null;
		this.serverName = null;
		this.serverAddress = null;
		this.serverPath = null;
		this.set = null;
		this.timeoutMillis = -1;
		this.partition = null;
		this.disk = null;
		this.baseDevice = null;
		this.host = null;
		this.hostName = null;
		this.storageDisk = null;
		this.storageName = null;
		this.volumeName = null;
		this.volume = null;
		this.poolName = null;
		this.storagePool = null;
		this.userName = null;
		this.targetUser = null;
		this.taskName = null;
		this.scheduledTask = null;
		this.clusterName = null;
		this.clusterNode = null;
		this.instanceName = null;
		this.mysqlInstance = null;
		if (flag) {
			ScreenState.count++;
		}
	}

	@Override
	protected void more(WebContext wc) throws WebException,
			InvalidUserException {
		super.more(wc);
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String getServerAddress() {
		return serverAddress;
	}

	@Override
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	@Override
	public String getServerPath() {
		return serverPath;
	}

	@Override
	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	@Override
	public BaseDevice getBaseDevice() {
		return baseDevice;
	}

	@Override
	public void setBaseDevice(BaseDevice baseDevice) {
		this.baseDevice = baseDevice;
	}

	@Override
	public Host getHost() {
		return host;
	}

	@Override
	public void setHost(Host host) {
		this.host = host;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public Incremental getIncremental() {
		return incremental;
	}

	@Override
	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}

	@Override
	public long getRequestCount() {
		return requestCount;
	}

	@Override
	public void setRequestCount(long requestCount) {
		this.requestCount = requestCount;
	}

	@Override
	public Partition getPartition() {
		return partition;
	}

	@Override
	public void setPartition(Partition partition) {
		this.partition = partition;
	}

	@Override
	public Disk getDisk() {
		return disk;
	}

	@Override
	public void setDisk(Disk disk) {
		this.disk = disk;
	}

	@Override
	public Set getSet() {
		return set;
	}

	@Override
	public void setSet(Set set) {
		this.set = set;
	}

	@Override
	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	@Override
	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public StorageDisk getStorageDisk() {
		return storageDisk;
	}

	@Override
	public String getStorageName() {
		return storageName;
	}

	@Override
	public void setStorageDisk(StorageDisk storageDisk) {
		this.storageDisk = storageDisk;
	}

	@Override
	public void setStorageName(String storageName) {
		this.storageName = storageName;
	}

	@Override
	public Volume getVolume() {
		return volume;
	}

	@Override
	public void setVolume(Volume volume) {
		this.volume = volume;
	}

	@Override
	public String getVolumeName() {
		return volumeName;
	}

	@Override
	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	@Override
	public StoragePool getStoragePool() {
		return storagePool;
	}

	@Override
	public void setStoragePool(StoragePool storagePool) {
		this.storagePool = storagePool;
	}

	@Override
	public String getPoolName() {
		return poolName;
	}

	@Override
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * Returns targetUser, the user the page acts on. This is separate from the inherited user
	 * field, which more fills from the session.
	 */
	@Override
	public User getUser() {
		return targetUser;
	}

	@Override
	public void setUser(User user) {
		this.targetUser = user;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public ScheduledTask getScheduledTask() {
		return scheduledTask;
	}

	@Override
	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	@Override
	public ClusterNode getClusterNode() {
		return clusterNode;
	}

	@Override
	public void setClusterNode(ClusterNode clusterNode) {
		this.clusterNode = clusterNode;
	}

	@Override
	public String getClusterName() {
		return clusterName;
	}

	@Override
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	@Override
	public MYSQLIncremental getMysqlIncremental() {
		return mysqlIncremental;
	}

	@Override
	public void setMysqlIncremental(MYSQLIncremental mysqlIncremental) {
		this.mysqlIncremental = mysqlIncremental;
	}

	@Override
	public long getRetryCount() {
		return retryCount;
	}

	@Override
	public void setRetryCount(long retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public MYSQLInstance getMysqlInstance() {
		return mysqlInstance;
	}

	@Override
	public void setMysqlInstance(MYSQLInstance mysqlInstance) {
		this.mysqlInstance = mysqlInstance;
	}

	@Override
	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	/**
	 * Passes webContext, which is null until more has run, together with this page as the
	 * BackupContext.
	 */
	protected void applyHostFlag(boolean flag) {
		PageFlags.applyHost(webContext, this,
																				flag);
		
	}

	protected void applyIncrementalFlag(boolean flag) {
		PageFlags.applyIncremental(webContext, this,
																				flag);
		
	}

	protected void applyMysqlIncrementalFlag(boolean flag) {
		PageFlags.applyMysqlIncremental(webContext, this,
																				flag);
		
	}

	protected void applyMysqlInstanceFlag(boolean flag) {
		PageFlags.applyMysqlInstance(webContext, this,
																				flag);
		
	}

	protected void applyPartitionFlag(boolean flag) {
		PageFlags.applyPartition(webContext, this,
																				flag);
		
	}

	protected void applyDiskFlag(boolean flag) {
		PageFlags.applyDisk(webContext, this,
																				flag);
		
	}

	protected void applyBaseDeviceFlag(boolean flag) {
		PageFlags.applyBaseDevice(webContext, this,
																				flag);
		
	}

	protected void applyStorageDiskFlag(boolean flag) {
		PageFlags.applyStorageDisk(webContext, this,
																				flag);
		
	}

	protected void applyVolumeFlag(boolean flag) {
		PageFlags.applyVolume(webContext, this,
																				flag);
		
	}

	protected void applyStoragePoolFlag(boolean flag) {
		PageFlags.applyStoragePool(webContext, this,
																				flag);
		
	}

	protected void applyUserFlag(boolean flag) {
		PageFlags.applyUser(webContext, this,
																				flag);
		
	}
	
	protected void applyScheduledTaskFlag(boolean flag) {
		PageFlags.applyScheduledTask(webContext, this,
																				flag);
		
	}

	protected void applyClusterNodeFlag(boolean flag) {
		PageFlags.applyClusterNode(webContext, this,
																				flag);
		
	}

	protected void applySetFlag(boolean flag) {
		PageFlags.applySet(webContext, this,
																				flag);
	}

	/**
	 * Delegates to PageLoader with this page as the context; the load helpers below all follow the
	 * same pattern, each for its own object type.
	 */
	protected void loadHost() throws WebException,
			WebDisplayErrorException {
		PageLoader.findHost(webContext, this);
	}

	protected void loadIncremental() throws WebException,
			WebDisplayErrorException {
		PageLoader.findIncremental(webContext, this);
	}
	protected void loadMysqlIncremental() throws WebException,
			WebDisplayErrorException {
		PageLoader.findMysqlIncremental(webContext, this);
	}

	protected void loadMysqlInstance() throws WebException,
			WebDisplayErrorException {
		PageLoader.findMysqlInstance(webContext, this);
	}

	protected void loadPartition() throws WebException,
			WebDisplayErrorException {
		PageLoader.findPartition(webContext, this);
	}

	protected void loadDisk() throws WebException,
			WebDisplayErrorException {
		PageLoader.findDisk(webContext, this);
	}

	protected void loadBaseDevice() throws WebException,
			WebDisplayErrorException {
		PageLoader.findBaseDevice(webContext, this);
	}

	protected void loadStorageDisk() throws WebException,
			WebDisplayErrorException {
		PageLoader.findStorageDisk(webContext, this);
	}

	protected void loadVolume() throws WebException,
			WebDisplayErrorException {
		PageLoader.findVolume(webContext, this);
	}

	protected void loadStoragePool() throws WebException,
			WebDisplayErrorException {
		PageLoader.findStoragePool(webContext, this);
	}

	protected void loadUser() throws WebException,
			WebDisplayErrorException {
		PageLoader.findUser(webContext, this);
	}

	protected void loadScheduledTask() throws WebException,
			WebDisplayErrorException {
		PageLoader.findScheduledTask(webContext, this);
	}

	protected void loadClusterNode() throws WebException,
			WebDisplayErrorException {
		PageLoader.findClusterNode(webContext, this);
	}

	protected void loadSet() throws WebException,
			WebDisplayErrorException {
		PageLoader.findSet(webContext, this);
	}

	/**
	 * Alias for more, for subclasses that set up per-request state under this name.
	 */
	protected void initFromRequest(WebContext wc) throws WebException,
			InvalidUserException {
		more(wc);
	}

	/**
	 * The numbered aliases map 1 to incremental, 3 to partition, 6 to set and 7 to host; the
	 * runStep methods below use the same numbering.
	 */
	protected void applyFlag1(boolean flag) {
		applyIncrementalFlag(flag);
	}

	protected void applyFlag3(boolean flag) {
		applyPartitionFlag(flag);
	}

	protected void applyFlag6(boolean flag) {
		applySetFlag(flag);
	}

	protected void applyFlag7(boolean flag) {
		applyHostFlag(flag);
	}

	protected void runStep1() throws WebException,
			WebDisplayErrorException {
		loadIncremental();
	}

	protected void runStep3() throws WebException,
			WebDisplayErrorException {
		loadPartition();
	}

	protected void runStep6() throws WebException,
			WebDisplayErrorException {
		loadSet();
	}

	protected void runStep7() throws WebException,
			WebDisplayErrorException {
		loadHost();
	}

	/**
	 * A ServerException from the echo becomes a WebException that keeps the cause. Exceptions
	 * raised while creating the client propagate unchanged.
	 */
	protected WorkerServerClient getWorkerServerClient()
			throws WebException {
		WorkerServerClient wsc = createWorkerServerClient();
		try {
			wsc.echoTest(strings[0]);
		} catch (ServerException e) {
			// The worker server is not responding, lets throw this error to the
			// user!
			throw new WebException(strings[2] + ServerType.WORKER_SERVER
					+ strings[1], e);

		}
		return wsc;
	}

	/**
	 * On a manager or clustered server, the client comes from a cluster node; on any other server,
	 * a new WorkerServerClientImpl is built directly.
	 */
	private WorkerServerClient createWorkerServerClient() throws WebException {
		boolean flag = BaseWebPage.constructionFlag;
		WorkerServerClient wsc = null;
		if (BUServer.isManagerServer()
				|| BUServer.isClusteredServer()) {
			// Resolves a node only if none is set yet, so a node found earlier in the same request
			// is reused.
			if (clusterNode == null) {
				// While the shared flag is set, later sources are still consulted
				lookup: {
					// The sources are tried in order: the host's volume's pool, the storage disk,
					// the storage pool, then clusterName. When the flag is false, the first node
					// found ends the search. When it is true, every source is checked and later
					// hits overwrite earlier ones; for example, if both the host and the
					// storagePool yield nodes, the storagePool's node is kept and a clusterName
					// load is still attempted.
					if (host != null
							&& host.getVolume().getStoragePool()
									.getClusterNode() != null) {
						clusterNode = host.getVolume().getStoragePool()
								.getClusterNode();
						if (!flag) {
							break lookup;
						}
					}
					if (storageDisk != null
							&& storageDisk.getClusterNode() != null) {
						clusterNode = storageDisk.getClusterNode();
						if (!flag) {
							break lookup;
						}
					}
					if (storagePool != null
							&& storagePool.getClusterNode() != null) {
						clusterNode = storagePool.getClusterNode();
						if (!flag) {
							break lookup;
						}
					}
					// Try to load it via the clusterName
					applyClusterNodeFlag(false);
					if (clusterName != null) {
						try {
							loadClusterNode();
						} catch (WebDisplayErrorException e) {
							// Ignored; a missing cluster node is reported below
						}
					}
				}
			}
			// Reached when every source came up empty or the clusterName load failed; the error
			// text is built from strings[2], the server type and strings[5].
			if (clusterNode == null) {
				throw new WebException(strings[2]
						+ ServerType.WORKER_SERVER
						+ strings[5]);
			}
			// The node goes into the Velocity context before the client is requested, so it is
			// there even if the next call throws.
			velocityContext.put(strings[3], clusterNode);
			try {
				wsc = clusterNode.getWorkerServerClient();
			} catch (ServerException e) {
				// A null message becomes an empty string, so the composed error text never ends in
				// "null".
				String msg = e.getMessage();
				if (msg == null) {
					msg = "";
				}
				throw new WebException(strings[2]
						+ ServerType.WORKER_SERVER
						+ strings[4]
						+ msg, e);
			}
		} else {
			// Here the cluster node fields are neither read nor set.
			wsc = new WorkerServerClientImpl();
		}
		return wsc;
	}
	public static int instanceCounter;
	/**
	 * -1 marks the value as unset; recycle restores it.
	 */
	protected long requestCount = -1;
	protected long retryCount = -1;
	protected Incremental incremental = null;
	protected MYSQLIncremental mysqlIncremental = null;
	protected String serverName = null;
	protected String serverAddress = null;
	protected String serverPath = null;
	protected long timeoutMillis = -1;
	public static final String serverTypeName;
	protected Set set = null;
	protected Partition partition = null;
	protected Disk disk = null;
	protected BaseDevice baseDevice = null;
	protected Host host = null;
	protected String hostName = null;
	protected String storageName = null;
	/**
	 * Has no explicit initializer, unlike its neighbours, but still starts as null by default.
	 */
	protected StorageDisk storageDisk;
	protected String volumeName = null;
	protected Volume volume = null;
	protected String poolName = null;
	protected StoragePool storagePool = null;
	protected String userName = null;
	protected User targetUser = null;
	protected String taskName = null;
	protected ScheduledTask scheduledTask = null;
	protected String clusterName = null;
	/**
	 * Filled in by createWorkerServerClient when empty and cleared by recycle.
	 */
	protected ClusterNode clusterNode = null;
	protected String instanceName = null;
	protected MYSQLInstance mysqlInstance = null;

	/**
	 * While ScreenState.count is nonzero, each construction inverts the shared flag; for example,
	 * false becomes true, then false again on the next page. While the count is zero, the flag is
	 * left as it is.
	 */
	public ServerWebPage() {
		super();
		boolean flag = BaseWebPage.constructionFlag;
		if (ScreenState.count != 0) {
			BaseWebPage.constructionFlag = !flag;
		}
	}
}
