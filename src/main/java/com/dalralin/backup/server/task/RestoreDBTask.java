package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.MySQLWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Restores a MySQL instance from a recovery point of the partition holding
 * its data, through {@link MySQLWorker}. The restore document (the databases
 * and tables chosen on the form) goes to the agent with the files.
 */
public class RestoreDBTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreDBTask.class.getName());

	public static final String NAME = "Restore MySQL";
	public static final String DESCRIPTION = "Restore MySQL";
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	protected String mysqlInstanceID;
	protected long setID;
	protected long mysqlIncrementalID;
	protected String partitionPath;
	protected String docString;
	protected String instanceDescription;
	protected String passphrase;

	public RestoreDBTask(String mysqlInstanceID, long setID, long mysqlIncrementalID, String partitionPath) {
		this.mysqlInstanceID = mysqlInstanceID;
		this.setID = setID;
		this.mysqlIncrementalID = mysqlIncrementalID;
		this.partitionPath = partitionPath;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(0);
		Host host = run.getHost();
		try {
			Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
			MYSQLInstance instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(mysqlInstanceID));
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionPath, host);
			Incremental incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(mysqlIncrementalID, set, partition);
			signal.checkInterrupt();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Restoring MySQL instance " + instanceDescription + " from recovery point " + mysqlIncrementalID));
			new MySQLWorker(getSignal(), run, set, instance, partition, incremental, docString, passphrase).doWork();
		} catch (OMNotFoundException e) {
			fatalError(e);
		} catch (ServerException e) {
			fatalError(e);
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
		}
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public void setDocString(String docString) {
		this.docString = docString;
	}

	public String getInstanceDescription() {
		return instanceDescription;
	}

	public void setInstanceDescription(String instanceDescription) {
		this.instanceDescription = instanceDescription;
	}

	public String getMysqlInstanceID() {
		return mysqlInstanceID;
	}

	public long getMysqlIncrementalID() {
		return mysqlIncrementalID;
	}

	public long getSetID() {
		return setID;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return RestoreDBTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_RESTORE_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
