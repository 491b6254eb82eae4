/*
 * Schedules, queues, starts and cancels background tasks for this server, and recovers runs left
 * unfinished in the store. Runs enter through runScheduled and its wrappers, which persist a
 * TaskRun and then either hand it to the worker node that owns the host's storage or put the task
 * on one of six per-type local queues; each queue has its own QueueWorker thread and QueueSlots
 * counter. startTask registers a started task in runningTasks and takes the host lock, and
 * cancelRun reverses both and frees the queue slot. The object comes only from getInstance, and
 * start must run before work flows: it launches workers, cleans up or resumes stored runs and
 * starts the Cron thread. shutdown sets the stopping flag, which canRunTasks checks, so no new
 * task starts once it has begun.
 */
package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cron.client.HostLockManagerClientFactory;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.DeleteHostTask;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.HostInitTask;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.common.ScreenFlags;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TaskCronManager implements CronHandler {
	private static Logger log = Logger.getLogger(TaskCronManager.class.getName());

	/**
	 * Texts used for log messages, thread names, queue names and a system property key, read
	 * everywhere by fixed index, so the order of entries is part of the contract with every caller
	 * in this class.
	 */
	private static final String[] strings;

	// String table, unmasked when the class is loaded.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		// Each entry is unmasked once at class load and stored at the same index it had in the
		// encoded array.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses a position-dependent XOR mask: the mask cycles through five values chosen by i % 5,
	 * so characters 0, 5 and 10 share one mask and character 7 uses the mask of case 2. Because
	 * XOR is its own inverse, masking the output again with the same cycle would give back the
	 * input.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 6;
				break;
			case 1:
				mask = 91;
				break;
			case 2:
				mask = 23;
				break;
			case 3:
				mask = 31;
				break;
			default:
				mask = 123;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal texts share one String instance across the class.
		return new String(chars).intern();
	}

	/**
	 * Started tasks keyed by their run ID boxed as a Long. startTask adds entries, cancelRun
	 * removes them, and duplicate checks, isTaskRunning, cancellation and shutdown read them; the
	 * concurrent map lets those readers run without holding a lock.
	 */
	private ConcurrentHashMap runningTasks = new ConcurrentHashMap();
	/**
	 * Slot counters, one per task type, built in the constructor with the limits 20 for type 0, 4
	 * each for types 1 and 4, 2 for types 2 and 5, and 3 for type 3. getQueueByType and
	 * releaseQueueSlot map a type code to its counter; any code outside 0 to 5 has no counter.
	 */
	private QueueSlots queueByType0 = null;
	private QueueSlots queueByType1 = null;
	private QueueSlots queueByType4 = null;
	private QueueSlots queueByType2 = null;
	private QueueSlots queueByType5 = null;
	private QueueSlots queueByType3 = null;
	/**
	 * Pending tasks per type. queueTaskLocally puts into them and removeQueuedTask drains and
	 * refills them; both do so while holding the queue object's monitor.
	 */
	private LinkedQueue taskQueue0;
	private LinkedQueue taskQueue1;
	private LinkedQueue taskQueue4;
	private LinkedQueue taskQueue2;
	private LinkedQueue taskQueue5;
	private LinkedQueue taskQueue3;
	/**
	 * Worker threads, one per queue, created or replaced by startWorkers and stopped by
	 * stopWorkers.
	 */
	private QueueWorker queueWorker0;
	private QueueWorker queueWorker1;
	private QueueWorker queueWorker4;
	private QueueWorker queueWorker2;
	private QueueWorker queueWorker5;
	private QueueWorker queueWorker3;
	/**
	 * Created in start only on standalone or control servers; stopCron signals it and shutdown
	 * joins it, so it stays null on other server kinds.
	 */
	private Cron cronThread;
	/**
	 * Set by shutdown and cleared by start; together with enabled it decides canRunTasks, which
	 * startTask, runLocally and getQueueLoad consult.
	 */
	private boolean stopping = false;
	private AtomicBoolean enabled = new AtomicBoolean(true);
	/**
	 * Applied to the Cron thread when start creates it, so setDaemon must be called before start
	 * to take effect.
	 */
	private boolean daemon = true;

	/**
	 * Lazily created singleton. start calls instance.startWorkers(), and workers receive this
	 * reference, so it must be set; as the constructor is private, getInstance is the only way an
	 * object exists and it sets this field first.
	 */
	private static TaskCronManager instance = null;

	/**
	 * Builds the slot counters and empty queues but starts no thread; workers and the Cron thread
	 * are started only by start.
	 */
	private TaskCronManager() {
		queueByType0 = createQueue(0, TaskCronManager.strings[77], 20);
		queueByType1 = createQueue(1, TaskCronManager.strings[75], 4);
		queueByType4 = createQueue(4, TaskCronManager.strings[76], 4);
		queueByType2 = createQueue(2, TaskCronManager.strings[78], 2);
		queueByType5 = createQueue(5, TaskCronManager.strings[79], 2);
		queueByType3 = createQueue(3, TaskCronManager.strings[74], 3);

		taskQueue0 = new LinkedQueue();
		taskQueue1 = new LinkedQueue();
		taskQueue4 = new LinkedQueue();
		taskQueue2 = new LinkedQueue();
		taskQueue5 = new LinkedQueue();
		taskQueue3 = new LinkedQueue();
	}

	/**
	 * The third argument is passed through unchanged to QueueSlotCounter as the limit for that
	 * type.
	 */
	private QueueSlots createQueue(int queueType, String queueName, int maxQueueSize) {
		return new QueueSlotCounter(queueType, queueName, maxQueueSize);
	}

	/**
	 * Synchronized and idempotent: a worker is replaced only when it is null or its thread is no
	 * longer alive, so calling start again restarts dead workers without creating a second thread
	 * for a live one.
	 */
	private synchronized void startWorkers() {
		if ((queueWorker0 == null) || (!(queueWorker0.isAlive()))) {
			queueWorker0 = new QueueWorker(instance, taskQueue0, queueByType0);
			queueWorker0.setName(TaskCronManager.strings[160]);
			queueWorker0.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[161]);
		}

		if ((queueWorker1 == null) || (!(queueWorker1.isAlive()))) {
			// Types 1 and 4 use SharedQueueWorker, which gets its own counter plus the other
			// type's counter, so each of the two workers can see the other's usage; getQueueLoad
			// pairs the same two counters with the same name and limit.
			queueWorker1 = new SharedQueueWorker(instance, taskQueue1, queueByType1, queueByType4, TaskCronManager.strings[75], 4);
			queueWorker1.setName(TaskCronManager.strings[167]);
			queueWorker1.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[170]);
		}

		if ((queueWorker4 == null) || (!(queueWorker4.isAlive()))) {
			queueWorker4 = new SharedQueueWorker(instance, taskQueue4, queueByType4, queueByType1, TaskCronManager.strings[75], 4);
			queueWorker4.setName(TaskCronManager.strings[168]);
			queueWorker4.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[169]);
		}

		if ((queueWorker2 == null) || (!(queueWorker2.isAlive()))) {
			queueWorker2 = new QueueWorker(instance, taskQueue2, queueByType2);
			queueWorker2.setName(TaskCronManager.strings[162]);
			queueWorker2.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[163]);
		}

		if ((queueWorker5 == null) || (!(queueWorker5.isAlive()))) {
			queueWorker5 = new QueueWorker(instance, taskQueue5, queueByType5);
			queueWorker5.setName(TaskCronManager.strings[165]);
			queueWorker5.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[166]);
		}

		if ((queueWorker3 == null) || (!(queueWorker3.isAlive()))) {
			queueWorker3 = new QueueWorker(instance, taskQueue3, queueByType3);
			queueWorker3.setName(TaskCronManager.strings[159]);
			queueWorker3.start();

			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[164]);
		}
	}

	/**
	 * Synchronized so two first callers cannot build two managers with separate queues and running
	 * maps.
	 */
	public static synchronized TaskCronManager getInstance() {
		if (instance == null) {
			instance = new TaskCronManager();
		}
		return instance;
	}

	/**
	 * Fetches every stored run in state 2, the state createTaskRun and queueTaskLocally assign,
	 * using offset 0 and Integer.MAX_VALUE as the limit. A not-found result becomes an empty
	 * Records, so start can call addAll without special-casing an empty store.
	 */
	private Records getRunningRecords() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllByRunState(2, 0,
							2147483647);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[122]);
		}
		return new Records();
	}

	/**
	 * Re-dispatches runs the store still shows as in progress after a restart. Each run gets a
	 * warning log and two run-log entries at level 30000, which is log4j's WARN value, the same
	 * scale failRun gets from logLevel.toInt(). Unlike cleanupRuns it leaves the task's cleanup
	 * mode unchanged, so the task is dispatched again through runTask with its existing record.
	 */
	private void resumeRuns(Collection runRecords) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		TaskRun runRecord = null;
		Iterator iterator = runRecords.iterator();
		while (iterator.hasNext()) {
			runRecord = (TaskRun) iterator.next();

			if (runRecord.getHost() != null) {
				log.warn(TaskCronManager.strings[14] + runRecord.getHost().getHostName() + TaskCronManager.strings[23] + runRecord.getHost().getHostID() + TaskCronManager.strings[138] + runRecord.getTask().getTaskType() + TaskCronManager.strings[144] + TaskCronManager.strings[137] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}
			if ((runRecord.getHost() == null) || (flowFlag)) {
				log.warn(TaskCronManager.strings[136] + runRecord.getTask().getTaskType() + TaskCronManager.strings[144] + TaskCronManager.strings[137] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							30000,
							System.currentTimeMillis(),
							TaskCronManager.strings[143]);
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							30000,
							System.currentTimeMillis(),
							TaskCronManager.strings[139]);
			// A failure to re-dispatch one run does not stop the rest; that run is closed through
			// failRun with state -1 and critical cleanup.
			try {
				runTask(runRecord.getTask(), runRecord);
			} catch (Exception ex) {
				if (runRecord.getHost() != null) {
					log.error(TaskCronManager.strings[141] + runRecord.getHost().getHostName() + TaskCronManager.strings[23] + runRecord.getHost().getHostID() + TaskCronManager.strings[20] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}
				if ((runRecord.getHost() == null) || (flowFlag)) {
					log.error(TaskCronManager.strings[142] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}
				failRun(runRecord, runRecord.getTask(), true, -1, Level.WARN, TaskCronManager.strings[140] + runRecord.getTaskRunID() + "");
			}

			if (flowFlag)
				break;
		}
	}

	/**
	 * Runs in state -1, the code failRun writes for failed runs, that the store still lists as
	 * unfinished.
	 */
	private Records getUnfinishedRecords() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllUnfinishedByState(-1, 0,
							2147483647);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[61]);
		}
		return new Records();
	}

	/**
	 * Unfinished runs in state 4, the code written by cancelRunningTask, cancelLocalTask and the
	 * disabled-host branch of createTaskRun.
	 */
	private Records getPausedRecords() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllUnfinishedByState(4, 0,
							2147483647);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[62]);
		}
		return new Records();
	}

	/**
	 * Runs in state 0, collected at start so cleanupRuns can deal with work that was queued when
	 * the server stopped.
	 */
	private Records getQueuedRecords() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllByRunState(0, 0,
							2147483647);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[73]);
		}
		return new Records();
	}

	/**
	 * Runs in state 8, the code killTask writes, so tasks killed during the previous shutdown are
	 * picked up here on the next start.
	 */
	private Records getKilledRecords() throws OMException {
		try {
			return PeerClientFactory.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllByRunState(8, 0,
							2147483647);
		} catch (OMNotFoundException e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[150]);
		}
		return new Records();
	}

	/**
	 * Sends each leftover run back through runTask in cleanup mode rather than resuming it. When
	 * dispatch fails, the run is marked -1 and saved directly instead of through failRun, so no
	 * critical cleanup runs and no end time or progress is set for that run.
	 */
	private void cleanupRuns(Collection runRecords) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		TaskRun runRecord = null;
		Iterator iterator = runRecords.iterator();
		while (iterator.hasNext()) {
			runRecord = (TaskRun) iterator.next();

			if (runRecord.getHost() != null) {
				log.warn(TaskCronManager.strings[14] + runRecord.getHost().getHostName() + TaskCronManager.strings[23] + runRecord.getHost().getHostID() + TaskCronManager.strings[15] + runRecord.getTask().getTaskType() + TaskCronManager.strings[18] + TaskCronManager.strings[120] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}
			if ((runRecord.getHost() == null) || (flowFlag)) {
				log.warn(TaskCronManager.strings[11] + runRecord.getTask().getTaskType() + TaskCronManager.strings[18] + TaskCronManager.strings[120] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							30000,
							System.currentTimeMillis(),
							TaskCronManager.strings[119]);
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							30000,
							System.currentTimeMillis(),
							TaskCronManager.strings[21]);

			// setRunCleanup must happen before runTask, because the flag travels with the task to
			// the local queue or, through runOnWorker, to the worker node as task.isRunCleanup().
			Task task = runRecord.getTask();
			task.setRunCleanup(true);
			try {
				runTask(task, runRecord);
			} catch (Exception ex) {
				if (runRecord.getHost() != null) {
					log.error(TaskCronManager.strings[10] + runRecord.getHost().getHostName() + TaskCronManager.strings[23] + runRecord.getHost().getHostID() + TaskCronManager.strings[20] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}
				if ((runRecord.getHost() == null) || (flowFlag)) {
					log.error(TaskCronManager.strings[7] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}
				PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.appendLogMessage(
								runRecord.getTaskRunID(),
								30000,
								System.currentTimeMillis(),
								TaskCronManager.strings[12]);

				runRecord.setRunState(-1);
				runRecord.save();
			}

			if (flowFlag)
				break;
		}
	}

	/**
	 * Makes sure the built-in quota-check and log-cleanup tasks are running. It walks the
	 * scheduled tasks with flag value 2 and starts the enabled one for each required class;
	 * classes still in the list afterwards are logged as errors.
	 */
	private void scheduleDefaultTasks() {
		boolean flowFlag = CronException.flowFlag;
		// Works as a set of classes still to be found; the scan over scheduled tasks stops as soon
		// as it becomes empty.
		ArrayList taskClassesToStart = new ArrayList();
		taskClassesToStart.add(SystemQuotaCheckTask.class);
		taskClassesToStart.add(LogCleanupTask.class);
		try {
			Collection scheduledTasks = PeerClientFactory
					.getPeerClientFactory()
					.getScheduledTaskPeerClient()
					.doGetByFlags(2,
							0, 2147483647);
			Iterator iterator = scheduledTasks.iterator();
			do {
				if (!(iterator.hasNext()))
					break;
				if (taskClassesToStart.isEmpty()) {
					break;
				}

				ScheduledTask scheduleTask = (ScheduledTask) iterator.next();
				try {
					// remove compares exact classes, so a subclass does not match, and a second
					// scheduled entry of the same class finds nothing to remove and is skipped, so
					// each class starts at most once.
					if (!(taskClassesToStart.remove(scheduleTask.getTask()
							.getClass())))
						continue;
					// A disabled entry still counts as found and is removed from the list, so it
					// is only reported at info level and not as missing.
					if (scheduleTask.isEnabled()) {
						runScheduledTask(scheduleTask);

						log
								.info(TaskCronManager.strings[127]
										+ scheduleTask.getScheduledTaskName());
					} else {
						log
								.info(scheduleTask.getScheduledTaskName()
										+ TaskCronManager.strings[125]);
					}
				} catch (OMException e) {
					log.error(TaskCronManager.strings[129]
							+ scheduleTask.getScheduledTaskName() + "", e);
				}
			} while (!(flowFlag));
		} catch (OMException e) {
			log.error(TaskCronManager.strings[126], e);
		} catch (OMNotFoundException e) {
			log.error(TaskCronManager.strings[126], e);
		} catch (CronException e) {
			log.error(TaskCronManager.strings[126], e);
		}

		// Runs even after a lookup failure above, in which case every required class is reported
		// as missing.
		Iterator iterator = taskClassesToStart.iterator();
		do {
			if (!(iterator.hasNext()))
				break;
			Class taskClass = (Class) iterator.next();

			log.error(TaskCronManager.strings[128] + taskClass);
		} while (!(flowFlag));
	}

	/**
	 * Synchronized with shutdown. Worker threads start on standalone, control and worker servers;
	 * cluster start threads only on a control server; store recovery, the Cron thread and default
	 * tasks only on standalone or control servers.
	 */
	public synchronized void start() throws Exception {
		boolean flowFlag = CronException.flowFlag;
		// Clearing the flag reopens canRunTasks, so a manager that was shut down can be started
		// again.
		stopping = false;
		if ((BUServer.isStandaloneServer()) || (BUServer.isControlServer())
				|| (BUServer.isWorkerServer())) {
			// shutdownTasks sets a kill on this global signal; without the reset, that kill from
			// an earlier shutdown would still be set when new workers start.
			TaskSignal.getGlobalTaskSignal().reset();
			instance.startWorkers();
		}
		if (BUServer.isControlServer()) {
			startClusterTasks();
		}
		// Recovery order: queued, killed, paused and failed leftovers are cleaned up first, then
		// runs still in state 2 are resumed, then the Cron thread starts and default tasks are
		// scheduled.
		if ((BUServer.isStandaloneServer()) || (BUServer.isControlServer())) {
			Collection records = new Records();
			Collection runningRecords = new Records();

			records.addAll(getQueuedRecords());
			records.addAll(getKilledRecords());
			records.addAll(getPausedRecords());
			records.addAll(getUnfinishedRecords());
			runningRecords.addAll(getRunningRecords());
			if (log.isDebugEnabled()) {
				if (!(records.isEmpty())) {
					log.debug(TaskCronManager.strings[0]);
					if (flowFlag)
						log.debug(TaskCronManager.strings[5]);
				} else {
					log.debug(TaskCronManager.strings[5]);
				}
			}
			// Both cleanupRuns and resumeRuns throw OMException out of start, which skips creating
			// the Cron thread and scheduling default tasks.
			cleanupRuns(records);
			if (log.isDebugEnabled()) {
				if (!(runningRecords.isEmpty())) {
					log.debug(TaskCronManager.strings[6]);
					if (flowFlag)
						log.debug(TaskCronManager.strings[3]);
				} else {
					log.debug(TaskCronManager.strings[3]);
				}
			}

			resumeRuns(runningRecords);
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[1]);
			// A new Cron thread is created on each start; the int argument 2 is passed straight to
			// Cron.
			cronThread = new Cron(this, 2);
			cronThread.setName(TaskCronManager.strings[2]);
			cronThread.setDaemon(daemon);
			cronThread.start();
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[4]);
			// Runs after the Cron thread is up, and any error inside it is logged, not thrown, so
			// start still returns normally.
			scheduleDefaultTasks();
		}
	}

	private void stopWorker(QueueWorker worker) {
		if ((worker != null) && (worker.isAlive()))
			worker.shutdown();
	}

	/**
	 * Workers are stopped first, then the static Cron.shutdown and this instance's stopCron are
	 * both called, so the cron side is signalled both ways.
	 */
	private void stopWorkers() {
		stopWorker(queueWorker0);
		stopWorker(queueWorker1);
		stopWorker(queueWorker4);
		stopWorker(queueWorker2);
		stopWorker(queueWorker5);
		stopWorker(queueWorker3);
		Cron.shutdown();
		stopCron();
	}

	/**
	 * Logs each task in the running map whose thread is still alive, plus a second error when its
	 * signal reports nothing set. shutdownTasks calls it last as a report and ignores the boolean
	 * result.
	 */
	private boolean hasRunningTasks() {
		boolean flowFlag = CronException.flowFlag;
		boolean tasksRunning = false;
		Task task = null;
		Task[] runningTasks = getRunningTasks();
		for (int i = runningTasks.length - 1; i >= 0; --i) {
			task = runningTasks[i];

			if ((task != null) || (flowFlag)) {
				if (task.isAlive()) {
					tasksRunning = true;
					TaskSignal taskSignal = task.getSignal();

					log.error(TaskCronManager.strings[84] + task.getTaskName() + TaskCronManager.strings[83] + task.getTaskRunID() + TaskCronManager.strings[81]);
					if ((taskSignal != null) && (!(taskSignal.isSignalSet())))
						log.error(TaskCronManager.strings[82] + task.getTaskName() + TaskCronManager.strings[83] + task.getTaskRunID() + TaskCronManager.strings[80]);
				}
			}

			if (flowFlag)
				break;
		}
		return tasksRunning;
	}

	/**
	 * Scans a snapshot from getRunningTasks; returns true if any task is still alive, and with
	 * alert set sends each live one another kill through killTask. shutdownTasks uses the result
	 * as its loop condition.
	 */
	private boolean killRunningTasks(boolean alert) {
		boolean flowFlag = CronException.flowFlag;
		boolean tasksAlive = false;
		Task task = null;
		Task[] runningTasks = getRunningTasks();
		for (int i = runningTasks.length - 1; i >= 0; --i) {
			task = runningTasks[i];
			if (task == null) {
				log.error(TaskCronManager.strings[149]);
			}
			if (((task != null) || (flowFlag)) && (task.isAlive())) {
				tasksAlive = true;
				if (alert) {
					killTask(task);
				}
			}
			if (flowFlag)
				break;
		}
		return tasksAlive;
	}

	/**
	 * Records state 8 on the run and then sets the kill on the task's signal. A null task or a
	 * null signal is logged and nothing else happens.
	 */
	private void killTask(Task task) {
		if (task == null) {
			log.error(TaskCronManager.strings[154]);
			return;
		}
		TaskSignal taskSignal = task.getSignal();
		if (taskSignal == null) {
			log.error(TaskCronManager.strings[151] + task.getTaskName() + TaskCronManager.strings[155] + task.getTaskRunID() + TaskCronManager.strings[153]);
			return;
		}

		// A failure to store state 8 is only debug-logged, so the kill signal is still sent even
		// when the store cannot be updated.
		try {
			TaskRun runRecord = task.getTaskRun();
			runRecord.updateRunState(8);
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug(TaskCronManager.strings[152] + task.getTaskRunID() + TaskCronManager.strings[13]);
		}
		taskSignal.setSigKill(TaskCronManager.strings[45]);
	}

	/**
	 * Sets the kill on the global signal, sends a kill to every running task, then re-checks every
	 * 5000 ms until no task is alive or the wait budget is spent. With 45000 the budget allows
	 * nine sleeps; with 12000 it goes 12000, 7000, 2000 and stops after three sleeps, about 15
	 * seconds.
	 */
	private void shutdownTasks(int maxTimeToWait) throws InterruptedException {
		boolean flowFlag = CronException.flowFlag;
		Task task = null;
		int time = 5000;
		int numberOfRuns = maxTimeToWait;
		TaskSignal.getGlobalTaskSignal().setSigKill(
				TaskCronManager.strings[45]);

		Task[] runningTasks = getRunningTasks();
		for (int i = runningTasks.length - 1; i >= 0; --i) {
			task = runningTasks[i];
			killTask(task);
			if (flowFlag)
				break;
		}

		// killRunningTasks(true) both tests for live tasks and re-sends the kill on every round.
		while ((numberOfRuns > 0) && (killRunningTasks(true))) {
			Thread.sleep(time);
			numberOfRuns -= time;
			if (flowFlag)
				break;
		}
		// Only logs tasks that outlived the wait; this method returns normally whether or not any
		// remain.
		hasRunningTasks();
	}

	/**
	 * Starts one thread per worker node listed in the store and returns without waiting. Every
	 * thread receives the shared threads vector; a store error is logged and an empty not-found
	 * result leaves nothing to start.
	 */
	public void startClusterTasks() {
		boolean flowFlag = CronException.flowFlag;
		Vector threads = new Vector();
		Collection nodes = null;
		Iterator iterator;
		try {
			nodes = PeerClientFactory
					.getPeerClientFactory()
					.getClusterNodePeerClient()
					.doGetAllByServerType(
							ServerType.WORKER_SERVER, 0,
							2147483647);
			iterator = nodes.iterator();
			do {
				if (!(iterator.hasNext()))
					break;
				ClusterNode node = (ClusterNode) iterator.next();

				// Each thread is added to the vector before it is started, so the vector holds
				// every thread that is running.
				Thread clusterTaskThread = ClusterTaskThreads
						.createStartThread(node, threads);

				threads.add(clusterTaskThread);

				clusterTaskThread.start();
			} while (!(flowFlag));
		} catch (OMException e) {
			log.error(TaskCronManager.strings[147]
					+ ServerType.WORKER_SERVER + TaskCronManager.strings[148],
					e);
		} catch (OMNotFoundException e) {
		}
	}

	/**
	 * Same node walk as startClusterTasks but with createShutdownThread, and the caller is held
	 * until the threads vector is empty. shutdown calls it on a control server after local tasks
	 * are stopped.
	 */
	public void startClusterTasksAndWait() {
		boolean flowFlag = CronException.flowFlag;
		Vector threads = new Vector();
		Collection nodes = null;
		Iterator iterator;
		try {
			nodes = PeerClientFactory
					.getPeerClientFactory()
					.getClusterNodePeerClient()
					.doGetAllByServerType(
							ServerType.WORKER_SERVER, 0,
							2147483647);
			iterator = nodes.iterator();
			do {
				if (!(iterator.hasNext()))
					break;
				ClusterNode node = (ClusterNode) iterator.next();

				Thread clusterTaskThread = ClusterTaskThreads
						.createShutdownThread(node, threads);

				threads.add(clusterTaskThread);

				clusterTaskThread.start();
			} while (!(flowFlag));
		} catch (OMException e) {
			log.error(TaskCronManager.strings[147]
					+ ServerType.WORKER_SERVER + TaskCronManager.strings[148],
					e);
		} catch (OMNotFoundException e) {
		}

		// The started threads remove themselves from the vector when done.
		while (!(threads.isEmpty()));
	}

	/**
	 * Synchronized with start. Setting stopping first makes canRunTasks false for the whole
	 * shutdown, so startTask returns 3 and runLocally fails new runs with state 4 while tasks are
	 * being stopped.
	 */
	public synchronized void shutdown(int maxTimeToWait) {
		// A second call returns at once, even after the first one has finished, until start clears
		// the flag.
		if (stopping)
			return;
		try {
			stopping = true;

			if ((BUServer.isStandaloneServer())
					|| (BUServer.isControlServer())
					|| (BUServer.isWorkerServer())) {
				// Workers are stopped before running tasks are killed and waited on.
				stopWorkers();
				shutdownTasks(maxTimeToWait);
			}
			if (BUServer.isControlServer()) {
				startClusterTasksAndWait();
			}
			// Only standalone and control servers create a Cron thread, so only they join it here.
			if (!((BUServer.isStandaloneServer()) || (BUServer.isControlServer())))
				return;
			if (cronThread != null)
				cronThread.join();
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 45000 ms gives shutdownTasks at most nine 5-second checks.
	 */
	public void shutdownDefault() {
		shutdown(45000);
	}

	/**
	 * Affects only a Cron thread created by a later start.
	 */
	public void setDaemon(boolean daemon) {
		this.daemon = daemon;
	}

	/**
	 * wakeUp follows shutdown so the thread is roused after the stop request is recorded.
	 */
	public void stopCron() {
		if (cronThread != null) {
			cronThread.shutdown();
			cronThread.wakeUp();
		}
	}

	/**
	 * Builds and saves a new run in state 2 with the given runner. On a worker server the run is
	 * stamped with this node's ID. A disabled host, unless the task may run for disabled hosts, or
	 * a deleted host closes the run at once and throws, which runScheduled turns into -1.
	 */
	private TaskRun createTaskRun(Host host, Task task,
			ScheduledTask scheduledTask, String runBy) throws Exception {
		TaskRun runRecord = new TaskRun(host, task, task.getTaskDescription(), 2,
				TaskCronManager.strings[27], scheduledTask);

		runRecord.setRunBy(runBy);
		// A control or standalone server leaves the node unset here; runOnWorker or
		// queueTaskLocally decides it later.
		if (BUServer.isWorkerServer()) {
			runRecord.setClusterNodeID(ClusterProperties.getInstance()
					.getNodeID());
		}
		// The host is refreshed from the store first, so its enabled and deleted flags are current
		// at the time of the check.
		if (host != null) {
			host.refresh();
			if (((!(host.isEnabled())) && (!(task.canRunForDisabledHost())))
					|| (host.isDeleted())) {
				if (log.isDebugEnabled()) {
					log.debug(TaskCronManager.strings[29] + host.getHostName() + TaskCronManager.strings[24] + host.getHostID() + TaskCronManager.strings[28] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}

				// The record is saved before it is changed to state 4 and saved again, and the
				// critical cleanup runs between the two saves.
				runRecord.save();
				runRecord.setRunState(4);
				task.doCriticalCleanup();
				runRecord.setTimeEnded();
				runRecord.setProgress(100);
				PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.appendLogMessage(
								runRecord.getTaskRunID(),
								40000,
								System.currentTimeMillis(),
								TaskCronManager.strings[26]);

				runRecord.save();
				// The message carries the run ID; the caller logs it and does not start the task.
				throw new Exception(
						TaskCronManager.strings[25]
								+ runRecord.getTaskRunID() + "");
			}
		}
		runRecord.save();

		return runRecord;
	}

	/**
	 * Used when recovering runs that already have a record. Unlike runScheduled it passes true for
	 * isScheduledTask, so runLocally skips the duplicate check; routing follows shouldRunOnWorker
	 * as for new runs.
	 */
	private void runTask(Task task, TaskRun runRecord) throws Exception {
		boolean flowFlag = CronException.flowFlag;
		Host host = runRecord.getHost();

		task.setTaskRun(runRecord);
		if (shouldRunOnWorker(task, host)) {
			runOnWorker(runRecord, host, task, runRecord.getScheduledTask(),
					true);
			if (!(flowFlag))
				return;
		}
		runLocally(runRecord, host, task, runRecord.getScheduledTask(), true);
	}

	/**
	 * A task goes to a worker node only on a control server, only when it is not exempt, and only
	 * when it has a host or is a DeleteHostTask, whose host is looked up by ID in runOnWorker.
	 * Example: on a control server, a task with no host that is not a DeleteHostTask runs locally.
	 */
	private boolean shouldRunOnWorker(Task task, Host host) {
		return (BUServer.isControlServer())
				&& (!(isExemptTask(task)))
				&& ((host != null) || (DeleteHostTask.class
						.isAssignableFrom(task.getClass())));
	}

	/**
	 * Host email reports and host log cleanup always stay local. HostInitTask stays local unless
	 * the system property parses as true; Boolean.parseBoolean accepts only "true", in any letter
	 * case.
	 */
	private boolean isExemptTask(Task task) {
		if ((SendEmailReportForHostTask.class.isAssignableFrom(task.getClass()))
				|| (HostLogCleanupTask.class.isAssignableFrom(task.getClass()))) {
			return true;
		}
		if (HostInitTask.class.isAssignableFrom(task.getClass())) {
			return (!(Boolean.parseBoolean(System.getProperty(
					TaskCronManager.strings[146], TaskCronManager.strings[145]))));
		}

		return false;
	}

	/**
	 * Prepares the run for local execution and puts the task on the given queue; returns the run's
	 * ID. The host argument is not used.
	 */
	private long queueTaskLocally(Host host, Task task, LinkedQueue theQueue)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[135] + task.getTaskName() + TaskCronManager.strings[9] + task.getTaskRun().getTaskRunID() + "");
		}

		TaskRun runRecord = task.getTaskRun();
		// A run that will execute here has its cluster node cleared on control and standalone
		// servers; a failure is logged as fatal but queueing goes on.
		if (!(BUServer.isWorkerServer())) {
			try {
				runRecord.updateClusterNode(null);
			} catch (OMException e) {
				log.fatal(TaskCronManager.strings[133] + runRecord.getTaskRunID() + TaskCronManager.strings[13], e);
			} catch (OMNotFoundException e) {
				log.fatal(TaskCronManager.strings[133] + runRecord.getTaskRunID() + TaskCronManager.strings[13], e);
			}

		}

		// The run is set to progress -1 and state 2 before the put.
		runRecord.updateProgress(-1);
		runRecord.updateRunState(2);
		task.setSeconaryTask(false);
		if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[131] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
		}

		// The same monitor is held by cancelTask2 while removeQueuedTask drains and refills the
		// queue, so this put cannot land in the middle of that rebuild.
		synchronized (theQueue) {
			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[134] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}
			theQueue.put(task);
		}
		if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[132] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
		}
		return runRecord.getTaskRunID();
	}

	/**
	 * Starts the task right away without a host lock bypass and returns startTask's code
	 * unchanged.
	 */
	protected int queueTask2(Task task) {
		return startTask(task, false);
	}

	/**
	 * Starts the task and, when it started (code 0), acquires a slot on its type's counter. The
	 * result is false only for code 2, a host lock held by another run; codes 1, 3 and 4 also give
	 * true.
	 */
	public boolean runTaskNow(Task task) throws CronException {
		int code = 0;
		code = startTask(task, false);
		if (code == 0) {
			QueueSlots queue = getQueueByType(task.getTaskType());

			queue.acquire();
		}
		return (code != 2);
	}

	/**
	 * Creates a run bound to the given node and starts it as a secondary task, then waits with
	 * join until it ends. Secondary tasks skip the host lock in startTask and the slot release in
	 * cancelRun. The startTask code is not checked.
	 */
	public TaskRun createTaskRunOnNode(Host host, Task task,
			ScheduledTask scheduledTask, String runBy, UUID clusterNodeID)
			throws InterruptedException, OMException {
		TaskRun runRecord = new TaskRun(host, task, task.getTaskDescription(), 2,
				TaskCronManager.strings[27], scheduledTask);

		runRecord.setRunBy(runBy);
		runRecord.setClusterNodeID(clusterNodeID);
		runRecord.save();
		task.setSeconaryTask(true);
		task.setTaskRun(runRecord);

		startTask(task, true);
		task.join();
		return runRecord;
	}

	/**
	 * Return codes: 3 when stopping or disabled, 1 when the license is invalid and the task is
	 * retryable, 2 when another run holds the host lock, 4 when the lock could not be checked, 0
	 * when started.
	 */
	private int startTask(Task task, boolean secondaryTask) {
		if (!(canRunTasks())) {
			return 3;
		}
		Host host = null;
		boolean started = false;
		LicenseManager license = LicenseManager.getInstance();
		int code = 0;
		int runCode = 1;

		TaskRun runRecord = task.getTaskRun();
		// Delete and email report tasks pass this check even without a valid license; any other
		// task has its run closed as failed, with a run-log entry at 50000, log4j's FATAL value.
		if ((!(license.isValid())) && (isRetryableTask(task))) {
			try {
				PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.appendLogMessage(
								task.getTaskRun().getTaskRunID(),
								50000,
								System.currentTimeMillis(),
								TaskCronManager.strings[94]);

				runRecord.setRunState(-1);

				runRecord.setTimeEnded();

				runRecord.setProgress(100);

				runRecord.save();
			} catch (ServerException e1) {
				log.error(TaskCronManager.strings[87] + runRecord.getTaskRunID() + "", e1);
			}
			return runCode;
		}
		try {
			// Secondary tasks never take the lock here, because the run that created them on the
			// other server handles locking.
			if ((!(secondaryTask)) && (task.needsTaskLock())) {
				try {
					host = PeerClientFactory
							.getPeerClientFactory()
							.getHostPeerClient()
							.doGetByPK(task.getTaskRun().getHost().getHostID());
					if (!(HostLockManagerClientFactory.getHostLockManagerClient()
							.addLock(host.getHostID(),
									runRecord.getTaskRunID())))
					{
						if (log.isDebugEnabled()) {
							log.debug(TaskCronManager.strings[93] + host.getHostName() + TaskCronManager.strings[24] + host.getHostID() + TaskCronManager.strings[85] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
						}

						// The finally block still calls cancelRun here, but the task is not yet in
						// runningTasks, so that call finds nothing and returns false.
						return 2;
					}
				} catch (Exception ex) {
					if (host != null) {
						log.error(TaskCronManager.strings[89] + host.getHostName() + TaskCronManager.strings[24] + host.getHostID() + TaskCronManager.strings[91] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "", ex);
						if (!(CronException.flowFlag))
							return 4;
					}

					log.error(TaskCronManager.strings[90] + runRecord.getHostID() + TaskCronManager.strings[91] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "", ex);
					return 4;
				}

			}

			// The task is registered before its thread starts, so getRunningTask and isTaskRunning
			// can already find it once it runs. If start throws, the finally block's cancelRun
			// removes it, releases its lock and frees a slot.
			runningTasks.put(new Long(runRecord.getTaskRunID()), task);

			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[92] + task.getTaskRunID());
			}
			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[86] + task.getTaskName() + TaskCronManager.strings[88] + Calendar.getInstance().getTime() + "" + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}

			task.start();
			started = true;
			return code;
		} finally {
			if (!(started)) {
				cancelRun(runRecord.getTaskRunID());
			}
		}
	}

	/**
	 * Decides which tasks the license check in startTask blocks: every class except delete tasks
	 * and email report tasks.
	 */
	private boolean isRetryableTask(Task task) {
		return ((!(DeleteTask.class.isAssignableFrom(task.getClass()))) && (!(SendEmailReportTask.class
				.isAssignableFrom(task.getClass()))));
	}

	private LinkedQueue getQueue(Task task) throws CronException {
		return getQueue(task.getTaskType(), task.getTaskName());
	}

	/**
	 * Maps a type code to its pending queue. An unknown type is logged as fatal and thrown as
	 * CronException, which runLocally turns into a failed run and cancelTask2 lets reach its
	 * caller.
	 */
	private LinkedQueue getQueue(int queueType, String taskName) throws CronException {
		if (queueType == 0)
			return taskQueue0;
		if (queueType == 1)
			return taskQueue1;
		if (queueType == 2)
			return taskQueue2;
		if (queueType == 5)
			return taskQueue5;
		if (queueType == 3)
			return taskQueue3;
		if (queueType == 4) {
			return taskQueue4;
		}

		// The message includes the type and the task name.
		String errMsg = TaskCronManager.strings[65] + queueType + TaskCronManager.strings[66] + taskName + TaskCronManager.strings[13];

		log.fatal(errMsg);
		throw new CronException(errMsg);
	}

	/**
	 * Treats the run as a duplicate when the same schedule has a live local task or another stored
	 * run in state 2; the new run is then closed with state 4 at WARN level, without critical
	 * cleanup.
	 */
	public boolean isDuplicate(Host host, Task newTask,
			ScheduledTask schedulePeerClient) throws OMException {
		boolean isDuplicate = false;
		TaskRun runRecord = newTask.getTaskRun();

		if ((isDuplicateTask2(host, newTask, schedulePeerClient))
				|| (isRunningElsewhere(host, newTask, schedulePeerClient))) {
			failRun(runRecord, newTask, false, 4, Level.WARN,
					TaskCronManager.strings[123]);

			isDuplicate = true;
		}
		return isDuplicate;
	}

	/**
	 * Any result from the store counts as a match, so only the first two rows are requested; the
	 * query excludes the current run record. An empty result comes back as OMNotFoundException.
	 */
	private boolean isRunningElsewhere(Host host, Task newTask,
			ScheduledTask currentSchedule) throws OMException {
		boolean isRunning = false;
		TaskRun runRecord = newTask.getTaskRun();
		try {
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllByTaskAndRunStateNotSameTaskRun(
							currentSchedule,
							2, runRecord, 0, 2);

			isRunning = true;
		} catch (OMNotFoundException e) {
			isRunning = false;
		}

		if (isRunning) {
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							30000,
							System.currentTimeMillis(),
							TaskCronManager.strings[72]);
		}

		return isRunning;
	}

	/**
	 * Delegates to the local check only; worker nodes are not asked here.
	 */
	public boolean isDuplicateTask2(Host host, Task newTask,
			ScheduledTask currentSchedule) throws OMException {
		return isDuplicateLocal(host, newTask, currentSchedule);
	}

	/**
	 * Compares the scheduled-task ID of every local running task with currentSchedule, skipping
	 * tasks without a schedule. currentSchedule must be non-null, which runLocally ensures before
	 * it calls isDuplicate.
	 */
	private boolean isDuplicateLocal(Host host, Task newTask,
			ScheduledTask currentSchedule) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		boolean isDuplicate = false;

		TaskRun runRecord = newTask.getTaskRun();

		Task[] runningTasks = getRunningTasks();
		for (int i = 0; i < runningTasks.length; ++i) {
			// A task started with no schedule is skipped before its ID is read, so only scheduled
			// tasks can match.
			if ((runningTasks[i].getTaskRun().getScheduledTask() != null)
					&& (runningTasks[i].getTaskRun().getScheduledTask()
							.getScheduledTaskID().equals(currentSchedule
							.getScheduledTaskID()))) {
				isDuplicate = true;

				PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.appendLogMessage(
								runRecord.getTaskRunID(),
								30000,
								System.currentTimeMillis(),
								TaskCronManager.strings[64]);

				if (!(flowFlag))
					return isDuplicate;
			}
			if (flowFlag) {
				break;
			}
		}

		return isDuplicate;
	}

	/**
	 * Asks each worker node known to ClusterMonitor in turn and stops at the first one that
	 * reports a duplicate.
	 */
	private boolean isDuplicateOnWorkers(Host host, Task newTask,
			ScheduledTask currentSchedule) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		boolean isDuplicate = false;

		TaskRun runRecord = newTask.getTaskRun();

		Iterator nodes = ClusterMonitor.getInstance()
				.getNodes(ServerType.WORKER_SERVER).iterator();

		while ((nodes.hasNext()) && (!(isDuplicate))) {
			ClusterNode node = (ClusterNode) nodes.next();

			try {
				// A ServerException from one node is logged and that node is treated as having no
				// duplicate; an OMException is rethrown and ends the walk.
				isDuplicate = node.getWorkerServerClient().isDuplicateTask(
						runRecord, newTask, currentSchedule);
				if (log.isDebugEnabled()) {
					log.debug(TaskCronManager.strings[67] + node.getFullName() + TaskCronManager.strings[70] + isDuplicate);
				}
			} catch (OMException e) {
				throw e;
			} catch (ServerException e) {
				String errorMsg = e.getMessage();
				if (errorMsg == null) {
					errorMsg = "";
				}

				log.error(TaskCronManager.strings[68] + node.getFullName() + TaskCronManager.strings[69] + errorMsg);
			}

			if (flowFlag)
				break;
		}
		return isDuplicate;
	}

	private void failRun(TaskRun runRecord, Task task, boolean cleanupTask,
			int runState, Level logLevel, String errorMsg) {
		failRun(runRecord, task, cleanupTask, runState, logLevel, errorMsg,
				null);
	}

	/**
	 * Closes a run as failed or cancelled: sets the state and a status text derived from it,
	 * writes the message to the run log at the given level, optionally runs the task's critical
	 * cleanup, then sets the end time and 100 percent progress and saves.
	 */
	private void failRun(TaskRun runRecord, Task task, boolean cleanupTask,
			int runState, Level logLevel, String errorMsg, Throwable t) {
		log.error(errorMsg + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "", t);

		// The state and status are set in memory before the store calls, so they stay set on the
		// object even if the save below fails and is only logged.
		runRecord.setRunState(runState);
		runRecord.setStatusMessage(runRecord.getRunStateString());

		try {
			PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.appendLogMessage(
							runRecord.getTaskRunID(),
							logLevel.toInt(),
							System.currentTimeMillis(),
							errorMsg);
			// Cleanup runs before setTimeEnded and save, so the run is not saved as ended if
			// cleanup throws.
			if (cleanupTask) {
				task.doCriticalCleanup();
			}
			runRecord.setTimeEnded();
			runRecord.setProgress(100);
			runRecord.save();
		} catch (OMException e1) {
			log.error(TaskCronManager.strings[130] + runRecord.getTaskRunID() + "", e1);
		}
	}

	/**
	 * Queues the task on this server and returns its run ID, or -1 after closing the run. Checks
	 * run in order: queue type, stopping or disabled, then the duplicate check, which only applies
	 * when a schedule is given and isScheduledTask is false, as on runScheduledTask.
	 */
	public long runLocally(TaskRun runRecord, Host host, Task task,
			ScheduledTask scheduledTask, boolean isScheduledTask) {
		boolean flowFlag = CronException.flowFlag;
		long taskRunID = -1L;

		if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[42] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
		}

		// An unknown task type fails the run with state -1 before anything is queued.
		LinkedQueue queue = null;
		try {
			queue = getQueue(task);
		} catch (CronException e) {
			String errorMsg = TaskCronManager.strings[40]
					+ task.getTaskType();

			failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
			return -1L;
		}
		// A stopped or disabled manager fails the run with state 4, the code used for cancelled
		// runs, not -1.
		if (!(canRunTasks())) {
			String errorMsg = TaskCronManager.strings[35];

			failRun(runRecord, task, true, 4, Level.ERROR, errorMsg);
			return -1L;
		}
		// Recovery passes true for isScheduledTask, so resumed runs are not rejected as duplicates
		// of themselves.
		if (scheduledTask != null) {
			if (!(isScheduledTask)) {
				if (log.isDebugEnabled()) {
					log.debug(TaskCronManager.strings[43] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				}

				try {
					if (isDuplicate(host, task, scheduledTask)) {
						return -1L;
					}
				} catch (Exception ex) {
					log.error(TaskCronManager.strings[38] + runRecord.getTaskRunID() + "", ex);
				}

				if (log.isDebugEnabled()) {
					log.debug(TaskCronManager.strings[36] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
					if (flowFlag)
						log.debug(TaskCronManager.strings[41] + runRecord.getTaskRunID() + "");
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[41] + runRecord.getTaskRunID() + "");
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[39] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
			}

			// Any exception while queueing closes the run as failed with state -1 and yields -1.
			taskRunID = queueTaskLocally(host, task, queue);
		} catch (Exception ex) {
			String localTaskName = task.getName();
			String errorMsg = TaskCronManager.strings[44] + localTaskName
					+ TaskCronManager.strings[37];

			log.error(errorMsg + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "", ex);
			failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
			return -1L;
		}
		return taskRunID;
	}

	/**
	 * Sends the run to the worker node holding the host's storage and returns the run ID on
	 * success or -1 otherwise. It is refused outside a control server.
	 */
	public long runOnWorker(TaskRun runRecord, Host host, Task task,
			ScheduledTask scheduledTask, boolean isScheduledTask) {
		long taskRunID = -1L;

		if (log.isDebugEnabled()) {
			log.debug(TaskCronManager.strings[101] + task.getTaskName() + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
		}

		ClusterNode node = null;
		// Called on a non-control server, the run is failed and nothing is sent anywhere.
		if (!(BUServer.isControlServer())) {
			String serverType = null;

			serverType = BUServer
					.getServerTypeName(ServerType.CONTROL_SERVER, false);

			String errorMsg = TaskCronManager.strings[117] + serverType
					+ TaskCronManager.strings[106] + TaskCronManager.strings[112];

			failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
			return -1L;
		}
		// A DeleteHostTask carries the host ID as two longs; the host is reloaded including
		// deleted hosts and replaces the host argument.
		if (DeleteHostTask.class.isAssignableFrom(task.getClass())) {
			UUID hostID = new UUID(
					((DeleteHostTask) task).getHostIDMost(),
					((DeleteHostTask) task).getHostIDLeast());
			try {
				host = PeerClientFactory
						.getPeerClientFactory()
						.getHostPeerClient()
						.doGetByPKIncludeDeleted(hostID);
			} catch (OMException e) {
				String errorMsg = TaskCronManager.strings[104] + hostID
						+ TaskCronManager.strings[109]
						+ TaskCronManager.strings[112];

				failRun(runRecord, task, true, -1, Level.ERROR, errorMsg, e);
				return -1L;
			} catch (OMNotFoundException e) {
				String errorMsg = TaskCronManager.strings[116]
						+ hostID + TaskCronManager.strings[107]
						+ TaskCronManager.strings[112];

				failRun(runRecord, task, true, -1, Level.ERROR, errorMsg, e);
				return -1L;
			}
		}

		// The target node comes from host, volume, storage pool, cluster node; a host whose pool
		// has no node fails the run.
		if (host != null) {
			node = host.getVolume().getStoragePool().getClusterNode();
			if (node == null) {
				String errorMsg = TaskCronManager.strings[100]
						+ host.getHostName() + TaskCronManager.strings[111]
						+ host.getHostID() + "";

				failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
				return -1L;
			}

			// A delete that can work from the database alone is switched to that mode and run
			// locally when its node is disconnected, instead of failing.
			if ((DeleteTask.class.isAssignableFrom(task.getClass()))
					&& (((DeleteTask) task).supportsOnlyDeleteFromDB())
					&& (node.isDisconnected()))
			{
				String errMsg = node.getFullName() + TaskCronManager.strings[114] + task.getTaskName() + TaskCronManager.strings[54] + host.getHostName() + TaskCronManager.strings[103];

				log.warn(errMsg + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
				try {
					PeerClientFactory
							.getPeerClientFactory()
							.getTaskRunPeerClient()
							.appendLogMessage(
									runRecord.getTaskRunID(),
									30000,
									System.currentTimeMillis(),
									errMsg);
				} catch (OMException e) {
					log.error(TaskCronManager.strings[110] + runRecord.getTaskRunID() + "", e);
				}
				((DeleteTask) task).setOnlyDeleteFromDB(true);
				return runLocally(runRecord, host, task, scheduledTask,
						isScheduledTask);
			}
			// Any other node that is not up fails the run with its status text in the message.
			if (!(node.getClusterNodeStatus().isUp())) {
				String statusAsString = node.getClusterNodeStatus()
						.getStatusAsString();
				String errorMsg = node.getFullName()
						+ TaskCronManager.strings[113] + statusAsString
						+ TaskCronManager.strings[97] + task.getTaskName()
						+ TaskCronManager.strings[54] + host.getHostName();

				failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
				return -1L;
			}
			// Only TaskForSet tasks carry a passphrase; others send null.
			String passphrase = null;
			if (task instanceof TaskForSet) {
				passphrase = ((TaskForSet) task).getPassphrase();
			}

			try {
				try {
					// The run is tied to the node before the remote call; a failure to store that
					// is logged as fatal and the send goes ahead.
					runRecord.updateClusterNode(node);
				} catch (OMException e) {
					log.fatal(TaskCronManager.strings[108] + runRecord.getTaskRunID() + TaskCronManager.strings[13], e);
				} catch (OMNotFoundException e) {
					log.fatal(TaskCronManager.strings[108] + runRecord.getTaskRunID() + TaskCronManager.strings[13], e);
				}

				// The worker's answer is a run ID; matching the local run ID means the worker
				// accepted this run.
				taskRunID = node.getWorkerServerClient().queueTask(
						runRecord, host, task, scheduledTask,
						isScheduledTask, passphrase, task.isRunCleanup());

				// On acceptance the node is written again and checked against the run's stored
				// node ID; a mismatch is logged as fatal, not thrown.
				if (taskRunID == runRecord.getTaskRunID()) {
					String errorMsg = TaskCronManager.strings[115]
							+ task.getTaskName()
							+ TaskCronManager.strings[54]
							+ host.getHostName()
							+ TaskCronManager.strings[102]
							+ node.getFullName() + "";

					log.info(errorMsg + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
					PeerClientFactory
							.getPeerClientFactory()
							.getTaskRunPeerClient()
							.appendLogMessage(runRecord.getTaskRunID(),
									20000, System.currentTimeMillis(),
									errorMsg);

					try {
						runRecord.updateClusterNode(node);
						if (!(node.getServerID().equals(runRecord
								.getClusterNodeID()))) {
							log.fatal(TaskCronManager.strings[98]
									+ node.getFullName()
									+ TaskCronManager.strings[105]
									+ runRecord.getTaskRunID()
									+ TaskCronManager.strings[95]);
						}

					} catch (OMException e) {
						log.fatal(TaskCronManager.strings[118]
								+ node.getFullName()
								+ TaskCronManager.strings[105]
								+ runRecord.getTaskRunID()
								+ TaskCronManager.strings[13], e);
					} catch (OMNotFoundException e) {
						log.fatal(TaskCronManager.strings[118]
								+ node.getFullName()
								+ TaskCronManager.strings[105]
								+ runRecord.getTaskRunID()
								+ TaskCronManager.strings[13], e);
					}
				} else {
					// A different ID returns -1 without failRun, so the run is not closed here.
					return -1L;
				}
				return runRecord.getTaskRunID();
			} catch (ServerException e) {
				String errorMsg = TaskCronManager.strings[96]
						+ task.getTaskName()
						+ TaskCronManager.strings[54]
						+ host.getHostName()
						+ TaskCronManager.strings[102]
						+ node.getFullName()
						+ TaskCronManager.strings[69]
						+ ErrorMessages.toMessage(e);

				failRun(runRecord, task, true, -1, Level.ERROR,
						errorMsg, e);

				return -1L;
			}
		}

		// Reached when there is no host, which only a DeleteHostTask avoids by loading its own.
		String errorMsg = TaskCronManager.strings[99] + task.getTaskName();

		failRun(runRecord, task, true, -1, Level.ERROR, errorMsg);
		return -1L;
	}

	/**
	 * Main entry for new runs: creates and saves the record, attaches it to the task, then routes
	 * with shouldRunOnWorker. A failure to create the record, including the disabled or deleted
	 * host case, yields -1.
	 */
	public long runScheduled(Host host, Task task,
			ScheduledTask scheduledTask, boolean isScheduledTask, String runBy) {
		long taskRunID = -1L;

		TaskRun runRecord = null;
		try {
			runRecord = createTaskRun(host, task, scheduledTask, runBy);
			task.setTaskRun(runRecord);
		} catch (Exception ex) {
			log.error(TaskCronManager.strings[124] + task.getName() + TaskCronManager.strings[13], ex);
			return -1L;
		}
		if (shouldRunOnWorker(task, host)) {
			taskRunID = runOnWorker(runRecord, host, task, scheduledTask,
					isScheduledTask);
		} else {
			taskRunID = runLocally(runRecord, host, task, scheduledTask,
					isScheduledTask);
		}

		return taskRunID;
	}

	/**
	 * Runs a task with no host or schedule; the duplicate check does not apply because there is no
	 * schedule.
	 */
	public long runTask(Task task, String runBy) {
		return runScheduled(null, task, null, false, runBy);
	}

	public long runTask(Host host, Task task, String runBy) {
		return runScheduled(host, task, null, false, runBy);
	}

	/**
	 * Uses a cloned task, so each run has its own task object, and credits the run to whoever last
	 * edited the schedule. Store errors become CronException.
	 */
	public long runScheduledTask(ScheduledTask scheduledTask)
			throws CronException {
		try {
			return runScheduled(scheduledTask.getHost(),
					scheduledTask.getClonedTask(), scheduledTask, false,
					scheduledTask.getLastEditedBy());
		} catch (OMException e) {
			throw new CronException(TaskCronManager.strings[71],
					e);
		}
	}

	public long runScheduledTask(ScheduledTask scheduledTask, String runBy)
			throws CronException {
		try {
			return runScheduled(scheduledTask.getHost(),
					scheduledTask.getClonedTask(), scheduledTask, false,
					runBy);
		} catch (OMException e) {
			throw new CronException(TaskCronManager.strings[71],
					e);
		}
	}

	/**
	 * Undoes startTask for one run: removes it from runningTasks, releases its host lock when it
	 * is a primary lock-holding task, and frees its queue slot. Returns false when the run was not
	 * registered or its type has no counter.
	 */
	public boolean cancelRun(long runTimeId) {
		Host host = null;

		Task theTask = (Task) runningTasks.remove(new Long(runTimeId));
		if (theTask != null) {
			// Secondary tasks took no lock in startTask and hold no slot, so both releases are
			// skipped for them.
			if (!(theTask.isSeconaryTask())) {
				if (theTask.needsTaskLock()) {
					try {
						host = PeerClientFactory
								.getPeerClientFactory()
								.getHostPeerClient()
								.doGetByPKIncludeDeleted(
										theTask.getTaskRun().getHost()
												.getHostID());
						HostLockManagerClientFactory
								.getHostLockManagerClient().removeLock(
										host.getHostID(), runTimeId);
					} catch (Exception ex) {
						String errMsg = TaskCronManager.strings[49]
								+ ((host == null) ? ""
										: "" + host.getHostName() + "")
								+ TaskCronManager.strings[19]
								+ theTask.getTaskRun().getHostID()
										.toString()
								+ TaskCronManager.strings[13]
								+ TaskCronManager.strings[9]
								+ runTimeId + "";

						log.error(errMsg, ex);
					}
				}
			}
			// A lock release failure above is only logged, so the slot is still released.
			if ((theTask.isSeconaryTask()) || (releaseQueueSlot(theTask))) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Frees one slot on the counter for the task's type. An unknown type is logged as fatal and
	 * gives false, which cancelRun passes on.
	 */
	private boolean releaseQueueSlot(Task theTask) {
		boolean flowFlag = CronException.flowFlag;
		int queueType = theTask.getTaskType();

		if (queueType == 0) {
			queueByType0.release();
			if (!(flowFlag))
				return true;
		}
		if (queueType == 1) {
			queueByType1.release();
			if (!(flowFlag))
				return true;
		}
		if (queueType == 2) {
			queueByType2.release();
			if (!(flowFlag))
				return true;
		}
		if (queueType == 5) {
			queueByType5.release();
			if (!(flowFlag))
				return true;
		}
		if (queueType == 3) {
			queueByType3.release();
			if (!(flowFlag))
				return true;
		}
		if (queueType == 4) {
			queueByType4.release();
			if (!(flowFlag))
				return true;
		}
		log.fatal(TaskCronManager.strings[121] + queueType + TaskCronManager.strings[66] + theTask.getName() + TaskCronManager.strings[13]);

		return false;
	}

	private QueueSlots getQueueByType(int queueType) throws CronException {
		if (queueType == 0)
			return queueByType0;
		if (queueType == 1)
			return queueByType1;
		if (queueType == 2)
			return queueByType2;
		if (queueType == 5)
			return queueByType5;
		if (queueType == 3)
			return queueByType3;
		if (queueType == 4) {
			return queueByType4;
		}

		throw new CronException(TaskCronManager.strings[63]
				+ queueType + "");
	}

	/**
	 * Copies the map's values into a new array, so callers can loop and index while tasks are
	 * added or removed concurrently. Order follows the map's iteration and carries no meaning.
	 */
	public Task[] getRunningTasks() {
		boolean flowFlag = CronException.flowFlag;
		int idx = 0;
		int i = 0;
		LinkedList vTasks = new LinkedList();
		Iterator iterator = runningTasks.values().iterator();
		while (iterator.hasNext()) {
			Task task = (Task) iterator.next();

			vTasks.add(task);
			i += 1;
			if (flowFlag)
				break;
		}
		Task[] tasks = new Task[vTasks.size()];

		Iterator iterator1 = vTasks.iterator();
		while (iterator1.hasNext()) {
			tasks[idx] = ((Task) iterator1.next());
			idx += 1;
			if (flowFlag) {
				break;
			}
		}
		return tasks;
	}

	/**
	 * Adapter that takes the ID, type and name from a run record.
	 */
	public Task cancelTask3(TaskRun runRecord, String errorMsg, boolean blockTillStopped)
			throws CronException, OMException {
		return cancelTask2(runRecord.getTaskRunID(), runRecord.getTask()
				.getTaskType(), runRecord.getTaskName(), errorMsg,
				blockTillStopped);
	}

	public Task cancelTask4(Task task, String errorMsg,
			boolean blockTillStopped) throws CronException, OMException {
		return cancelTask2(task.getTaskRunID(), task.getTaskType(),
				task.getTaskName(), errorMsg, blockTillStopped);
	}

	/**
	 * Cancels a run wherever it is. On a control server the run's node is asked first when the run
	 * has one and that node is up; if the node returns a task the method ends. Otherwise, holding
	 * the type's queue monitor, it removes the run from the local queue, or signals the local
	 * running task.
	 */
	public Task cancelTask2(long taskRunID, int taskType, String taskName,
			String errorMsg, boolean blockTillStopped) throws CronException,
			OMException {
		Task task = null;

		// A run that is not found in the store is ignored here and the local checks below still
		// run.
		if ((task == null) && (BUServer.isControlServer())) {
			try {
				TaskRun runRecord = PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.doGetByPK(taskRunID);
				if (runRecord.getClusterNodeID() != null) {
					ClusterNode node = runRecord.getClusterNode();
					if (node.getClusterNodeStatus().isUp()) {
						try {
							task = node.getWorkerServerClient().cancelTask(
									taskRunID, taskType, taskName, errorMsg,
									blockTillStopped);
						} catch (ServerException e) {
							throw new CronException(
									TaskCronManager.strings[158]
											+ ((e.getMessage() == null) ? ""
													: e.getMessage())
											+ TaskCronManager.strings[9]
											+ taskRunID + "", e);
						}
					}
				}
			} catch (OMNotFoundException e) {
			}
		}
		if (task != null) {
			return task;
		}
		// An unknown type makes getQueue throw CronException before any local work.
		synchronized (getQueue(taskType, taskName)) {
			task = cancelLocalTask(taskRunID, taskType, taskName, errorMsg);
			if (task == null) {
				task = cancelTaskInternal(taskRunID, taskType, taskName,
						errorMsg, blockTillStopped);
			}
		}

		return task;
	}

	/**
	 * Removes a still-queued run and closes it with state 4 and critical cleanup; returns null
	 * when the run was not waiting in the queue.
	 */
	protected Task cancelLocalTask(long taskRunID, int taskType,
			String taskName, String errorMsg) throws OMException,
			CronException {
		boolean flowFlag = CronException.flowFlag;
		Task task = removeQueuedTask(taskRunID, taskType, taskName);
		if (log.isDebugEnabled()) {
			if (task == null) {
				log.debug(TaskCronManager.strings[157] + taskRunID + "");
			}
			if ((task != null) || (flowFlag)) {
				log.debug(TaskCronManager.strings[156] + taskRunID + "");
			}
		}

		if (task != null) {
			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[32] + task + TaskCronManager.strings[34] + TaskCronManager.strings[9] + taskRunID + "");
			}

			failRun(task.getTaskRun(), task, true, 4, Level.ERROR, errorMsg);
		}

		return task;
	}

	protected Task cancelTaskInternal(long taskRunID, int taskType,
			String taskName, String errorMsg, boolean blockTillStopped)
			throws OMException {
		return cancelRunningTask(taskRunID, errorMsg, blockTillStopped);
	}

	private Task cancelOnWorkers(long taskRunID, int taskType, String taskName,
			String errorMsg, boolean blockTillStopped) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		Task task = null;
		Collection nodes = null;
		try {
			nodes = PeerClientFactory
					.getPeerClientFactory()
					.getClusterNodePeerClient()
					.doGetAllByServerType(
							ServerType.WORKER_SERVER, 0,
							2147483647);
		} catch (OMNotFoundException e1) {
			nodes = new Records();
		}
		Iterator iterator = nodes.iterator();
		do {
			if (!(iterator.hasNext()))
				break;
			if (task != null) {
				break;
			}

			ClusterNode node = (ClusterNode) iterator.next();
			try {
				task = node.getWorkerServerClient().cancelTask(taskRunID,
						taskType, taskName, errorMsg, blockTillStopped);
			} catch (ServerException e) {
			}

			if (flowFlag)
				break;
		} while (!(flowFlag));

		return task;
	}

	/**
	 * Marks a running task's run as state 4 and saves it before signalling the task.
	 * blockTillStopped does not wait here; it only chooses a kill signal instead of a stop signal.
	 * Returns null when the run is not in runningTasks.
	 */
	private Task cancelRunningTask(long taskRunID, String errorMsg,
			boolean blockTillStopped) throws OMException {
		boolean flowFlag = CronException.flowFlag;
		Task task = getRunningTask(taskRunID);
		if (task != null) {
			if (log.isDebugEnabled()) {
				log.debug(TaskCronManager.strings[32] + task + TaskCronManager.strings[34] + TaskCronManager.strings[9] + taskRunID + "");
			}

			// The record is saved before the signal is sent, so the store already shows the cancel
			// when the task reacts.
			task.getTaskRun().setRunState(4);

			task.getTaskRun().setStatusMessage(TaskCronManager.strings[31]);

			task.getTaskRun().save();

			if (blockTillStopped) {
				task.getSignal().setSigKill(errorMsg);
				if (flowFlag)
					task.getSignal().setSigStop(errorMsg);
			} else {
				task.getSignal().setSigStop(errorMsg);
			}
		}
		if (!(log.isDebugEnabled()))
			return task;
		if (task == null) {
			log.debug(TaskCronManager.strings[33] + runningTasks + TaskCronManager.strings[9] + taskRunID + "");
			if (!(flowFlag))
				return task;
		}
		log.debug(TaskCronManager.strings[30] + taskRunID + "");
		return task;
	}

	protected Task getRunningTask(long taskRunID) {
		Task task = null;
		task = (Task) runningTasks.get(new Long(taskRunID));

		return task;
	}

	/**
	 * Must be called while holding the queue's monitor, as cancelTask2 does. Drains the queue,
	 * then puts back every task except the matching one in the same order. Example: queue A(5),
	 * B(7), C(9) and ID 7 gives back A then C and returns B.
	 */
	protected Task removeQueuedTask(long taskRunID, int taskType,
			String taskName) throws CronException {
		boolean flowFlag = CronException.flowFlag;
		Task pickedTask = null;
		Task currentTask = null;
		LinkedQueue queue = getQueue(taskType, taskName);
		ArrayList pendingTasks = new ArrayList();
		int i = 0;

		// poll(0) returns at once, so draining never blocks; the loop ends when peek finds the
		// queue empty.
		while (queue.peek() != null) {
			try {
				pendingTasks.add(i, queue.poll(0L));
				i++;
			} catch (InterruptedException e) {
			}
		}

		while (pendingTasks.size() > 0) {
			currentTask = (Task) pendingTasks.get(0);
			try {
				if (log.isDebugEnabled()) {
					log.debug(TaskCronManager.strings[47] + taskRunID + TaskCronManager.strings[48] + currentTask.getTaskRunID() + TaskCronManager.strings[46]);
				}

				if (taskRunID == currentTask.getTaskRunID()) {
					pickedTask = currentTask;
					if (flowFlag)
						queue.put(currentTask);
				} else {
					queue.put(currentTask);
				}
				pendingTasks.remove(0);
			} catch (InterruptedException e) {
			}
			if (flowFlag)
				break;
		}
		return pickedTask;
	}

	/**
	 * Cancels every unfinished run except the one given, with a stop rather than a kill, and
	 * optionally waits for them to finish. Returns how many cancelled runs were still running
	 * right after the signal. Refused on a worker server.
	 */
	public long cancelAllUnfinished(long exceptionTaskRunId, String errorMsg,
			boolean blockTillStopped) throws CronException {
		boolean flowFlag = CronException.flowFlag;
		if (BUServer.isWorkerServer()) {
			throw new CronException(
					TaskCronManager.strings[174]
							+ ServerType.WORKER_SERVER);
		}

		Collection localUnfinished = null;

		ArrayList localUnfinishedCancelled = new ArrayList();
		Task localTask = null;
		long localCancelledCount = 0L;
		try {
			localUnfinished = PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllUnfinished(0, 2147483647);
		} catch (OMNotFoundException e2) {
			localUnfinished = new Records();
		} catch (OMException e1) {
			throw new CronException(TaskCronManager.strings[59],
					e1);
		}

		log.info(TaskCronManager.strings[55] + localUnfinished.size() + TaskCronManager.strings[171]);
		Iterator iterator = localUnfinished.iterator();
		do {
			if (!(iterator.hasNext()))
				break;
			TaskRun localRunRecord2 = (TaskRun) iterator.next();
			// The run to keep is usually the caller's own run, so it is skipped instead of being
			// cancelled.
			if ((exceptionTaskRunId != localRunRecord2.getTaskRunID())
					|| (flowFlag)) {
				try {
					if (localRunRecord2.hasEnded()) {
						continue;
					}
					// Any CronException or OMException for one run stops the whole pass and is
					// rethrown with the task name and run ID; runs already signalled stay
					// cancelled.
					localTask = cancelTask2(localRunRecord2.getTaskRunID(),
							localRunRecord2.getTask().getTaskType(),
							localRunRecord2.getTaskName(), errorMsg, false);

					// Only runs still running just after the signal are added, so the wait below
					// only tracks live runs.
					if (localTask != null) {
						if (isTaskRunning(localRunRecord2.getTaskRunID())) {
							localUnfinishedCancelled.add(localRunRecord2);
						}
					}
				} catch (CronException e) {
					String cronMessage = e.getMessage();
					if (cronMessage == null) {
						cronMessage = "";
					}
					throw new CronException(TaskCronManager.strings[58]
							+ localRunRecord2.getTaskName()
							+ TaskCronManager.strings[56]
							+ localRunRecord2.getTaskRunID()
							+ TaskCronManager.strings[51] + cronMessage, e);
				} catch (OMException e) {
					String cronMessage = e.getMessage();
					if (cronMessage == null) {
						cronMessage = "";
					}
					throw new CronException(TaskCronManager.strings[58]
							+ localRunRecord2.getTaskName()
							+ TaskCronManager.strings[56]
							+ localRunRecord2.getTaskRunID()
							+ TaskCronManager.strings[51] + cronMessage, e);
				}
			}
			if (flowFlag)
				break;
		} while (!(flowFlag));

		localCancelledCount = localUnfinishedCancelled.size();
		// The wait polls isTaskRunning for every tracked run in repeated passes and drops each
		// finished one until none remain; it has no timeout.
		if (blockTillStopped) {
			ArrayList completeRuns = new ArrayList();
			log.info(TaskCronManager.strings[53] + localUnfinishedCancelled.size() + TaskCronManager.strings[173]);

			while (localUnfinishedCancelled.size() > 0) {
				Iterator iterator1 = localUnfinishedCancelled.iterator();
				do {
					if (!iterator1.hasNext())
						break;
					TaskRun localRunningRecord = (TaskRun) iterator1.next();

					if (!(isTaskRunning(localRunningRecord.getTaskRunID()))) {
						completeRuns.add(localRunningRecord);
					}
					if (flowFlag) {
						break;
					}
				} while (!(flowFlag));

				localUnfinishedCancelled.removeAll(completeRuns);

				if (flowFlag) {
					break;
				}
			}

			log.info(TaskCronManager.strings[172]);
		}

		return localCancelledCount;
	}

	/**
	 * Same flow as cancelAllUnfinished but limited to one host's runs, and each cancel uses the
	 * kill signal whatever blockTillStopped says; that flag only controls the wait.
	 */
	public long cancelHostTasks(Host host, long exceptionTaskRunId,
			String errorMsg, boolean blockTillStopped) throws CronException {
		boolean flowFlag = CronException.flowFlag;
		if (BUServer.isWorkerServer()) {
			throw new CronException(TaskCronManager.strings[60] + ServerType.WORKER_SERVER);
		}

		Collection records = null;
		ArrayList tasksCancelled = new ArrayList();
		Task task = null;
		long cancelledCount = 0L;
		try {
			records = PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllHost(host, 0, 2147483647);
		} catch (OMNotFoundException e2) {
			records = new Records();
		} catch (OMException e1) {
			throw new CronException(TaskCronManager.strings[59],
					e1);
		}

		log.info(TaskCronManager.strings[55] + records.size() + TaskCronManager.strings[52] + host.getHostName() + TaskCronManager.strings[13]);

		Iterator iterator = records.iterator();
		do {
			if (!(iterator.hasNext()))
				break;
			TaskRun runRecord2 = (TaskRun) iterator.next();
			if ((exceptionTaskRunId != runRecord2.getTaskRunID()) || (flowFlag)) {
				try {
					if (runRecord2.hasEnded()) {
						continue;
					}
					task = cancelTask2(runRecord2.getTaskRunID(), runRecord2
							.getTask().getTaskType(), runRecord2.getTaskName(),
							errorMsg, true);

					if (task != null) {
						if (isTaskRunning(runRecord2.getTaskRunID())) {
							tasksCancelled.add(runRecord2);
						}
					}
				} catch (CronException e) {
					String cronMessage = e.getMessage();
					if (cronMessage == null) {
						cronMessage = "";
					}
					throw new CronException(TaskCronManager.strings[58] + runRecord2.getTaskName() + TaskCronManager.strings[56] + runRecord2.getTaskRunID() + TaskCronManager.strings[54] + host.getHostName() + TaskCronManager.strings[51] + cronMessage, e);
				} catch (OMException e) {
					String cronMessage = e.getMessage();
					if (cronMessage == null) {
						cronMessage = "";
					}
					throw new CronException(TaskCronManager.strings[58] + runRecord2.getTaskName() + TaskCronManager.strings[56] + runRecord2.getTaskRunID() + TaskCronManager.strings[54] + host.getHostName() + TaskCronManager.strings[51] + cronMessage, e);
				}
			}
			if (flowFlag)
				break;
		} while (!(flowFlag));

		cancelledCount = tasksCancelled.size();
		if (blockTillStopped) {
			ArrayList completeRuns = new ArrayList();
			log.info(TaskCronManager.strings[53] + tasksCancelled.size() + TaskCronManager.strings[50] + host.getHostName() + "");

			while (tasksCancelled.size() > 0) {
				Iterator iterator1 = tasksCancelled.iterator();
				do {
					if (!iterator1.hasNext())
						break;
					TaskRun runningRecord = (TaskRun) iterator1.next();

					if (!(isTaskRunning(runningRecord.getTaskRunID()))) {
						completeRuns.add(runningRecord);
					}
					if (flowFlag) {
						break;
					}
				} while (!(flowFlag));

				tasksCancelled.removeAll(completeRuns);

				if (flowFlag) {
					break;
				}
			}

			log.info(TaskCronManager.strings[57] + host.getHostName() + "");
		}
		if (ScreenFlags.flowCounter != 0) {
			CronException.flowFlag = (!(flowFlag));
		}
		return cancelledCount;
	}

	/**
	 * On a control server, asks the node named on the run's record; a ServerException answers
	 * false. A run with no node, or any other server kind, is checked in the local running map.
	 */
	public boolean isTaskRunning(long taskRunID) {
		if (BUServer.isControlServer()) {
			try {
				ClusterNode node = PeerClientFactory
						.getPeerClientFactory()
						.getTaskRunPeerClient()
						.doGetByPK(taskRunID)
						.getClusterNode();
				if (node != null) {
					return node.getWorkerServerClient().isInRunningTasks(
							taskRunID);
				}
			} catch (ServerException e) {
				return false;
			}
		}
		return runningTasks.containsKey(new Long(taskRunID));
	}

	/**
	 * Returns used slots divided by capacity, or -1 when the queue is full, has no capacity, the
	 * manager is stopped or disabled, or the license is invalid. Example: 3 of 4 slots used gives
	 * 0.75.
	 */
	public double getQueueLoad(int queueType) throws CronException {
		QueueSlots theQueue = getQueueByType(queueType);
		double load = 0.0D;
		double queueLoad = theQueue.getUsed();
		double totalCapacity = theQueue.getCapacity();

		boolean queueAvailable = true;
		// Types 1 and 4 test availability against each other's counter with the same name and
		// limit of 4 as SharedQueueWorker.
		switch (queueType) {
		case 1:
			queueAvailable = (theQueue.isSharedAvailable(getQueueByType(4), TaskCronManager.strings[75], 4));
			break;
		case 4:
			queueAvailable = (theQueue.isSharedAvailable(getQueueByType(1), TaskCronManager.strings[75], 4));
			break;
		default:
			queueAvailable = theQueue.isAvailable();
		}

		if ((queueAvailable == false) || (totalCapacity == 0.0D)
				|| (!(canRunTasks()))
				|| (!(LicenseManager.getInstance().isValid())))
		{
			return -1.0D;
		}
		load = queueLoad / totalCapacity;
		return load;
	}

	/**
	 * Re-dispatches a node's unfinished runs that the node no longer runs. Returns how many were
	 * re-dispatched, or -1 when the store has no unfinished run for that node, so -1 and 0 mean
	 * different things.
	 */
	public int recoverNodeTasks(ClusterNode cluster, boolean serverDied)
			throws OMException {
		boolean flowFlag = CronException.flowFlag;
		Collection runRecords = null;
		int runRecordsResumed = 0;

		try {
			runRecords = PeerClientFactory
					.getPeerClientFactory()
					.getTaskRunPeerClient()
					.doGetAllUnfinishedByClusterNode(
							cluster.getServerID(), 0,
							2147483647);
		} catch (OMNotFoundException e2) {
			return -1;
		}
		Iterator iterator = runRecords.iterator();
		do {
			if (!iterator.hasNext())
				break;
			TaskRun runRecord = (TaskRun) iterator.next();

			boolean notFoundOnNode;
			// When the node cannot be reached, serverDied decides: true treats every run as lost,
			// false leaves them all untouched.
			try {
				notFoundOnNode = (!(cluster.getWorkerServerClient()
						.isInRunningTasks(runRecord.getTaskRunID())));
			} catch (ServerException e) {
				notFoundOnNode = serverDied;
			}
			if (notFoundOnNode) {
				Task task = runRecord.getTask();
				// A queued run only needs to be dispatched again; any other run first has its host
				// lock released, gets warnings in the server and run logs, and is switched to
				// cleanup mode.
				if (!(runRecord.isQueued())) {
					if (runRecord.getHost() != null) {
						try {
							HostLockManagerClientFactory
									.getHostLockManagerClient().removeLock(
											runRecord.getHost().getHostID(),
											runRecord.getTaskRunID());
						} catch (CronException lockEx) {
							String errMsg = TaskCronManager.strings[17]
									+ runRecord.getHost().getHostName()
									+ "" + TaskCronManager.strings[19]
									+ runRecord.getHostID().toString()
									+ TaskCronManager.strings[13]
									+ TaskCronManager.strings[9]
									+ runRecord.getTaskRunID() + "";

							log.error(errMsg, lockEx);
						}
						log.warn(TaskCronManager.strings[14]
								+ runRecord.getHost().getHostName()
								+ TaskCronManager.strings[23]
								+ runRecord.getHost().getHostID()
								+ TaskCronManager.strings[15]
								+ runRecord.getTask().getTaskType()
								+ TaskCronManager.strings[18]
								+ TaskCronManager.strings[16]
								+ cluster.getFullName()
								+ TaskCronManager.strings[8]
								+ TaskCronManager.strings[9]
								+ runRecord.getTaskRunID() + "");
					}
					if ((runRecord.getHost() == null) || (flowFlag)) {
						log.warn(TaskCronManager.strings[11]
								+ runRecord.getTask().getTaskType()
								+ TaskCronManager.strings[18]
								+ TaskCronManager.strings[16]
								+ cluster.getFullName()
								+ TaskCronManager.strings[8]
								+ TaskCronManager.strings[9]
								+ runRecord.getTaskRunID() + "");
					}
					PeerClientFactory
							.getPeerClientFactory()
							.getTaskRunPeerClient()
							.appendLogMessage(
									runRecord.getTaskRunID(),
									30000,
									System.currentTimeMillis(),
									TaskCronManager.strings[22]
											+ cluster.getFullName()
											+ "");

					PeerClientFactory
							.getPeerClientFactory()
							.getTaskRunPeerClient()
							.appendLogMessage(
									runRecord.getTaskRunID(),
									30000,
									System.currentTimeMillis(),
									TaskCronManager.strings[21]);

					task.setRunCleanup(true);
				}
				try {
					// Routing goes through shouldRunOnWorker and, for a run with a host, through
					// the host's storage pool node again. A dispatch failure closes the run with
					// state -1 and is not counted.
					runTask(task, runRecord);
					++runRecordsResumed;
				} catch (Exception ex) {
					if (runRecord.getHost() != null) {
						log.error(TaskCronManager.strings[10] + runRecord.getHost().getHostName() + TaskCronManager.strings[23] + runRecord.getHost().getHostID() + TaskCronManager.strings[20] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13] + TaskCronManager.strings[9] + runRecord.getTaskRunID() + "");
					}
					if ((runRecord.getHost() == null) || (flowFlag)) {
						log.error(TaskCronManager.strings[7] + runRecord.getTask().getTaskType() + TaskCronManager.strings[13]);
					}

					failRun(runRecord, task, true, -1, Level.WARN, TaskCronManager.strings[12]);
				}

			}

			if (flowFlag)
				break;
		} while (!(flowFlag));

		return runRecordsResumed;
	}

	/**
	 * Both conditions must hold: shutdown not begun and the enabled switch on.
	 */
	private boolean canRunTasks() {
		boolean canRun = false;
		canRun = ((!(stopping)) && (isEnabled()));

		return canRun;
	}

	/**
	 * Only affects later startTask, runLocally and getQueueLoad calls; tasks already running are
	 * not signalled.
	 */
	public void setEnabled(boolean toggle) {
		enabled.set(toggle);
	}

	public boolean isEnabled() {
		return enabled.get();
	}
}
