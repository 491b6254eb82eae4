package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Deletes the task runs of one host, with their log lines, that are older
 * than {@link #olderThanDays} days. A weekly schedule of it is made for
 * each new host (see {@link #getCreateLogCleanupTaskForNewHosts()}).
 */
public class HostLogCleanupTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(HostLogCleanupTask.class.getName());

	public static final String NAME = "Host Log Cleanup";
	public static final String DESCRIPTION = "Host Log Cleanup";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	private static boolean createLogCleanupTaskForNewHosts = true;

	protected int olderThanDays = LogCleanupTask.DEFAULT_OLDER_THAN_DAYS;

	public HostLogCleanupTask() {
	}

	/**
	 * @return true when a host added through the API gets a weekly schedule
	 *         of this task
	 */
	public static boolean getCreateLogCleanupTaskForNewHosts() {
		return createLogCleanupTaskForNewHosts;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		try {
			int deleted = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllOlderThanByHost(run.getHostID(), olderThanDays);
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + deleted + " task runs older than " + olderThanDays + " days"));
		} catch (OMException e) {
			throw new ServerException("Could not delete old task runs of the host", e);
		}
		setStateFinishedOK();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		setStateError();
		return run;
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
		return HostLogCleanupTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public boolean canRunForDisabledHost() {
		return true;
	}
}
