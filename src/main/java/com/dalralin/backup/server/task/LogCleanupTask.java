package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * System task: deletes the task runs, with their log lines, that are older
 * than {@link #olderThanDays} days.
 */
public class LogCleanupTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(LogCleanupTask.class.getName());

	public static final String NAME = "Log Cleanup";
	public static final String DESCRIPTION = "Log Cleanup";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };
	public static final int DEFAULT_OLDER_THAN_DAYS = 30;

	protected int olderThanDays = DEFAULT_OLDER_THAN_DAYS;

	public LogCleanupTask() {
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		try {
			int deleted = deleteOldTaskRuns();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Deleted " + deleted + " log lines of task runs older than " + olderThanDays + " days"));
		} catch (OMException e) {
			throw new ServerException("Could not delete old task runs", e);
		}
		setStateFinishedOK();
		return run;
	}

	/**
	 * Deletes the task runs older than {@link #olderThanDays} days.
	 *
	 * @return the number of their log lines deleted
	 */
	protected int deleteOldTaskRuns() throws OMException {
		return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllOlderThan(olderThanDays);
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
		return LogCleanupTask.class.getName();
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
	public boolean isSystemTask() {
		return true;
	}

	@Override
	public boolean isDeletableTask() {
		return false;
	}
}
