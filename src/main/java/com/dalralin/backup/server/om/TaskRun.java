package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;

import java.util.Date;

public class TaskRun extends BaseTaskRun
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used by the peers to construct an existing task run
	 */
	protected TaskRun(long taskRunID)
	{
		super(taskRunID);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String statusMessage)
	{
		super(host, task, taskDescription, runState, statusMessage);
	}

	public TaskRun(Host host, Task task, String taskDescription, int runState, String statusMessage,
			ScheduledTask scheduledTask)
	{
		super(host, task, taskDescription, runState, statusMessage, scheduledTask);
	}

	/** Every run state, as reports and filters offer them. */
	public static final int[] RUN_STATES = { STATE_STARTED, STATE_FINISHED, STATE_QUEUED, STATE_ERROR,
			STATE_CANCELLED, STATE_INTERRUPTED, STATE_WARN };

	/**
	 * @param runState one of the STATE_* values
	 * @return the run state's name
	 */
	public static String runStateToString(int runState)
	{
		switch (runState)
		{
			case STATE_STARTED:
				return "started";
			case STATE_FINISHED:
				return "finished";
			case STATE_QUEUED:
				return "queued";
			case STATE_ERROR:
				return "error";
			case STATE_CANCELLED:
				return "cancelled";
			case STATE_INTERRUPTED:
				return "interrupted";
			case STATE_WARN:
				return "warning";
			default:
				return "unknown";
		}
	}

	public String getRunStateString()
	{
		return runStateToString(runState);
	}

	/**
	 * @return true once the run is neither queued nor running
	 */
	public boolean hasEnded()
	{
		return runState != STATE_STARTED && runState != STATE_QUEUED;
	}

	public boolean isQueued()
	{
		return runState == STATE_QUEUED;
	}

	public boolean isFinished()
	{
		return runState == STATE_FINISHED;
	}

	public boolean isError()
	{
		return runState == STATE_ERROR;
	}

	public boolean isCancelled()
	{
		return runState == STATE_CANCELLED;
	}

	/**
	 * Sets the end time to now.
	 */
	public void setTimeEnded()
	{
		setTimeEnded(new Date());
	}

	public void updateProgress(int progress) throws OMException, OMNotFoundException
	{
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateProgress(taskRunID, progress);
		this.progress = progress;
	}

	public void updateRunState(int runState) throws OMException, OMNotFoundException
	{
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateRunState(taskRunID, runState);
		this.runState = runState;
	}

	public void updateClusterNode(ClusterNode node) throws OMException, OMNotFoundException
	{
		PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doUpdateClusterNode(taskRunID, node == null ? null : node.getServerID());
		this.clusterNode = node;
		this.clusterNodeID = node == null ? null : node.getServerID();
		this.hasClusterNode = node != null;
	}
}
