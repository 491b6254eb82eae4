/*
 * Backs up a list of device IDs for the run's host. executeTask looks up each ID as a Disk and
 * gives MD or LVM devices to a VolumeBackupWorker and partition-table devices to a
 * PartitionTableBackupWorker, with every worker sharing the same IncrementalGroup. A worker
 * failure goes to fatalError, a lookup error aborts the task, and an unknown ID is only logged.
 * cleanupTask then runs one DiskBackupWorker over the whole device list and marks the run as
 * errored if that worker fails.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.DiskBackupWorker;
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.backup.server.task.worker.PartitionTableBackupWorker;
import com.dalralin.backup.server.task.worker.VolumeBackupWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartBackupTask extends Task
    implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger;
	public static final String NAME;
	public static final String DESCRIPTION;
	public static final int TYPE = 1;
	public static final int REQUIRED_PERMISSIONS[];
	
	/**
	 * Holds device ID strings; executeTask casts each element to String, so an element of another
	 * type fails with ClassCastException.
	 */
	protected Vector devices;
	/**
	 * Transient, so it is not serialized with the task and is null in a deserialized copy.
	 */
	protected transient IncrementalGroup incrementalGroup;

	private static final String[] MESSAGES;
	
	public PartBackupTask(Vector devices, IncrementalGroup incrementalGroup)
	{
		this.devices = devices;
		this.incrementalGroup = incrementalGroup;
	}

	protected TaskRun executeTask()
			throws ServerException, InterruptedException
	{
		updateProgress(-99);
		for(Iterator it = devices.iterator(); it.hasNext();)
		{
			String deviceID = (String)it.next();
			// Checked once per device, before the lookup, so an interrupt stops the loop before
			// the next device is started.
			signal.checkInterrupt();
			try
			{
				Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(deviceID, run.getHost());
				BaseTaskWorker worker = null;
				// MD and LVM are tested first, so a device that is also a partition-table type
				// still goes to the volume worker; a device matching none of these gets no worker
				// and is skipped without a log entry.
				if(disk.isMD() || disk.isLVM())
					worker = new VolumeBackupWorker(getSignal(), run, disk, incrementalGroup);
				else
				if(disk.isPartTableType())
					worker = new PartitionTableBackupWorker(getSignal(), run, disk, incrementalGroup);
				if(worker != null)
					try
					{
						worker.doWork();
					}
					catch(ServerException e)
					{
						// The failure is reported, not rethrown, so the loop moves on to the
						// remaining devices unless fatalError itself throws.
						fatalError(e);
					}
			}
			catch(OMException e)
			{
				// Any other lookup failure aborts the whole task, with the device ID in the
				// message.
				throw new ServerException((new StringBuilder()).append(MESSAGES[3]).append(deviceID).append(MESSAGES[1]).toString(), e);
			}
			catch(OMNotFoundException e)
			{
				// An unknown device ID is only logged as a warning, and the remaining devices are
				// still processed.
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), (new StringBuilder()).append(MESSAGES[2]).append(deviceID).append(MESSAGES[0]).append(MESSAGES[1]).toString()));
			}
		}

		// A run whose state is -1 keeps that state instead of being marked finished.
		if(run.getRunState() != -1)
			setStateFinishedOK();
		return run;
	}

	protected TaskRun cleanupTask()
			throws ServerException, InterruptedException
	{
		if(logger.isDebugEnabled())
			logger.debug(MESSAGES[6]);
		updateProgress(-99);
		signal.checkInterrupt();
		// One worker covers every device in the list, whereas executeTask builds one worker per
		// device.
		DiskBackupWorker worker = new DiskBackupWorker(getSignal(), run, devices);
		try
		{
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), MESSAGES[4]));
		}
		catch(ServerException e)
		{
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), (new StringBuilder()).append(MESSAGES[5]).append(e.getMessage()).toString()));
			if(logger.isDebugEnabled())
				logger.debug(MESSAGES[5], e);
			// On failure the run is marked as errored and returned at once, so the final interrupt
			// check is skipped.
			setStateError();
			return run;
		}
		signal.checkInterrupt();
		return run;
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(NAME);
		return buffer.toString();
	}

	public String getTaskName()
	{
		return NAME;
	}

	public int getTaskType()
	{
		// Returns the same value as TYPE.
		return 1;
	}

	public boolean needsTaskLock()
	{
		return true;
	}

	public String getTaskDescription()
	{
		return DESCRIPTION;
	}

	public String getClassName()
	{
		return PartBackupTask.class.getName();
	}

	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}

	public int[] getRequiredPermissions()
	{
		return REQUIRED_PERMISSIONS;
	}

	// XOR-decodes an obfuscated string literal with a rolling five-value key
	private static String decode(String encoded)
	{
		char chars[] = encoded.toCharArray();
		int i = 0;
		while(i < chars.length)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 101;
				break;

			case 1:
				key = 62;
				break;

			case 2:
				key = 7;
				break;

			case 3:
				key = 63;
				break;

			default:
				key = 116;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		// Each character is XORed with a key picked by its index modulo 5, so the key cycles every
		// five characters; the result is interned, so equal results share one instance.
		return (new String(chars)).intern();
	}

	static 
	{
		NAME = decode("");
		DESCRIPTION = decode("");
		String messages[] = new String[7];
		for(int i = 0; i < messages.length; i++)
			messages[i] = decode("");
		MESSAGES = messages;
		logger = Logger.getLogger(PartBackupTask.class.getName());
		// getRequiredPermissions returns this same array instance to every caller rather than a
		// copy.
		REQUIRED_PERMISSIONS = (new int[] {
			4, 8
		});
	}
}
