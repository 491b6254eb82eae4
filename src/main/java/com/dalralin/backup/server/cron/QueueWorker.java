package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.Task;

import org.apache.log4j.Logger;

/**
 * Takes the queued tasks of one queue and starts them while the queue has a
 * free slot. The slot of a started task is given back by
 * {@link TaskCronManager#cancelRun(long)} when the task ends.
 */
public class QueueWorker extends Thread {
	private static Logger log = Logger.getLogger(QueueWorker.class.getName());

	/** How long one wait for a task or a slot lasts, in milliseconds. */
	protected static final long POLL_INTERVAL = 1000L;

	protected final TaskCronManager manager;
	protected final LinkedQueue queue;
	protected final QueueSlots slots;
	private volatile boolean running = true;

	public QueueWorker(TaskCronManager manager, LinkedQueue queue, QueueSlots slots) {
		this.manager = manager;
		this.queue = queue;
		this.slots = slots;
		setDaemon(true);
	}

	/**
	 * @return true when a task of this queue may start now.
	 */
	protected boolean isSlotAvailable() {
		return slots.isAvailable();
	}

	public void run() {
		while (running) {
			try {
				if (!isSlotAvailable()) {
					Thread.sleep(POLL_INTERVAL);
					continue;
				}
				Task task = (Task) queue.poll(POLL_INTERVAL);
				if (task == null || !running) {
					if (task != null) {
						queue.put(task);
					}
					continue;
				}
				slots.acquire();
				int code = manager.queueTask2(task);
				if (code != 0) {
					slots.release();
				}
				switch (code) {
				case 0:
					break;
				case 2:
				case 3:
					// host locked by another task, or the scheduler is stopping or
					// disabled: the task waits in the queue
					queue.put(task);
					Thread.sleep(POLL_INTERVAL);
					break;
				case 1:
					// the run was ended by the licence check
					break;
				default:
					log.error("Task " + task.getTaskName() + " run " + task.getTaskRunID() + " could not be started (code " + code + ")");
					failRun(task.getTaskRun());
					break;
				}
			} catch (InterruptedException e) {
				if (log.isDebugEnabled()) {
					log.debug(getName() + " interrupted");
				}
			} catch (Throwable t) {
				log.error(getName() + ": " + t.getMessage(), t);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug(getName() + " stopped");
		}
	}

	private void failRun(TaskRun run) {
		try {
			run.setRunState(-1);
			run.setTimeEnded();
			run.setProgress(100);
			run.save();
		} catch (Exception e) {
			log.error("Could not save run " + run.getTaskRunID(), e);
		}
	}

	/**
	 * Stops this worker; queued tasks stay in the queue.
	 */
	public void shutdown() {
		running = false;
		interrupt();
	}
}
