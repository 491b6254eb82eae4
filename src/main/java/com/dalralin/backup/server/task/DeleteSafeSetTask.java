package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Deletes a disk safe that was marked deleted: its directory on the storage
 * disk, its recovery points and its record.
 */
public class DeleteSafeSetTask extends DeleteTask implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteSafeSetTask.class.getName());

	public static final String NAME = "Delete Disk Safe";
	public static final String DESCRIPTION = "Delete Disk Safe";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	protected long setID;

	public DeleteSafeSetTask(long setID) {
		this.setID = setID;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		Set set = null;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPKIncludeDeleted(setID, host);
		} catch (OMNotFoundException e) {
			logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Disk safe " + setID + " not found; nothing to delete"));
			setStateFinishedOK();
			return run;
		}
		signal.checkInterrupt();
		deleteSet(run, host, set);
		setStateFinishedOK();
		return run;
	}

	/**
	 * Deletes the files (unless only the records are to go) and the records of
	 * one disk safe.
	 */
	protected void deleteSet(TaskRun run, Host host, Set set) throws ServerException, InterruptedException {
		if (!onlyDeleteFromDB && set.getStorageDisk() != null) {
			File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
			long freed = deleteDirectory(dir);
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + dir.getAbsolutePath() + " (" + freed + " bytes)"));
		}
		try {
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDeleteAllBySet(set);
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(set);
		} catch (OMException e) {
			throw new ServerException("Could not delete the records of disk safe " + set.getSetID(), e);
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Disk safe " + set.getSetID() + " deleted"));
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
		return DeleteSafeSetTask.class.getName();
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public boolean canRunForDisabledHost() {
		return true;
	}

	// this task holds no passphrase
	public void setPassphrase(String passphrase) {
	}

	public String getPassphrase() {
		return null;
	}

	public long getSetID() {
		return setID;
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}
}
