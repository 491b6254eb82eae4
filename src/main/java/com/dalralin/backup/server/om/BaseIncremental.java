package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

public abstract class BaseIncremental extends BaseObject
{
	private static final long serialVersionUID = 1L;

	/** Incremental flags; bit 8 (deleted) is set by the peer only */
	public static final int INCREMENTAL_FINISHED = 1;
	public static final int PARTIALLY_DELETED = 2;
	public static final int LOCKED = 4;
	public static final int FILE_LIST_CREATED = 16;

	public static final long DIRTY_BYTES_UNKNOWN = -1;

	protected long incrementalID;
	protected Set set;
	protected BaseDevice device;
	protected long incrementalCount;
	protected Date timeIncrementalCreated;
	protected int flags;
	protected long dirtyBytes;
	protected UUID scheduledTaskID;
	protected boolean hasScheduledTask;
	protected transient ScheduledTask scheduledTask;

	public IncrementalPeer peer;

	/**
	 * Used by the peers to construct an existing incremental
	 */
	protected BaseIncremental(long incrementalID)
	{
		init();
		this.incrementalID = incrementalID;
	}

	/**
	 * New incremental; its ID is the ID of the incremental group it belongs to
	 */
	public BaseIncremental(Set set, BaseDevice device, long incrementalGroupID)
	{
		init();
		this.incrementalID = incrementalGroupID;
		this.set = set;
		this.device = device;
		this.timeIncrementalCreated = new Date();
	}

	private void init()
	{
		peer = new IncrementalPeer();
		incrementalCount = 0;
		flags = 0;
		dirtyBytes = DIRTY_BYTES_UNKNOWN;
		scheduledTaskID = null;
		hasScheduledTask = false;
	}

	protected Peer getPeer()
	{
		if (peer == null)
		{
			peer = new IncrementalPeer();
		}
		return peer;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer(Long.toString(incrementalID));
		s.append(":");
		s.append(set == null ? null : Long.toString(set.getSetID()));
		s.append(":");
		s.append(device == null ? null : device.getDevicePath());
		s.append(":");
		s.append(timeIncrementalCreated);
		s.append(":");
		s.append(flags);
		s.append(":");
		s.append(dirtyBytes);
		return s.toString();
	}

	public long getIncrementalID()
	{
		return incrementalID;
	}

	public Set getSet()
	{
		return set;
	}

	public BaseDevice getDevice()
	{
		return device;
	}

	public Date getTimeIncrementalCreated()
	{
		return timeIncrementalCreated;
	}

	public void setTimeIncrementalCreated(Date timeIncrementalCreated)
	{
		this.timeIncrementalCreated = timeIncrementalCreated;
		setModified(true);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		setModified(true);
	}

	public long getDirtyBytes()
	{
		return dirtyBytes;
	}

	public void setDirtyBytes(long dirtyBytes)
	{
		this.dirtyBytes = dirtyBytes;
		setModified(true);
	}

	public UUID getScheduledTaskID()
	{
		return scheduledTaskID;
	}

	public void setScheduledTaskID(UUID scheduledTaskID)
	{
		this.scheduledTaskID = scheduledTaskID;
		hasScheduledTask = (scheduledTaskID != null);
		scheduledTask = null;
		setModified(true);
	}

	public ScheduledTask getScheduledTask() throws OMException
	{
		if (scheduledTask == null && hasScheduledTask && scheduledTaskID != null)
		{
			try
			{
				scheduledTask = PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID);
			}
			catch (OMNotFoundException e)
			{
				throw new OMException("scheduled task " + scheduledTaskID + " of incremental " + incrementalID + " not found", e);
			}
		}
		return scheduledTask;
	}

	public void setScheduledTask(ScheduledTask scheduledTask)
	{
		this.scheduledTask = scheduledTask;
		if (scheduledTask != null)
		{
			scheduledTaskID = scheduledTask.getScheduledTaskID();
			hasScheduledTask = true;
		}
		else
		{
			scheduledTaskID = null;
			hasScheduledTask = false;
		}
		setModified(true);
	}

	public boolean isIncrementalFinished()
	{
		return Util.getBits(flags, INCREMENTAL_FINISHED);
	}

	public void setIncrementalFinished(boolean finished)
	{
		flags = Util.setBits(flags, finished, INCREMENTAL_FINISHED);
		setModified(true);
	}

	public boolean isPartiallyDeleted()
	{
		return Util.getBits(flags, PARTIALLY_DELETED);
	}

	public boolean isLocked()
	{
		return Util.getBits(flags, LOCKED);
	}

	public boolean isFileListCreated()
	{
		return Util.getBits(flags, FILE_LIST_CREATED);
	}

	public void setFileListCreated(boolean created)
	{
		flags = Util.setBits(flags, created, FILE_LIST_CREATED);
		setModified(true);
	}
}
