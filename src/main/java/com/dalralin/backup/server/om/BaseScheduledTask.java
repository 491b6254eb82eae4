/*
 * Persistable schedule entry that binds a named task and a recurrence to a host, with its options
 * kept as bits in one flags word. Setting the task or recurrence also derives stored fields: the
 * task's name becomes taskType, its system and deletable settings become flag bits, and the
 * recurrence frequency becomes recurrenceType. When no task is held, getTask fetches it by this
 * entry's ID through the scheduled-task peer client and stores it through setTask.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.uuid.UUIDGenerator;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

public class BaseScheduledTask extends BaseObject
{

	protected BaseScheduledTask(UUID scheduledTaskID)
	{
		// The peer is created first. A null ID is then replaced by a generated UUID, and all flag
		// bits are cleared.
		this.init();

		// Allow for a null ID
		if (scheduledTaskID == null)
		{
			// generate a new ID
			UUIDGenerator generator = new UUIDGenerator();
			scheduledTaskID = generator.generateUUID();
		}
		this.scheduledTaskID = scheduledTaskID;

		this.flags = 0x00000000;
	}

	/** Constructor to load the base object
	 * 
	 * @param scheduledTaskName
	 * @param host
	 * @param task
	 * @param recurrence
	 * @param isEnabled
	 */
	public BaseScheduledTask(	String scheduledTaskName,
								Host host,
								Task task,
								Recurrence recurrence,
								boolean isEnabled)
	{
		// Delegates with a zero flags word, during which setTask sets the SYSTEM_TASK and
		// DELETABLE_TASK bits from the task. ENABLED is then applied on top of those bits.
		this(scheduledTaskName, host, task, recurrence, 0);

		this.setEnabled(isEnabled);
	}

	/** Constructor to load the base object
	 * 
	 * @param scheduledTaskName
	 * @param host
	 * @param task
	 * @param recurrence
	 * @param flags
	 */
	public BaseScheduledTask(	String scheduledTaskName,
								Host host,
								Task task,
								Recurrence recurrence,
								int flags)
	{
		this(null);// allocate a new UUID

		this.scheduledTaskName = scheduledTaskName;
		this.host = host;
		// flags must be assigned before setTask, because setTask writes the SYSTEM_TASK and
		// DELETABLE_TASK bits into this word. Assigning flags afterwards would overwrite the bits
		// taken from the task.
		this.flags = flags;

		this.setTask(task);// we need to do it this way as we need to set extra stuff
		this.setRecurrence(recurrence);// we need to do it this way as we need to set extra stuff
	}

	protected Peer getPeer()
	{
		return peer;
	}

	/** Internal initialization method */
	private void init()
	{
		this.peer = new ScheduledTaskPeer();
	}

	public String toString()
	{
		// Host and task are appended only when present, but recurrence is always dereferenced. A
		// null recurrence therefore makes this throw NullPointerException.
		StringBuffer s = new StringBuffer(this.scheduledTaskID.toString());

		if (host != null)
		{
			s.append("");
			s.append(this.host.toString());
		}
		if (task != null)
		{
			s.append("");
			s.append(this.task.toString());
		}
		s.append("");
		s.append(this.recurrence.toString());
		s.append("");
		s.append(Boolean.toString(isEnabled()));

		return s.toString();
	}

	public Host getHost()
	{
		return host;
	}

	public void setHost(Host host)
	{
		this.host = host;
		setModified(true);
	}

	public boolean isEnabled()
	{
		return Util.getBits(this.flags, ENABLED);
	}

	public void setEnabled(boolean isEnabled)
	{
		this.flags = Util.setBits(this.flags, isEnabled, ENABLED);
		setModified(true);
	}

	public boolean isSystemTask()
	{
		return Util.getBits(this.flags, SYSTEM_TASK);
	}

	public void setIsSystemTask(boolean isSystemTask)
	{
		this.flags = Util.setBits(this.flags, isSystemTask, SYSTEM_TASK);
		setModified(true);
	}

	public boolean isDeletableTask()
	{
		return Util.getBits(this.flags, DELETABLE_TASK);
	}

	public void setIsDeletableTask(boolean isDeleteableTask)
	{
		this.flags = Util.setBits(this.flags, isDeleteableTask, DELETABLE_TASK);
		setModified(true);
	}

	public Task getTask() throws OMException
	{
		// Lazy load: a call with no task held asks the peer client for the task linked to this ID.
		// Storing it through setTask also rewrites taskType and the two task bits, and marks the
		// object modified. A not-found result is rethrown as OMException carrying errorMessage and
		// the original cause.
		if (task == null)
		{
			try
			{
				setTask(PeerClientFactory.getPeerClientFactory()
						.getScheduledTaskPeerClient()
						.doGetTaskForScheduledTask(getScheduledTaskID()));
			}
			catch (OMNotFoundException e)
			{
				throw new OMException(errorMessage, e);
			}
		}

		return task;
	}

	public void setTask(Task task)
	{
		this.task = task;
		// A null task clears taskType but leaves the SYSTEM_TASK and DELETABLE_TASK bits at their
		// previous values.
		if (task != null)
		{
			setTaskType(task.getTaskName());
			setIsSystemTask(task.isSystemTask());
			setIsDeletableTask(task.isDeletableTask());
		} else
		{
			setTaskType(null);
		}
		setModified(true);
	}

	public UUID getScheduledTaskID()
	{
		return scheduledTaskID;
	}

	protected void setScheduledTaskID(UUID scheduledTaskID)
	{
		this.scheduledTaskID = scheduledTaskID;
	}

	public Recurrence getRecurrence()
	{
		return recurrence;
	}

	public void setRecurrence(Recurrence recurrence)
	{
		this.recurrence = recurrence;
		// recurrenceType mirrors recurrence.getFrequency(). When there is no recurrence, the value
		// 7 is stored instead.
		if (recurrence != null)
		{
			setRecurrenceType(recurrence.getFrequency());
		} else
		{
			setRecurrenceType(7);
		}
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

	public String getScheduledTaskName()
	{
		return scheduledTaskName;
	}

	public void setScheduledTaskName(String scheduledTaskName)
	{
		// Unlike most setters here, this one does not mark the object modified; setScheduledTaskID
		// behaves the same way.
		this.scheduledTaskName = scheduledTaskName;
	}

	public String getCreatedBy()
	{
		return createdBy;
	}

	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
		setModified(true);
	}

	public String getLastEditedBy()
	{
		return lastEditedBy;
	}

	public void setLastEditedBy(String lastEditedBy)
	{
		this.lastEditedBy = lastEditedBy;
		setModified(true);
	}

	public int getRecurrenceType()
	{
		return recurrenceType;
	}

	protected void setRecurrenceType(int recurrenceType)
	{
		// Protected and called from setRecurrence, which keeps recurrenceType in step with the
		// recurrence. Outside code sees only the getter.
		this.recurrenceType = recurrenceType;
		setModified(true);
	}

	public String getTaskType()
	{
		return taskType;
	}

	protected void setTaskType(String taskType)
	{
		this.taskType = taskType;
		setModified(true);
	}

	protected UUID scheduledTaskID;
	protected Host host;

	protected Task task;
	protected Recurrence recurrence;
	protected int flags;
	/** The ScheduledTask descriptive name */
	protected String scheduledTaskName;
	/** Indicates who created the task */
	protected String createdBy;
	/** Indicates the last user to edit the task */
	protected String lastEditedBy;
	protected String taskType;
	protected int recurrenceType;

	/**
	 * ENABLED, SYSTEM_TASK and DELETABLE_TASK are distinct powers of two (0x1, 0x2, 0x4). A flags
	 * word of 0x5 therefore has ENABLED and DELETABLE_TASK on and SYSTEM_TASK off.
	 */
	public static final int ENABLED = 0x00000001;
	/** Indicates that this is a system Task */
	public static final int SYSTEM_TASK = 0x00000002;

	public static final int DELETABLE_TASK = 0x00000004;

	public ScheduledTaskPeer peer;

	private static final long serialVersionUID = 1L;
	private static final String errorMessage;
	static
	{
		// Each character of the literal is XOR-ed with a key picked by its position modulo 5 (54,
		// 94, 35, 65, 93), then the result is interned. It is used only when getTask wraps a
		// not-found error.
		char[] array = "".toCharArray();
		for (int i = 0; i < array.length; i++)
		{
			switch (i % 5)
			{
				case 0:
					array[i] ^= (char) 54;
					break;
				case 1:
					array[i] ^= (char) 94;
					break;
				case 2:
					array[i] ^= (char) 35;
					break;
				case 3:
					array[i] ^= (char) 65;
					break;
				case 4:
					array[i] ^= (char) 93;
					break;
			}
		}
		errorMessage = new String(array).intern();
	}
}
