package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.util.ServerException;

import edu.columbia.cpl.Recurrence;

import java.util.Arrays;

/** Base of the API handlers of scheduled tasks of some task types. */
public abstract class BaseScheduledTaskApi
	extends BaseApi
{
	protected final String[] supportedTaskTypes;

	protected BaseScheduledTaskApi(String[] supportedTaskTypes)
	{
		this.supportedTaskTypes = supportedTaskTypes;
	}

	/** Checks that the host's volume allows the task type at the frequency. */
	protected void checkFrequency(String taskType, int frequency) throws ServerException
	{
		if (host == null || host.getVolume() == null) {
			throw new ServerException("No host given");
		}
		if (!host.getVolume().isScheduleAllowed(taskType, frequency)) {
			throw new ServerException("The volume does not allow the schedule frequency "
					+ ApiRecurrenceUtil.frequencyToString(frequency));
		}
	}

	/** The recurrence of the frequency, the minutes offset, the days and the hours. */
	protected Recurrence createRecurrence(int frequency, int minutesOffset, Object[] recurrenceDays,
			Object[] recurrenceExtra) throws ServerException
	{
		try {
			return ApiRecurrenceUtil.createRecurrence(frequency, minutesOffset,
					TypeUtil.toIntArray(recurrenceExtra), TypeUtil.toIntArray(recurrenceDays));
		} catch (ClassCastException e) {
			throw new ServerException("The recurrence values must be numbers", e);
		}
	}

	/** Saves the scheduled task, edited by the calling user. */
	protected void storeScheduledTask(ScheduledTask task) throws ServerException
	{
		task.setLastEditedBy(user.getUsername());
		try {
			task.save();
		} catch (OMException e) {
			throw new ServerException("Cannot save the scheduled task: " + getMessage(e), e);
		}
	}

	/** Runs the scheduled task of the id now.
	 *	@return the id of the run
	 */
	public double runNow(String taskId, String passphrase) throws ServerException
	{
		loadScheduledTask(taskId);
		if (!Arrays.asList(supportedTaskTypes).contains(scheduledTask.getTaskType())) {
			throw new ServerException("The task is not of a type this API runs");
		}
		if (host == null || !user.canBackupHost(host)) {
			throw new ServerException("The user may not run the task");
		}
		try {
			return CrontabClientFactory.getCrontabClient().newTask(host, scheduledTask.getClonedTask(),
					scheduledTask, user.getUsername(), passphrase);
		} catch (CronException e) {
			throw new ServerException("Cannot run the task: " + getMessage(e), e);
		} catch (OMException e) {
			throw new ServerException("Cannot load the task: " + getMessage(e), e);
		}
	}
}
