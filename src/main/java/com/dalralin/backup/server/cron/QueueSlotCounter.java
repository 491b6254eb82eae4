package com.dalralin.backup.server.cron;

import org.apache.log4j.Logger;

/**
 * The slot count of one queue type.
 */
public class QueueSlotCounter implements QueueSlots {
	private static Logger log = Logger.getLogger(QueueSlotCounter.class.getName());

	private final int queueType;
	private final String queueName;
	private final int capacity;
	private int used = 0;

	public QueueSlotCounter(int queueType, String queueName, int capacity) {
		this.queueType = queueType;
		this.queueName = queueName;
		this.capacity = capacity;
	}

	public synchronized void acquire() {
		used++;
		if (log.isDebugEnabled()) {
			log.debug("Queue " + queueType + " " + queueName + ": slot taken, " + used + " of " + capacity + " used");
		}
	}

	/**
	 * A task may end before the queue worker counts it (see
	 * TaskCronManager.runTaskNow), so the count may go below zero for a moment.
	 */
	public synchronized void release() {
		used--;
		if (log.isDebugEnabled()) {
			log.debug("Queue " + queueType + " " + queueName + ": slot released, " + used + " of " + capacity + " used");
		}
	}

	public synchronized int getUsed() {
		return used;
	}

	public int getCapacity() {
		return capacity;
	}

	public synchronized boolean isAvailable() {
		return used < capacity;
	}

	public boolean isSharedAvailable(QueueSlots other, String sharedName, int sharedMax) {
		boolean available = isAvailable() && (getUsed() + other.getUsed() < sharedMax);
		if (!available && log.isDebugEnabled()) {
			log.debug("Shared queue " + sharedName + " is full: " + getUsed() + " + " + other.getUsed() + " of " + sharedMax + " used");
		}
		return available;
	}
}
