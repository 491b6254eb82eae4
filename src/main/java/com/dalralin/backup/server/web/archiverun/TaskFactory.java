package com.dalralin.backup.server.web.archiverun;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.HostInitTask;

import edu.columbia.cpl.Recurrence;

/** Creates the scheduled tasks the web and API start for a host. */
public class TaskFactory
{
	/** Frequency of a recurrence that runs once, now (ApiRecurrenceUtil's 7). */
	private static final int RUN_NO_RECURRENCE = 7;

	/** A host discovery (HostInitTask) of the host, to run once. */
	public static ScheduledTask createHostDiscoveryTask(Host host)
	{
		Recurrence recurrence = new Recurrence();
		recurrence.setFrequency(RUN_NO_RECURRENCE);
		return new ScheduledTask(HostInitTask.NAME, host, new HostInitTask(), recurrence, true);
	}
}
