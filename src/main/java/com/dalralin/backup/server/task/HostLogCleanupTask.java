package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;

/**
 * Deletes the task runs of one host, with their log lines, that are older
 * than {@link #olderThanDays} days. A weekly schedule of it is made for
 * each new host (see {@link #getCreateLogCleanupTaskForNewHosts()}).
 */
public class HostLogCleanupTask extends LogCleanupTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Host Log Cleanup";
	public static final String DESCRIPTION = "Host Log Cleanup";

	private static boolean createLogCleanupTaskForNewHosts = true;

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
	protected int deleteOldTaskRuns() throws OMException {
		return PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllOlderThanByHost(run.getHostID(), olderThanDays);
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
	public boolean isSystemTask() {
		return false;
	}

	@Override
	public boolean isDeletableTask() {
		return true;
	}

	@Override
	public boolean canRunForDisabledHost() {
		return true;
	}
}
