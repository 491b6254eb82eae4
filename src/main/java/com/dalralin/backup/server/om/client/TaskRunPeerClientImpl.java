/*
 * Implements TaskRunPeerClient as a pass-through: every method hands its arguments, in the same
 * order, to a static TaskRunPeer method. Most return that method's result unchanged. The log
 * append, progress, run state, cluster node and single-run delete calls instead drop it and return
 * 0. No fields are declared and nothing is cached or checked here. Null arguments, missing runs
 * and odd page windows are therefore handled, or not, by TaskRunPeer alone.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.TaskRunPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class TaskRunPeerClientImpl extends PeerClientImpl implements
		TaskRunPeerClient
{

	@Override
	public int appendLogMessage(long taskRunId, int taskRunAppLevel,
			long timestamp, String message) throws OMException
	{
		// Whatever TaskRunPeer returns here goes unused. The 0 below is a fixed value, not a count
		// of written messages.
		TaskRunPeer.appendLogMessage(taskRunId, taskRunAppLevel, timestamp,
				message);
		return 0;
	}

	@Override
	public int doDeleteAllByHost(UUID hostUUID) throws OMException
	{
		// Returns TaskRunPeer's int unchanged, unlike the update methods further down, which
		// replace it with 0.
		return TaskRunPeer.doDeleteAllByHost(hostUUID);
	}

	@Override
	public int doDeleteAllTaskLogMsgsByHost(UUID hostUUID) throws OMException
	{
		return TaskRunPeer.doDeleteAllTaskLogMsgsByHost(hostUUID);
	}

	@Override
	public Records doGetAllByRunState(int runState, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllByRunState(runState, offset, count);
	}

	@Override
	public Records doGetAllByTask(ScheduledTask task, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllByTask(task, offset, count);
	}

	@Override
	public Records doGetAllByTaskAndRunState(ScheduledTask task, int runState,
			int offset, int count) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllByTaskAndRunState(task, runState, offset,
				count);
	}

	@Override
	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task,
			int runState, TaskRun taskRun, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllByTaskAndRunStateNotSameTaskRun(task,
				runState, taskRun, offset, count);
	}

	@Override
	public Records doGetAllHost(Host host, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllHost(host, offset, count);
	}

	@Override
	public Records doGetAllUnfinished(int offset, int limit) throws OMException,
			OMNotFoundException
	{
		return TaskRunPeer.doGetAllUnfinished(offset, limit);
	}

	@Override
	public Records doGetAllUnfinishedByState(int runState, int offset, int limit)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetAllUnfinishedByState(runState, offset, limit);
	}

	@Override
	public Records doGetByFinishedTaskNameHost(String taskName, Host host,
			int offset, int count) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetByFinishedTaskNameHost(taskName, host, offset,
				count);
	}

	@Override
	public TaskRun doGetByPK(long taskRunId) throws OMException,
			OMNotFoundException
	{
		// Any not-found outcome for this long key comes straight from TaskRunPeer; nothing is
		// added here.
		return TaskRunPeer.doGetByPK(taskRunId);
	}

	@Override
	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset,
			int count) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetByTaskRunFilter(filter, offset, count);
	}

	@Override
	public Records doGetFinishedByScheduledTask(ScheduledTask task, int offset,
			int count) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetFinishedByScheduledTask(task, offset, count);
	}

	@Override
	public TaskRun doGetLastEndedByHost(Host host) throws OMException,
			OMNotFoundException
	{
		return TaskRunPeer.doGetLastEndedByHost(host);
	}

	@Override
	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLastEndedByScheduledTask(task);
	}

	@Override
	public TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLastEndedByTaskNameHost(taskName, host);
	}

	@Override
	public TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName,
			ScheduledTask task) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLastEndedByTaskNameScheduledTask(taskName,
				task);
	}

	@Override
	public TaskRun doGetLastStartedByHost(Host host) throws OMException,
			OMNotFoundException
	{
		return TaskRunPeer.doGetLastStartedByHost(host);
	}

	@Override
	public TaskRun doGetLastStartedByScheduledTask(ScheduledTask task)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLastStartedByScheduledTask(task);

	}

	@Override
	public TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host)
			throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLastStartedByTaskNameHost(taskName, host);
	}

	@Override
	public TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName,
			ScheduledTask task) throws OMException, OMNotFoundException
	{
		return TaskRunPeer
				.doGetLastStartedByTaskNameScheduledTask(taskName, task);
	}

	@Override
	public Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter,
			int offset, int count) throws OMException, OMNotFoundException
	{
		return TaskRunPeer.doGetLogMessagesByTaskRunFilter(filter, offset, count);
	}

	@Override
	public Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException,
			OMNotFoundException
	{
		// The run object is passed on as given, whichever BaseTaskRun subtype it is.
		return TaskRunPeer.doGetTaskForTaskRun(taskRun);
	}

	@Override
	public Records doGetTaskLogMsgs(long task_run_id) throws OMException
	{
		return TaskRunPeer.doGetTaskLogMsgs(task_run_id);
	}

	@Override
	public int doRemoveAllFromScheduledTask(ScheduledTask task)
			throws OMException
	{
		return TaskRunPeer.doRemoveAllFromScheduledTask(task);
	}

	@Override
	public int doUpdateProgress(long taskRunId, int progress)
			throws OMException, OMNotFoundException
	{
		// The update is made only for its effect. Any value TaskRunPeer returns is dropped and 0
		// returned, so the result does not show whether a row matched.
		TaskRunPeer.doUpdateProgress(taskRunId, progress);
		return 0;
	}

	@Override
	public int doUpdateRunState(long taskRunId, int runState)
			throws OMException, OMNotFoundException
	{
		// Same pattern as doUpdateProgress: 0 comes back whether or not the state changed.
		TaskRunPeer.doUpdateRunState(taskRunId, runState);
		return 0;
	}

	@Override
	public int doRemoveAllFromClusterNode(
			UUID nodeId) throws OMException
	{
		return TaskRunPeer.doRemoveAllFromClusterNode(nodeId);
	}

	@Override
	public int doUpdateClusterNode(long taskRunId,
			UUID nodeId) throws OMException, OMNotFoundException
	{
		// The node is updated through TaskRunPeer and 0 returned regardless of its outcome.
		TaskRunPeer.doUpdateClusterNode(taskRunId, nodeId);
		return 0;
	}

	@Override
	public Records doGetAllByClusterNode(
			UUID nodeId, int offset, int count) throws OMException,
			OMNotFoundException
	{
		// Delegates to TaskRunPeer.doGetAllClusterNode, whose name differs from this method's. A
		// search for doGetAllByClusterNode on TaskRunPeer will not find the target.
		return TaskRunPeer.doGetAllClusterNode(nodeId, offset, count);
	}

	@Override
	public Records doGetAllUnfinishedByClusterNode(
			UUID nodeId, int offset, int count) throws OMException,
			OMNotFoundException
	{
		return TaskRunPeer.doGetAllUnfinishedByClusterNode(nodeId, offset, count);
	}

	@Override
	public Records doGetAllUnfinishedByStateAndClusterNode(int runState,
			UUID nodeId, int offset, int count) throws OMException,
			OMNotFoundException
	{
		return TaskRunPeer.doGetAllUnfinishedByStateAndClusterNode(
				runState, nodeId, offset, count);
	}

	@Override
	public int doDeleteAllOlderThan(int older_than_days) throws OMException
	{
		// older_than_days is passed as given with no range check here, so 0 or a negative value
		// reaches TaskRunPeer unchanged.
		return TaskRunPeer.doDeleteAllOlderThan(older_than_days);
	}

	@Override
	public int doDeleteAllOlderThanByHost(UUID hostUUID, int older_than_days)
			throws OMException
	{
		return TaskRunPeer.doDeleteAllOlderThanByHost(hostUUID,
				older_than_days);
	}

	@Override
	public Records doGetTaskLogMsgsByThreshold(long task_run_id,
			int minimumLoggerLevel, boolean desc) throws OMException
	{
		return TaskRunPeer.doGetTaskLogMsgsByThreshold(
				task_run_id, minimumLoggerLevel, desc);
	}

	@Override
	public Records doGetTaskLogMsgsByLevels(long task_run_id,
			int[] logger_levels, boolean desc) throws OMException
	{
		// The array is passed by reference, not copied. A null or empty array reaches TaskRunPeer
		// as is.
		return TaskRunPeer.doGetTaskLogMsgsByLevels(task_run_id,
				logger_levels, desc);
	}

	@Override
	public Records doGetTaskRunIDsOlderThan(int limit, int older_than_days,
			int excludePinnedNo) throws OMException
	{
		// Arguments keep the order limit, older_than_days, excludePinnedNo. Since all three are
		// ints, a swapped pair still compiles.
		return TaskRunPeer.doGetTaskRunIDsOlderThan(limit, older_than_days,
				excludePinnedNo);
	}

	@Override
	public Records doGetTaskRunIDsOlderThanByHost(UUID hostUUID, int limit,
			int older_than_days, int excludePinnedNo) throws OMException
	{
		return TaskRunPeer.doGetTaskRunIDsOlderThanByHost(hostUUID,
				limit, older_than_days, excludePinnedNo);
	}

	@Override
	public int deleteLogMessages(long taskRunId) throws OMException
	{
		// Returns TaskRunPeer's value unchanged, unlike deleteTaskRun below.
		return TaskRunPeer.deleteLogMessages(taskRunId);
	}

	@Override
	public int deleteTaskRun(long id) throws OMException
	{
		// The run is deleted through TaskRunPeer and 0 returned regardless. This call does not
		// remove the run's log messages; deleteLogMessages is a separate call.
		TaskRunPeer.deleteTaskRun(id);
		return 0;
	}
}
