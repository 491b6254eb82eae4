/*
 * Schedules tasks that retry with a growing delay. runFirstTime saves a ScheduledTask whose
 * recurrence has frequency 7 and registers it with the cron client, passing the passphrase when
 * the task is a TaskForSet. rescheduleForLater switches the run's recurrence to frequency 1, grows
 * its minute interval, sets the start to now plus that interval, saves it and interrupts the cron
 * daemon. removeScheduledTask disables, detaches and deletes the run's scheduled task together
 * with its task runs.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.web.WebException;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.Serializable;
import java.util.Calendar;

import org.apache.log4j.Logger;

public abstract class RetryingTask extends Task
implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(RetryingTask.class.getName());
	
	private static final int MAXIMUM_MINUTELY_INTERVAL = 1440; // minutes in a day
	private static final double INTERVAL_INCREASE_FACTOR = 1.5d;
	
	
	/**
	 * Persistence and cron failures are logged, not thrown, so a caller cannot tell whether
	 * rescheduling happened.
	 */
	public void rescheduleForLater()
	{
		try
		{
			ScheduledTask sTask = this.run.getScheduledTask();
			
			Recurrence rec = sTask.getRecurrence();
			rec.setFrequency(1);
			
			int currInterval = rec.getInterval();
			
			// A zero or negative interval is treated as 1 before it grows.
			if(currInterval < 1)
			{
				currInterval = 1;
			}
			
			// increase the interval
			int newInterval = (int)(currInterval * INTERVAL_INCREASE_FACTOR);
			
			// make sure the interval grows by at least one
			if(newInterval <= currInterval)
			{
				newInterval = currInterval + 1;
			}
			
			// 1440 => one day
			if(newInterval > MAXIMUM_MINUTELY_INTERVAL)
			{
				newInterval = MAXIMUM_MINUTELY_INTERVAL;
			}
			
			// update our interval
			rec.setInterval(newInterval);
						
			// The next start is now plus the new interval in minutes, which matches the interval
			// just stored.
			Calendar startCal = Calendar.getInstance();
			startCal.add(Calendar.MINUTE, newInterval);
			
			rec.setDtStart(startCal);

			rec.setDuration(new Duration(0, 0, 1));
			
			sTask.setRecurrence(rec);
			sTask.save();
			
			// The daemon is interrupted only after the save succeeds.
			CrontabClientFactory.getCrontabClient().interruptCronDaemon();
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), retryingTaskStrings[3] + newInterval + retryingTaskStrings[4]));
		}
		catch(OMException e)
		{
			logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), retryingTaskStrings[5] + e.getMessage()), e);	
		}
		catch(CronException e)
		{
			logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), retryingTaskStrings[5] + e.getMessage()), e);
		}
	}
	
	
	
	public void removeScheduledTask()
	{
		try
		{
			// The steps run in order: disable and save, clear the run's reference, remove the task
			// runs, then delete; an OMException stops the remaining steps and is only logged.
			ScheduledTask sTask = this.run.getScheduledTask();
			
			sTask.setEnabled(false);
			sTask.save();
			
			this.run.setScheduledTask(null);
			
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doRemoveAllFromScheduledTask(sTask);
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(sTask);
		}
		catch(OMException e)
		{
			logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), retryingTaskStrings[6]), e);	
		}
	}
	
	
	
	/**
	 * A save failure becomes a WebException before cron is contacted, while a cron failure leaves
	 * the saved ScheduledTask in place.
	 */
	public void runFirstTime(Host host)
	throws WebException
	{
		Recurrence rec = new Recurrence();
		rec.setFrequency(7);
				
		ScheduledTask sTask = new ScheduledTask(retryingTaskStrings[0], host, this, rec, true);
		
		try
		{
			sTask.save();
		}
		catch(OMException e)
		{
			throw new WebException(retryingTaskStrings[1], e);
		}
		
		// set up CRON
		try
		{
			String passphrase = null;
			
			if(this instanceof TaskForSet)
			{
				TaskForSet tfs = (TaskForSet)this;
				passphrase = tfs.getPassphrase();
			}
			
			CrontabClientFactory.getCrontabClient().newTask(host, this, sTask, sTask.getLastEditedBy(), passphrase);
		}
		catch(CronException e)
		{
			throw new WebException(retryingTaskStrings[2], e);
		}
	}
	
	
	// strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded)
	{
		// The key cycles every five characters, so index 4 uses the default key 111 and index 5
		// uses 102 again.
		char[] chars = encoded.toCharArray();
		
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			
			switch(i % 5)
			{
				case 0:
					key = 102;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 111;
					break;
			}
			
			chars[i] = (char)(chars[i] ^ key);
		}
		
		return new String(chars).intern();
	}
	
	
	/**
	 * Entries are picked by position in the log and exception calls above, so their order must
	 * stay fixed.
	 */
	private static final String[] retryingTaskStrings = new String[] {
	/* 0 */	decode(""),
	/* 1 */	decode(""),
	/* 2 */	decode(""),
	/* 3 */	decode(""),
	/* 4 */	decode(""),
	/* 5 */	decode(""),
	/* 6 */	decode("")
	};
}
