package com.dalralin.backup.server.cron;

/**
 * Counts the running tasks of one scheduler queue against the number of tasks
 * that queue may run at once.
 */
public interface QueueSlots {
	/**
	 * Takes one slot for a task that was started.
	 */
	public void acquire();

	/**
	 * Gives back the slot of a task that ended.
	 */
	public void release();

	public int getUsed();

	public int getCapacity();

	/**
	 * @return true when another task of this queue may start.
	 */
	public boolean isAvailable();

	/**
	 * For two queues that share their slots: true when this queue has a free
	 * slot and both queues together run fewer than sharedMax tasks.
	 */
	public boolean isSharedAvailable(QueueSlots other, String sharedName, int sharedMax);
}
