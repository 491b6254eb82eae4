/*
 * Records one run of a task: the task, host, scheduled task and cluster node it belongs to, plus
 * its run state, status message, progress, start and end times and the user who ran it. Related
 * objects are kept both as references and as IDs. The getters for host, scheduled task, cluster
 * node, task and log messages fetch through PeerClientFactory on first use and cache the result.
 * The ID setters drop the cached reference so the next getter reloads it, and save stores the run
 * and adopts the task run ID the peer client returns.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseTaskRun extends BaseObject {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(BaseTaskRun.class.getName());
	
	// Special values for progress
	public final static int NO_PROGRESS_REPORTED = -1;
	/**
	 * A new run starts at NO_PROGRESS_REPORTED.
	 */
	public final static int PROGRESS_UNKNOWN = -99;
	public final static int PROGRESS_FINISHED = 100;
	
	// Valid runState values
	public final static int STATE_STARTED     = 0;
	public final static int STATE_FINISHED    = 1;
	public final static int STATE_QUEUED      = 2;
	public final static int STATE_ERROR       = -1;
	public final static int STATE_CANCELLED   = 4;
	public final static int STATE_INTERRUPTED = 8;
	public final static int STATE_WARN        = 16;
	
	public TaskRunPeer peer;
	
	// Database / instance info
	protected long     taskRunID;
	protected Host     host;
	protected ScheduledTask scheduledTask;
	
	// Other caller's perspective of us at a point in time
    protected String taskName;
    protected String taskDescription;
	    
	// OUR info
	protected int runState;
	protected String statusMessage;
	protected int progress;
	
	protected Date timeStarted;
	protected Date timeEnded;
	
	/**
	 * Filled on demand by getLogMsgs; init leaves it null.
	 */
	protected Records logMsgs;
	
	// Extra stuff used by the peers
	protected UUID hostID;
	/**
	 * Each setter that changes an ID or a reference keeps the matching has flag in step with it.
	 */
	protected UUID scheduledTaskID;
	protected boolean hasScheduledTask;
	protected boolean hasHost;
	
	protected UUID clusterNodeID;
	protected ClusterNode clusterNode;
	protected boolean hasClusterNode;
	
	protected Task task;
	
	protected String runBy; // user name of creator
	
	/**
	 * Failure texts by index: 0 for the host lookup, 1 for the task lookup, 2 for the scheduled
	 * task lookup, 3 for the assertion in save and 4 for the cluster node lookup.
	 */
	private static final String[] errorMessages = {
		decode(""), decode(""), decode(""), decode(""), decode("")
	};
	
	/**
	 * Used by peers to construct an existing task run
	 * @param taskRunID
	 */
	protected BaseTaskRun(final long taskRunID) {
		// Only the ID is set; related objects and times stay null until they are assigned or
		// fetched.
		init();
		
		this.taskRunID = taskRunID;
	}
		
    /**
     * New task run object
     * @param host
     * @param task
     * @param taskDescription
     * @param runState
     * @param statusMessage
     * @param scheduledTask
     */
	public BaseTaskRun(Host host, Task task, String taskDescription,
				   int runState, String statusMessage,
				   ScheduledTask scheduledTask) {
    	init();
		// -1 marks a run not yet saved; save replaces it with the ID the peer client returns.
		taskRunID = -1;
    	
    	this.host = host;
    	this.task = task;
    	// task must be non-null because its name is read here.
    	this.taskName = this.task.getTaskName();
    	this.taskDescription = taskDescription;
    	this.runState = runState;
    	this.statusMessage = statusMessage;
    	// Progress starts as not reported and the start time is the moment of construction;
    	// timeEnded stays null until setTimeEnded.
    	this.progress = BaseTaskRun.NO_PROGRESS_REPORTED;
    	this.timeStarted = new Date();
    	this.timeEnded = null;
    	this.scheduledTask = scheduledTask;
    	
    	if (this.host != null) {
    		hostID = this.host.getHostID();
    		hasHost = true;
    		
    	} else {
    		hostID = null;
    		hasHost = false;
    	}
    	
    	// scheduledTaskID is read only when a scheduled task is given; otherwise it keeps its
    	// default null.
    	if (this.scheduledTask != null) {
    		hasScheduledTask = true;
    		scheduledTaskID = this.scheduledTask.getScheduledTaskID();
    	} else {
    		hasScheduledTask = false;
    	}
	}
	
	public BaseTaskRun(Host host, Task task, String taskDescription,
			   int runState, String statusMessage) {
	
		this(host, task, taskDescription, runState, statusMessage, null);
	}

	public BaseTaskRun(Task task, String taskDescription,
			int runState, String statusMessage) {

		// Builds a run with no host, so hostID is null and hasHost is false.
		this(null, task, taskDescription, runState, statusMessage, null);
	}

	protected Peer getPeer() {
		return peer;
	}
	
	private void init() {
		peer = new TaskRunPeer();
		
		logMsgs = null; // this will get filled in if needed
	}
	
	public String toString() {
		StringBuffer b = new StringBuffer(Long.toString(taskRunID));
		
		b.append("");
		if (host != null) {
			b.append(host.toString());
		}
		b.append("");
		if (scheduledTask != null) {
			b.append(scheduledTask.toString());
		}
		b.append("");
		b.append(taskName);
		b.append("");
		b.append(taskDescription);
		b.append("");
		b.append(Integer.toString(runState));
		b.append("");
		b.append(statusMessage);
		b.append("");
		b.append(Integer.toString(progress));
		b.append("");
		b.append(timeStarted.toString());
		if (timeEnded != null) {
			b.append("");
			b.append(timeEnded.toString());
		}
		
		return b.toString();
	}
	
	public Host getHost() throws OMException {
		// Fetches by hostID only when no host is cached, including deleted hosts; with neither a
		// host nor an ID it returns null, and going through setHost marks the run modified.
		if (host == null) {

			if(hostID != null) {
				try {
					setHost(PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID));
				} catch (OMNotFoundException e) {
					// A missing host becomes an OMException that carries the original cause.
					throw new OMException(errorMessages[0],e);
				}
			}
		}
		
		return host;
	}
	
	public void setHost(final Host host) {
		this.host = host;
		if (host != null) {
			hostID = host.getHostID();
			hasHost = true;
		} else {
			hostID = null;
			hasHost = false;
		}
    	setModified(true);
	}
	
	/**
	 * Drops any cached host so that getHost fetches by ID; unlike setHost, it does not mark the
	 * run modified.
	 */
	public void setHostID(final UUID hostID) {
		if (hostID != null) {
			this.hostID = hostID;
			hasHost = true;
			
		} else {
			hasHost = false;
		}
		host = null;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
    	setModified(true);
	}

	public int getRunState() {
		return runState;
	}

	public void setRunState(int runState) {
		this.runState = runState;
    	setModified(true);
	}

	public ScheduledTask getScheduledTask() throws OMException {
		if (scheduledTask == null) {
			// A fetch needs both hasScheduledTask and an ID; without them the method returns null.
			if ((hasScheduledTask) && (scheduledTaskID != null)) {
				try {
					setScheduledTask(PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doGetByPK(scheduledTaskID));
				} catch (OMNotFoundException e) {
					throw new OMException(errorMessages[2],e);
				}
			}
		}
		
		return scheduledTask;
	}

	public void setScheduledTask(ScheduledTask scheduledTask) {
		this.scheduledTask = scheduledTask;
		if (scheduledTask != null) {
			scheduledTaskID = scheduledTask.getScheduledTaskID();
			hasScheduledTask = true;
		} else {
			scheduledTaskID = null;
			hasScheduledTask = false;
		}
		setModified(true);
	}
	
	/**
	 * Neither this setter nor the setters for task name, description and run ID marks the run
	 * modified.
	 */
	protected void setTask(Task task) {
		this.task = task;
	}
	
	public Task getTask() throws OMException {
		if (task == null) {
			try {
				// Hands this run to the task run peer client, and the result is cached without
				// marking the run modified.
				task = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskForTaskRun(this);
			} catch (OMNotFoundException e){
				throw new OMException(errorMessages[1],e);
			}
		}
		
		return task;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
    	setModified(true);
	}

	public String getTaskDescription() {
		return taskDescription;
	}
	
	protected void setTaskDescription(String taskDescription) {
		this.taskDescription = taskDescription;
	}

	public String getTaskName() {
		return taskName;
	}
	
	protected void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public long getTaskRunID() {
		return taskRunID;
	}
	
	protected void setTaskRunID(long taskRunID) {
		this.taskRunID = taskRunID;
	}

	public Date getTimeEnded() {
		return timeEnded;
	}

	public void setTimeEnded(Date timeEnded) {
		this.timeEnded = timeEnded;
    	setModified(true);
	}

	public Date getTimeStarted() {
		return timeStarted;
	}
	
	protected void setTimeStarted(Date timeStarted) {
		this.timeStarted = timeStarted;
    	setModified(true);
	}

	public Records getLogMsgs() throws OMException {
		if (logMsgs == null) {
			// The result is reused on later calls; a null result leads to another fetch on the
			// next call.
			logMsgs = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgs(taskRunID);
		}
		return logMsgs;
	}

	public UUID getHostID() {
		return hostID;
	}

	public String getRunBy() {
		return runBy;
	}

	public void setRunBy(String runBy) {
		this.runBy = runBy;
		setModified(true);
	}

	public synchronized void save() throws OMException {
		// Goes through the generic peer client and casts its result to BaseTaskRun.
		BaseTaskRun obj = (BaseTaskRun)PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
	
		// Take the PK from the object returned by the peer client.
		assert isNew() || taskRunID == obj.getTaskRunID() : taskRunID+errorMessages[3]+obj.getTaskRunID();
		// When assertions are enabled, a run that was already saved must come back with the same
		// ID; a new run, for example with ID -1, takes the returned ID here.
		setTaskRunID(obj.getTaskRunID());
		// The marks are cleared only after the save call returns without an exception.
		setNew(false);
		setModified(false);
	}

	public UUID getScheduledTaskID() {
		return scheduledTaskID;
	}
	
	public void setScheduledTaskID(UUID scheduledTaskID) {
		this.scheduledTaskID = scheduledTaskID;
		hasScheduledTask = (scheduledTaskID != null) ? true : false;
		// Clearing the cached reference makes getScheduledTask fetch by the new ID.
		scheduledTask = null;
		setModified(true);
	}
	
	public ClusterNode getClusterNode() throws OMException{
		if ((clusterNode == null) && (clusterNodeID != null)){
			try {
				setClusterNode(PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetByPK(clusterNodeID));
			} catch (OMNotFoundException e){
				// The message is prefixed with ServerType.WORKER_SERVER.
				throw new OMException(ServerType.WORKER_SERVER+errorMessages[4], e);
			}
		}
		
		return clusterNode;
	}
	
	public void setClusterNode(final ClusterNode cn) {
		if (cn != null) {
			// The node's server ID serves as clusterNodeID.
			clusterNodeID = cn.getServerID();
			hasClusterNode = true;
		} else {
			clusterNodeID = null;
			hasClusterNode = false;
		}
		clusterNode = cn;
    	setModified(true);
	}
	
	public void setClusterNodeID(UUID clusterNodeID) {
		this.clusterNodeID = clusterNodeID;
		hasClusterNode = (clusterNodeID != null) ? true : false;
		// Clearing the cached node makes getClusterNode fetch by the new ID.
		clusterNode = null;
		setModified(true);
	}

	public UUID getClusterNodeID() {
		return clusterNodeID;
	}
	
	// Stored strings are XOR-ed with a repeating five-value key
	private static String decode(String encoded) {
		// Changes a copy of the characters and interns the result.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 52;
				break;
			case 1:
				key = 78;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 92;
				break;
			default:
				key = 106;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
