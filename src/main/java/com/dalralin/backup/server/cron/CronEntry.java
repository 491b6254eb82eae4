package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ScheduledTask;

/**
 * Struct for holding information about an entry within the schedule.
 */
public class CronEntry {
	private long runTime;
	private long index;
	private ScheduledTask task = null;

	public void setIndex(long index) {
		this.index = index;
	}

	public void setRunTime(long time) {
		this.runTime = time;
	}

	public long getIndex() {
		return this.index;
	}

	public long getRunTime() {
		return this.runTime;
	}

	public ScheduledTask getTask() {
		return task;
	}

	public void setTask(ScheduledTask task) {
		this.task = task;
	}
	/**
	 * Casts an array of objects to cron entries.
	 *
	 * @param entries
	 * @return
	 */
	public static CronEntry[] castEntries(Object[] entries){
		boolean stop = CronException.guardSkip;
		CronEntry[] array = new CronEntry[entries.length];
		for(int i=0;i<entries.length;i++){
			array[i] = (CronEntry)entries[i];
			if(stop){break;}
		}
		return array;
	}
}
