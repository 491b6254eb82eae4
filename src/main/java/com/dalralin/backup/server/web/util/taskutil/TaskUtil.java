/*
 * Base for the per-task web helpers. The static factories match a task name, ignoring case,
 * against a table of texts unmasked at class load and return the matching subclass; host-less
 * system tasks have their own factory. The constructor takes the request's error table and
 * parameters and publishes the default-save and must-save flags. Subclasses validate and load
 * request objects through the protected helpers, collect problems in the shared error table that
 * handleErrors turns into an exception, and build their Task. checkPermissions gates access, and
 * worker server clients come from a cluster node or are created locally.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.PageOperations;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.ACLException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public abstract class TaskUtil {
	private static Logger logger = Logger.getLogger(TaskUtil.class.getName());

	protected Host host;
	protected User user;
	protected BackupContext webOM;
	protected WebContext data;
	protected Errortable errors;
	protected Parameters params;
	protected long incrementalID;
	protected Incremental incremental = null;
	protected long mysqlIncrementalID;
	protected MYSQLIncremental mysqlIncremental = null;
	protected String mysqlInstanceID;
	protected MYSQLInstance mysqlInstance = null;
	protected long setID;
	protected Set set = null;
	protected String partitionDevicePath;
	protected Partition partition = null;
	protected String taskName;

	public static boolean enabledFlag=false;
	protected static boolean NO;

	/**
	 * Task names and message texts are looked up by fixed index, so reordering this array changes
	 * which name maps to which subclass and which text each message uses.
	 */
	private static final String[] STRINGS;

	// Texts are stored XOR-masked and unmasked once when the class loads
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each char is XORed with a mask picked by its position modulo 5, a repeating five-value key;
	 * position 7 gives 7 % 5 = 2, so mask 30. Because XOR is its own inverse, the same routine
	 * both masks and unmasks, and the result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 49;
				break;
			case 1:
				mask = 90;
				break;
			case 2:
				mask = 30;
				break;
			case 3:
				mask = 15;
				break;
			default:
				mask = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Entries are tested in the order written and the first match wins. Because equalsIgnoreCase
	 * is called on taskName, a null name throws NullPointerException. An unmatched name throws
	 * UnsupportedTaskException whose message is a table prefix followed by the name.
	 */
	public static TaskUtil getTaskUtilForTaskName(String taskName, User user, Host host, BackupContext webOM, WebContext data) throws UnsupportedTaskException {

		if(taskName.equalsIgnoreCase(STRINGS[3])){
			return new EchoTestTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[7])){
			return new BackupTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[6])){
			return new RestoreFilesTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[12])){
			return new RestoreDBTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[1])){
			return new RestoreTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[5])){
			return new HostLogCleanupTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[0])){
			return new CPRestoreFilesTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[11])){
			return new VerifyDiskSafeTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[9])){
			return new RepairDiskSafeTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[8])){
			return new SendEmailReportForHostTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[2])){
			return new ShrinkTaskUtil(taskName, user, host, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[4])){
			return new ArchiveFilesTaskUtil(taskName, user, host, webOM, data);
		}		
		else{
			throw new UnsupportedTaskException(STRINGS[10] + taskName);
		}
	}
	
	/**
	 * Only host-less system tasks are matched here. SendEmailReportTaskUtil gets an explicit null
	 * host; the other two classes use constructors that take no host.
	 */
	public static TaskUtil getSystemTaskUtilForTaskName(String taskName, User user, BackupContext webOM, WebContext data) throws UnsupportedTaskException {
		
		if(taskName.equalsIgnoreCase(STRINGS[18])){
			return new SystemQuotaCheckTaskUtil(taskName, user, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[16])){
			return new LogCleanupTaskUtil(taskName, user, webOM, data);
		}else
		if(taskName.equalsIgnoreCase(STRINGS[17])){
			return new SendEmailReportTaskUtil(taskName, user, null, webOM, data);
		}else{
			throw new UnsupportedTaskException(STRINGS[10] + taskName);
		}
	}
	


	/**
	 * Errors and params are read from data once, so the subclass and the request share the same
	 * error table; data must not be null. isDefaultSave and isMustSaveTask are overridable and run
	 * here, before subclass fields are initialised, so overrides must not depend on instance
	 * state.
	 */
	protected TaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		this.user = user;
		this.host = host;
		this.webOM = webOM;
		this.data = data;
		this.errors = data.getErrors();
		this.params = data.getParams();
		this.taskName = taskName;
		data.getParamMap().put(STRINGS[26], isDefaultSave());
		data.getParamMap().put(STRINGS[25], isMustSaveTask());
	}

	/**
	 * With no host, only a super user passes; with a host, the user needs any one of
	 * getRequiredPermissions on that host. On denial, the same message is added to the error table
	 * under a fixed key and thrown as ACLException.
	 */
	public void checkPermissions() throws ACLException {
		if (host == null) {
			if (!user.isSuperUser()) {
				errors.addError(STRINGS[22], getPermissionDeniedMessage());
				throw new ACLException(getPermissionDeniedMessage());
			} else {
				// For running system tasks
			}
		} else {
			boolean noAccessFlag = !user.hasAnyOfThesePermissionsOnHost(host, getRequiredPermissions());
			if (noAccessFlag) {
				errors.addError(STRINGS[22], getPermissionDeniedMessage());
				throw new ACLException(getPermissionDeniedMessage());
			}
		}
	}

	protected boolean isDefaultSave() {
		return true;
	}

	public boolean isMustSaveTask() {
		return false;
	}

	protected abstract int[] getRequiredPermissions();

	/**
	 * The text is built as prefix + taskName + suffix, with the host name appended only when a
	 * host is set.
	 */
	protected final String getPermissionDeniedMessage() {
		StringBuffer sb = new StringBuffer(STRINGS[13] + taskName + STRINGS[15]);
		if (host != null) {
			sb.append(STRINGS[14] + host.getHostName() + "");
		}
		return sb.toString();
	}

	public abstract void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException;

	public abstract Task getTask() throws WebException, WebDisplayErrorException;

	public abstract void setTask(Task task);

	public abstract void putTaskOptionsForTask(Task task) throws WebException;

	public abstract void initTemplateForTask() throws WebException;

	public abstract String getTaskOptionTemplateName();

	public abstract void validateTaskIsPossible() throws WebException;

	public void putDefaultTaskOptions() throws WebException {

	}

	/**
	 * Each validate helper hands the request check and the nullable flag to PageFlags, then copies
	 * the resulting id from webOM into this class's field for subclass use.
	 */
	protected void validateIncremental(boolean nullable) {
		PageFlags.requireIncremental(data, webOM, nullable);
		incrementalID = webOM.getIncrementalId();
	}

	protected void validateMYSQLIncremental(boolean nullable) {
		PageFlags.requireMysqlIncremental(data, webOM, nullable);
		mysqlIncrementalID = webOM.getMysqlIncrementalId();
	}

	protected void validatePartitionDevicePath(boolean nullable) {
		PageFlags.requirePartitionDevicePath(data, webOM, nullable);
		partitionDevicePath = webOM.getPartitionDevicePath();
	}

	protected void validateSet(boolean nullable) {
		PageFlags.requireSet(data, webOM, nullable);
		setID = webOM.getSetId();
	}

	protected void validateMYSQLInstance(boolean nullable) {
		PageFlags.requireMysqlInstance(data, webOM, nullable);
		mysqlInstanceID = webOM.getMysqlInstanceId();
	}

	/**
	 * Each load helper has PageOperations load into webOM and then copies the object into the
	 * field. If loading throws, the field keeps its previous value.
	 */
	protected void loadIncremental() throws WebException, WebDisplayErrorException {
		PageOperations.loadIncremental(data, webOM);
		incremental = webOM.getIncremental();
	}

	protected void loadMYSQLIncremental() throws WebException, WebDisplayErrorException {
		PageOperations.loadMysqlIncremental(data, webOM);
		mysqlIncremental = webOM.getMysqlIncremental();
	}

	protected void loadPartition() throws WebException, WebDisplayErrorException {
		PageOperations.loadPartition(data, webOM);
		partition = webOM.getPartition();
	}

	protected void loadSet() throws WebException, WebDisplayErrorException {
		PageOperations.loadSet(data, webOM);
		set = webOM.getSet();
	}

	protected void loadMYSQLInstance() throws WebException, WebDisplayErrorException {
		PageOperations.loadMysqlInstance(data, webOM);
		mysqlInstance = webOM.getMysqlInstance();
	}

	/**
	 * Throws as soon as any error has been recorded, whether by checkPermissions, validation or a
	 * subclass; the message is the whole error table's text. The debug string is built only when
	 * debug logging is on.
	 */
	public void handleErrors() throws WebDisplayErrorException {
		if (errors.size() > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[24] + errors.toString() + STRINGS[23]);
			}
			throw new WebDisplayErrorException(errors.toString());
		}
	}

	/**
	 * The local variable starts as null, so every call builds a fresh client through
	 * newWorkerServerClient. The echo test then proves the client answers a round trip, and a
	 * failure is rethrown as WebException naming the worker server type.
	 */
	protected WorkerServerClient getWorkerServerClient() throws WebException {
		WorkerServerClient workerServerClient = null;
		if (workerServerClient == null) {
			workerServerClient = newWorkerServerClient();
		}
		try {
			workerServerClient.echoTest(STRINGS[28]);
		} catch (ServerException e) {
			throw new WebException(STRINGS[20] + ServerType.WORKER_SERVER + STRINGS[27], e);
		}
		return workerServerClient;
	}

	private WorkerServerClient newWorkerServerClient() throws WebException {
		WorkerServerClient workerServerClient = null;
		// In cluster or worker-server mode, the client must come from the cluster node of the
		// host's volume's storage pool. Otherwise a local WorkerServerClientImpl is used.
		if (BUServer.isClusterEnabled() || BUServer.isWorkerServerMode()) {
			ClusterNode clusterNode = null;
			if (host != null) {
				if (host.getVolume().getStoragePool().getClusterNode() != null) {
					clusterNode = host.getVolume().getStoragePool().getClusterNode();
				}
			}
			// Reached with a null node both when there is no host and when the storage pool has no
			// cluster node.
			if (clusterNode == null) {
				throw new WebException(STRINGS[20] + ServerType.WORKER_SERVER + STRINGS[19]);
			} else {
				try {
					workerServerClient = clusterNode.getWorkerServerClient();
				} catch (ServerException e) {
					String msg = e.getMessage();
					// A null message would otherwise be concatenated as the text "null".
					if (msg == null) {
						msg = "";
					}

					throw new WebException(STRINGS[20] + ServerType.WORKER_SERVER + STRINGS[21] + msg, e);
				}
			}
		} else {
			workerServerClient = new WorkerServerClientImpl();
		}

		return workerServerClient;
	}
}
