/*
 * Runs a background thread that builds a per-second schedule of enabled scheduled tasks, sleeps
 * until each entry's run time, and hands the task to the TaskCronManager. The schedule is a static
 * CronEntry array in run-time order that always ends with a sentinel entry (index NO_TASK);
 * reaching the sentinel rebuilds the schedule for the next interval. wakeUp makes a sleeping
 * thread rebuild at once, and shutdown clears the static running flag so checkRunning throws
 * CronShutdownException. A task whose host volume disallows scheduling is recorded as a TaskRun
 * and disabled instead of run. lastScheduleTime links one schedule to the next so seconds between
 * them are not skipped.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.om.Records;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * The main cron processing class.
 *
 */
public class Cron extends Thread {
	private static Logger log = Logger.getLogger(Cron.class.getName());
	/**
	 * Static, so it is shared by every Cron instance; shutdown clears it and both the run loop and
	 * checkRunning read it.
	 */
	private static boolean running = true;
	/**
	 * Index given only to sentinel entries; real entries carry the task's position in the loaded
	 * task array, which is never negative.
	 */
	private final static int NO_TASK = -99;
	private TaskCronManager dispatcher;
	/**
	 * Run time in milliseconds of the most recent sentinel; stays -1 until the first schedule,
	 * which computeElapsedSeconds treats as no previous schedule.
	 */
	private long lastScheduleTime = -1;
	private int intervalSeconds;
	/**
	 * Replaced as a whole by scheduleAfterInterval or scheduleTasks, never edited in place; run
	 * reads it by index.
	 */
	private static CronEntry[] entries;
	/**
	 * Guarded by this object's monitor; wakeUp sets it false to tell the sleeping loop that the
	 * schedule must be rebuilt.
	 */
	private boolean waiting;
	private static final String[] strings;

	static {
		// Log message table, decoded once at class load; the code refers to messages only by their
		// index in it.
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		strings = decoded;
	}

	/**
	 * Decodes one entry of the message table.
	 */
	private static String decode(String encoded) {
		// XORs each character with one of five values chosen by its position modulo 5, then
		// interns the result.
		char[] chars = encoded.toCharArray();
		int n = 0;
		while (n < chars.length) {
			int mask;
			switch (n % 5) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 102;
					break;
				case 2:
					mask = 61;
					break;
				case 3:
					mask = 53;
					break;
				default:
					mask = 23;
					break;
			}
			chars[n] = (char) (chars[n] ^ mask);
			n++;
		}
		return new String(chars).intern();
	}
	
	/**
	 * Unchecked so it can leave the scheduling code from any depth; run catches it and continues,
	 * and the while test then sees running false and exits.
	 */
	private class CronShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CronShutdownException(String msg) {
			super(msg);
		}
	}

	/**
	 * Set up the cron processor.
	 *
	 * @param dispatcher
	 * @param intervalMinutes
	 */
	public Cron(TaskCronManager dispatcher, int intervalMinutes) {
		this.dispatcher = dispatcher;
		// Example: 5 minutes gives 300, which is both the schedule length and the fallback retry
		// delay.
		this.intervalSeconds = intervalMinutes * 60;
	}

	@Override
	public void run() {
		boolean stop = CronException.guardSkip;
		log.info(strings[5]);
		try {
			this.waiting = true;
			int task_index = 0;
			//First time here we always get the schedule
			try {
				reloadSchedule();
			} catch (Throwable t) {
				log.error(strings[4], t);
				// Leaves only a sentinel one interval ahead, so loading is retried when that
				// sentinel is reached.
				scheduleAfterInterval();
				task_index = 0;
			}
			while (running) {
				CronEntry entry;
				try {
					// Stays in bounds because the sentinel is always the last entry and reaching
					// it resets the index to 0.
					entry = entries[task_index];
					if (log.isDebugEnabled()) {
						log.debug(strings[7] + task_index + strings[12] + (entry.getTask() != null ? entry.getTask().getTaskName() : strings[11]));
					}
					// Zero or negative means the entry is already due, for example a catch-up
					// second, so it runs without sleeping.
					long waitTime = entry.getRunTime() - System.currentTimeMillis();

					if (waitTime > 0) {
						try {
							synchronized (this) {
								if (waiting) {
									checkRunning();
									if (log.isDebugEnabled()) {
										log.debug(strings[10] + waitTime);
									}
									// Releases the monitor while sleeping, so wakeUp can take it;
									// returns on timeout or on notifyAll.
									this.wait(waitTime);
									// A false flag here means wakeUp ran during the wait rather
									// than the timeout expiring.
									if (this.waiting == false) {
										this.waiting = true;
										//Task added/modified
										throw new InterruptedException();
									}
								}
								this.waiting = true;
							}
						} catch (InterruptedException iex) {
							if (log.isDebugEnabled()) {
								log.debug(strings[8]);
							}
							// The rebuilt schedule replaces entries, so the index must restart at
							// 0.
							reloadSchedule();
							task_index = 0;
							if (!stop) {
								continue;
							}
						}
					} 
					task_index++;
					// Sentinel reached: the interval is used up, so the next interval is scheduled
					// instead of running a task.
					if (entry.getIndex() == NO_TASK) {
						// always allow rescheduling
						reloadSchedule();
						task_index = 0;
						if (!stop) {
							continue;
						}
					}
					// Runs on this thread, so the next entry is not examined until the dispatch
					// returns; entries that become overdue meanwhile run immediately.
					executeTask(entry.getTask());
				} catch (CronShutdownException sex) {
					continue;
				} catch (Throwable tx) {
					log.fatal(strings[4], tx);
					// Any other failure falls back to a sentinel-only schedule one interval ahead,
					// so the loop keeps going instead of dying.
					scheduleAfterInterval();
					task_index = 0;
					if (stop) {
						break;
					}
				}
			}
		} finally {
			// Still running here means the loop ended by something other than shutdown, which is
			// logged as fatal.
			if (running) {
				log.fatal(strings[6]);
				if (stop) {
					log.info(strings[9]);
				}
			} else {
				log.info(strings[9]);
			}
		}
	}

	/**
	 * Re-calculate the schedule. 
	 */
	private void reloadSchedule() {
		checkRunning();
		ScheduledTask[] array_of_tasks = loadEnabledTasks();
		// A null array (load failed or nothing found) and an empty one are handled alike: only a
		// sentinel, so new tasks are found after one interval or on wakeUp.
		if (ArrayUtils.isEmpty(array_of_tasks)) {
			scheduleAfterInterval();
		} else {
			scheduleTasks(array_of_tasks);
		}
	}

	/**
	 * Execute the task
	 *
	 * @param task
	 * @throws CronException
	 */
	private void executeTask(ScheduledTask task) throws CronException {
		// Only tasks with a host are checked; hostless tasks always go straight to the dispatcher.
		if (task.getHost() != null && !task.getHost().getVolume().isScheduleAllowed(task)) {
			try {
				Task taskClone = task.getClonedTask();
				// The run is saved first so it has an ID that the log message below can be
				// attached to.
				TaskRun taskRun = new TaskRun(task.getHost(), taskClone, taskClone.getTaskDescription(),
						2, strings[21], task);
				taskRun.setRunBy(task.getLastEditedBy());
				if(BUServer.isClusterEnabled()){
					taskRun.setClusterNodeID(ClusterProperties.getInstance().getNodeID());
				}
				taskRun.save();
				taskRun.setRunState(-1);
				taskClone.doCriticalCleanup();
				taskRun.setTimeEnded();
				taskRun.setProgress(100);
				PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient()
						.appendLogMessage(taskRun.getTaskRunID(), 40000, System.currentTimeMillis(),
						strings[16] + task.getRecurrenceTypeAsString() + strings[23] + task.getHost().getVolume().getVolumeName() + "");

				// Second save stores the end time, progress and run state set after the first
				// save.
				taskRun.save();
			} catch (OMException omx) {
				log.error(strings[22] + task.getRecurrenceTypeAsString() + strings[15]
						+ task.getHost().getVolume().getVolumeName() + "", omx);
			}
			try {
				// Runs even if recording the run failed, so later schedules skip this task.
				task.setEnabled(false);
				task.save();
				log.warn(strings[17] + task.getScheduledTaskName() + strings[18] + task.getRecurrenceTypeAsString()
						+ strings[15] + task.getHost().getVolume().getVolumeName() + "");
				return;
			} catch (OMException omx) {
				log.error(strings[19] + task.getScheduledTaskName() + strings[18] + task.getRecurrenceTypeAsString() + strings[15] + task.getHost().getVolume().getVolumeName() + "", omx);
				if (!CronException.guardSkip) {
					return;
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(strings[20] + task.getTaskName());
		}
		// Reached for permitted tasks, or when disabling failed and guardSkip is set.
		this.dispatcher.runScheduledTask(task);
		if (log.isDebugEnabled()) {
			log.debug(strings[14] + task.getTaskName());
		}
	}

	/**
	 * Wake this thread up. 
	 */
	public synchronized void wakeUp() {
		// Synchronized so the flag change and notifyAll happen under the monitor that run waits
		// on.
		this.waiting = false;
		this.notifyAll();		 
	}

	/**
	 * Shutdown this thread.
	 */
	public static void shutdown() {
		// Does not notify; a sleeping thread exits only after its current wait ends and it reaches
		// checkRunning or the loop test.
		running = false;
	}

	/**
	 * Check to see if we should still be running.
	 *
	 * @throws CronShutdownException If we're not supposed to be running.
	 */
	private void checkRunning() throws CronShutdownException {
		if (!running) {
			throw new CronShutdownException(strings[13]);
		}
	}

	/**
	 * Schedule cron interval seconds from the current time.
     *
     */
    private void scheduleAfterInterval() {
        
        Calendar current_time = Calendar.getInstance();
        com.dalralin.util.calendar.CalendarUtil.normalize(current_time);
        current_time.add(Calendar.SECOND, intervalSeconds);
        // Replaces the whole schedule, dropping any pending task entries.
        entries = new CronEntry[]{createSentinelEntry(current_time)};
    }

    /**
     * Create a null "sentinel" entry
     *
     * @param run_time When to execute
     * @return The sentinel entry.
     */
    private CronEntry createSentinelEntry(Calendar run_time) {
        if (log.isDebugEnabled()) {
            log.debug(strings[33] + DateFormat.getDateTimeInstance().format(run_time.getTime()));
        }
        // Recorded here so the next scheduleTasks call can start from this time.
        lastScheduleTime = run_time.getTimeInMillis();
        return createEntry(run_time, null, NO_TASK);
    }

    /**
     * Create a CronEntry
     *
     * @param run_time
     * @param task
     * @param run_id
     * @return
     */
    private CronEntry createEntry(Calendar run_time, ScheduledTask task, int run_id) {
        CronEntry entry = new CronEntry();
        entry.setIndex(run_id);
        // Copies the time as a long at call time, so the caller can keep advancing the same
        // Calendar afterwards.
        entry.setRunTime(run_time.getTime().getTime());
        entry.setTask(task);
        return entry;
    }

    /**
     * Load all enabled tasks
     * @return The tasks, or null if they could not be loaded.
     */
    private ScheduledTask[] loadEnabledTasks() {
        boolean stop = CronException.guardSkip;
        ScheduledTask[] tasks = null;
        try {
            Records enabled_tasks = ScheduledTaskPeer.doGetAllEnabled(0, Integer.MAX_VALUE);
            // Sized by the reported total; the array is filled in iterator order.
            tasks = new ScheduledTask[enabled_tasks.getTotalRecordsAvailable()];
            Iterator iterator = enabled_tasks.iterator();
            int t = 0;
            while (iterator.hasNext()) {
                tasks[t++] = (ScheduledTask) iterator.next();
                if (stop) {
                    break;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("" + tasks.length + strings[26]);
            }
        } catch (OMNotFoundException onfx) {
            if (log.isDebugEnabled()) {
                log.debug(strings[24]);
            }
        } catch (OMException omx) {
            log.fatal(strings[25], omx);
        }
        return tasks;
    }

    /**
     * Compute the time span of the last schedule
     * @return The amount to add to catch up lastScheduleTime to now.
     */
    private int computeElapsedSeconds(Calendar schedule_time) {
        boolean stop = CronException.guardSkip;
        int last_schedule_diff = 0;
        long last_diff_ms = 0;
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + new Date(lastScheduleTime) + strings[2] +
                    schedule_time.getTime() + "");
        }
        // On the first call lastScheduleTime is -1, so the difference stays 0 and scheduling
        // starts now.
        if (lastScheduleTime > 0) { //Only run if already scheduled at least once.
            last_diff_ms = schedule_time.getTimeInMillis() - lastScheduleTime;
            if (stop) {
            	last_diff_ms = 0;
            }
        }
        // Example with a 300-second interval: a gap of 400000 ms exceeds 300000, so no catch-up
        // and scheduling starts now.
        if (Math.abs(last_diff_ms) > (intervalSeconds * 1000)) { //set if catch up was longer than an interval (too much jitter)
            log.warn(strings[0]);
            last_schedule_diff = 0;
            //clear the task catch up
        } else if (last_diff_ms > 0) {
            // Example: now is 2500 ms past lastScheduleTime, so scheduling restarts at
            // lastScheduleTime and 2 extra seconds are returned; a negative gap leaves the start
            // at now.
            schedule_time.setTimeInMillis(lastScheduleTime);
            last_schedule_diff = (int) Math.ceil(last_diff_ms / 1000);
        }

        if (log.isDebugEnabled()) {
            log.debug(strings[3] + last_schedule_diff);
        }
        return last_schedule_diff;
    }

    /**
     * Schedule all of the work for the next {@link #intervalSeconds}.
     *
     * @param tasks the list of tasks
     */
    private void scheduleTasks(ScheduledTask[] tasks) {
        boolean stop = CronException.guardSkip;
        Vector<CronEntry> task_entries = new Vector<CronEntry>();
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        int last_schedule_seconds = computeElapsedSeconds(instance);
        // Each pass is one second; example: interval 300 plus 2 catch-up seconds gives 302 rows,
        // each checked against every task.
        for (int i = 0; i < intervalSeconds + last_schedule_seconds; i++) {
            //Loop through each row of the ticker tape.
            for (int t = 0; t < tasks.length; t++) {
                checkRunning();
                ScheduledTask task = tasks[t];
                try {
                    // Tasks without a host are always scheduled; hosted tasks only while their
                    // host is enabled and not deleted.
                    if ((task.getHost() == null || (!task.getHost().isDeleted() && task.getHost().isEnabled())) || stop) {
                        //Task schedule is enabled and in recurrence
                        if (task.getRecurrence().isInRecurrence(instance)) {
                            // Entries come out in time order because seconds form the outer loop.
                            task_entries.add(createEntry(instance, task, t));
                            if (log.isDebugEnabled()) {
                                log.debug(strings[31] + task.getTaskName() +
                                        strings[30] + task.getRecurrence().getFrequencyString() + strings[32]);
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error(strings[29] + task.getScheduledTaskName() + strings[27] +
                            task.getScheduledTaskID() + strings[28], ex);
                }
                if (stop) {
                    break;
                }
            }
            instance.add(Calendar.SECOND, 1); //Go to the next row of the ticker tape 
            if (stop) {
                break;
            }
        }
        // The sentinel sits at the first second after the scheduled window, so reaching it
        // triggers the next reload.
        task_entries.add(createSentinelEntry(instance));
        //Add the null entry(for clock consistency)
        entries = new CronEntry[task_entries.size()];
        for (int e = 0; e < task_entries.size(); e++) {
            checkRunning();
            entries[e] = task_entries.get(e);
            if (stop) {
                break;
            }
        }
    }
}
