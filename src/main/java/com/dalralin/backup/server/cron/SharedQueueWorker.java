package com.dalralin.backup.server.cron;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

/**
 * A queue worker whose queue shares its slots with another queue (backup and
 * seed backup): a task starts only while both queues together run fewer than
 * the shared maximum.
 */
public class SharedQueueWorker extends QueueWorker {
	private final QueueSlots otherSlots;
	private final String sharedName;
	private final int sharedMax;

	public SharedQueueWorker(TaskCronManager manager, LinkedQueue queue, QueueSlots slots, QueueSlots otherSlots, String sharedName, int sharedMax) {
		super(manager, queue, slots);
		this.otherSlots = otherSlots;
		this.sharedName = sharedName;
		this.sharedMax = sharedMax;
	}

	protected boolean isSlotAvailable() {
		return slots.isSharedAvailable(otherSlots, sharedName, sharedMax);
	}
}
