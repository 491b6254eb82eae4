/*
 * Declares the task run operations offered through a peer client. These cover appending and
 * reading a run's log messages, and paged and single-run queries by host, scheduled task, run
 * state, cluster node or TaskRunFilter. They also cover updating a run's progress, state and node,
 * and bulk deletes by host, age, scheduled task or node. Paged queries take an offset and a count
 * and return Records. Single-run queries return a TaskRun and also declare OMNotFoundException.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseTaskRun;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface TaskRunPeerClient extends PeerClient
{

	/**
	 * TaskRunPeerClientImpl returns 0 from this call whatever TaskRunPeer does, so the result is
	 * not a count of stored messages. Failure is reported through OMException.
	 */
	public int appendLogMessage(long taskRunId, int taskRunAppLevel,
			long timestamp, String message) throws OMException;

	public int doDeleteAllByHost(UUID hostUUID) throws OMException;

	public int doDeleteAllTaskLogMsgsByHost(UUID hostUUID) throws OMException;

	/**
	 * Limit comes first, then older_than_days and excludePinnedNo. All three are ints, so a
	 * swapped pair compiles without complaint. The result holds run IDs rather than full runs.
	 */
	public Records doGetTaskRunIDsOlderThan(int limit, int older_than_days,
			int excludePinnedNo) throws OMException;

	/**
	 * Same query as doGetTaskRunIDsOlderThan, narrowed to one host whose UUID is passed first.
	 */
	public Records doGetTaskRunIDsOlderThanByHost(UUID hostUUID, int limit,
			int older_than_days, int excludePinnedNo) throws OMException;

	public int doDeleteAllOlderThan(int older_than_days) throws OMException;

	public int doDeleteAllOlderThanByHost(UUID hostUUID, int older_than_days)
			throws OMException;

	/**
	 * Run and log-message removal are separate calls here. The implementation returns 0 from
	 * deleteTaskRun but passes on TaskRunPeer's value from deleteLogMessages.
	 */
	public int deleteTaskRun(long id) throws OMException;

	public int deleteLogMessages(long taskRunId) throws OMException;

	public Records doGetAllByRunState(int runState, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllByTask(ScheduledTask task, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllByTaskAndRunState(ScheduledTask task, int runState,
			int offset, int count) throws OMException, OMNotFoundException;

	public Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task,
			int runState, TaskRun taskRun, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllHost(Host host, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllUnfinished(int offset, int count) throws OMException,
			OMNotFoundException;

	public Records doGetAllUnfinishedByState(int runState, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetByFinishedTaskNameHost(String taskName, Host host,
			int offset, int count) throws OMException, OMNotFoundException;

	public TaskRun doGetByPK(long taskRunId) throws OMException,
			OMNotFoundException;

	public Records doGetByTaskRunFilter(TaskRunFilter filter, int offset,
			int count) throws OMException, OMNotFoundException;

	public Records doGetFinishedByScheduledTask(ScheduledTask task, int offset,
			int count) throws OMException, OMNotFoundException;

	/**
	 * Eight single-run lookups follow. Each pairs Ended or Started with a host, a scheduled task,
	 * or a task name plus one of those two.
	 */
	public TaskRun doGetLastEndedByHost(Host host) throws OMException,
			OMNotFoundException;

	public TaskRun doGetLastEndedByScheduledTask(ScheduledTask task)
			throws OMException, OMNotFoundException;

	public TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host)
			throws OMException, OMNotFoundException;

	public TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName,
			ScheduledTask task) throws OMException, OMNotFoundException;

	public TaskRun doGetLastStartedByHost(Host host) throws OMException,
			OMNotFoundException;

	public TaskRun doGetLastStartedByScheduledTask(ScheduledTask task)
			throws OMException, OMNotFoundException;

	public TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host)
			throws OMException, OMNotFoundException;

	public TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName,
			ScheduledTask task) throws OMException, OMNotFoundException;

	public Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter,
			int offset, int count) throws OMException, OMNotFoundException;

	/**
	 * Takes a BaseTaskRun, so any of its subtypes can be passed, not only TaskRun.
	 */
	public Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException,
			OMNotFoundException;

	public Records doGetTaskLogMsgs(long task_run_id) throws OMException;

	/**
	 * Two ways to pick one run's log messages: by a minimum logger level, or by an explicit array
	 * of levels. In both, desc is passed to TaskRunPeer unchanged.
	 */
	public Records doGetTaskLogMsgsByThreshold(long task_run_id,
			int minimumLoggerLevel, boolean desc) throws OMException;

	public Records doGetTaskLogMsgsByLevels(long task_run_id, int[] logger_levels, boolean desc)
			throws OMException;

	public int doRemoveAllFromScheduledTask(ScheduledTask task)
			throws OMException;

	/**
	 * The implementation drops TaskRunPeer's result and returns 0 for this method,
	 * doUpdateRunState and doUpdateClusterNode. A caller cannot learn from the return value
	 * whether a row changed.
	 */
	public int doUpdateProgress(long taskRunId, int progress)
			throws OMException, OMNotFoundException;

	public int doUpdateRunState(long taskRunId, int runState)
			throws OMException, OMNotFoundException;

	/**
	 * Takes only the node's UUID and no page window, unlike the cluster-node queries below.
	 */
	public int doRemoveAllFromClusterNode(UUID nodeId)
			throws OMException;

	public int doUpdateClusterNode(long taskRunId, UUID nodeId)
			throws OMException, OMNotFoundException;

	/**
	 * Cluster-node queries here take a UUID, while StoragePoolPeerClient's node queries take a
	 * ClusterNode object.
	 */
	public Records doGetAllByClusterNode(UUID nodeId, int offset, int count)
			throws OMException, OMNotFoundException;
	
	public Records doGetAllUnfinishedByClusterNode(UUID nodeId, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllUnfinishedByStateAndClusterNode(int runState,
			UUID nodeId, int offset, int count) throws OMException,
			OMNotFoundException;
}
