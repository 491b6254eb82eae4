/*
 * Restores a backup set onto a host as a task that needs the task lock. executeTask rebuilds disk
 * layouts through a secondary PartRestoreTask, then restores the chosen partitions through a
 * RestoreWorker. Depending on flags, it then runs a fixed command through a ServerTaskWorker, runs
 * the host's mkswap command for each listed partition, and runs the host's reboot command. Every
 * remote step targets the run's host or an alternate one, chosen from toSameHost, the alternate
 * host ID and the alternate host name. The restoredMD flag written by the partition-table step
 * decides whether the fixed-command step runs, so the table step must come first.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.RestoreWorker;
import com.dalralin.backup.server.task.worker.ServerTaskWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RestoreTask extends Task
implements Serializable, TaskForSet
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreTask.class.getName());
	
	public static final String NAME = decode("");//$NON-NLS-1$
	public static final String DESCRIPTION = decode("");//$NON-NLS-1$
	public static final int TYPE = 2;
	/**
	 * Permission codes returned unchanged by getRequiredPermissions.
	 */
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	protected long setID;
	protected Vector restoreDisks;
	protected Vector restorePartitions;
	
	private boolean toSameHost;
	private boolean toIPHostName = false;
	/**
	 * The alternate host UUID is kept as its two long halves; getAltHostID rebuilds it unless
	 * toIPHostName is set.
	 */
	private long altHostIDMost;
	private long altHostIDLeast;
	private String altHostName;
	private boolean checkFS;
	private boolean resizeFS;
	private boolean rebootHost;
	private boolean makeSwaps;
	/**
	 * Written only by restorePartitionTables, from the secondary task's restoreMD result.
	 */
	private boolean restoredMD = false;
	
	/**
	 * Transient, so a deserialized task has a null passphrase until setPassphrase is called again.
	 */
	private transient String passphrase;

	
	
	/**
	 * makeSwaps, rebootHost and toIPHostName stay false, so getAltHostID returns a UUID built from
	 * the default long fields until setAltHostID is called.
	 */
	public RestoreTask(long setID, Vector restoreDisks, Vector restorePartitions)
	{
		this.setID = setID;
		this.restoreDisks = restoreDisks;
		this.restorePartitions = restorePartitions;
		
		this.toSameHost = true;
		this.checkFS = false;
		this.resizeFS = false;
	}
	
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(NAME);
		
		return buff.toString();
	}
	
	
	public String getTaskName()
	{
		return NAME;
	}
	
	
	public String getTaskDescription()
	{
		return DESCRIPTION;
	}


	public int getTaskType()
	{
		return TYPE;
	}

	
	public boolean needsTaskLock()
	{
		return true;
	}
	
	
	public String getClassName()
	{
		return RestoreTask.class.getName();
	}
	
	
	
	public Vector getRestorePartitions()
	{
		return this.restorePartitions;
	}

	
	public void setRestorePartitions(Vector restorePartitions)
	{
		this.restorePartitions = restorePartitions;
	}
	
	
	
	/**
	 * There is nothing to undo, so the current run is returned unchanged.
	 */
	protected TaskRun cleanupTask()
	throws ServerException, InterruptedException
	{
		// Does nothing
		return this.run;
	}
	
	
	
	protected TaskRun executeTask()
	throws ServerException, InterruptedException
	{
		this.updateProgress(0);
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[10]));
		
		// Any Exception from the table step, InterruptedException included, is reported through
		// fatalError and ends the task at once, so none of the later steps run.
		if(this.restoreDisks != null && this.restoreDisks.isEmpty() == false)
		{
			try
			{
				this.restorePartitionTables();
			}
			catch(Exception e)
			{
				this.fatalError(e);
				
				return this.run;
			}
		}
		else {
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[8]));
		}
		
		// A ServerException here is reported but does not return, so the MD, swap and reboot steps
		// still run; an InterruptedException propagates out of executeTask.
		if(this.restorePartitions != null && this.restorePartitions.isEmpty() == false)
		{
			try {
				
				this.restorePartitions();
			}
			catch(ServerException e) {
				
				this.fatalError(e);
			}
		}
		else {
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[9]));
		}
		
		// False whenever no disks were given, because only restorePartitionTables sets it.
		if(this.restoredMD) {
			
			try {
				
				this.waitForMD();
			}
			catch(ServerException e) {
				
				this.fatalError(e);
			}
		}
		
		
		// A ServerException from makeSwaps or rebootHost is not caught here and leaves executeTask
		// before the final state update.
		if(this.makeSwaps) {
			
			this.makeSwaps();
		}
		
		
		if(this.rebootHost) {
			
			this.rebootHost();
		}
		
		// The run is marked finished OK only when its state is not -1; a run already in that state
		// keeps it.
		if(this.run.getRunState() != -1) {
			
			this.setStateFinishedOK();
		}
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[11]));
		
		return this.run;
	}
	
	
	
	/**
	 * Delegates to a PartRestoreTask built from the set ID and disk list and given the same target
	 * settings, running it through runSecondaryTask on the run's host. An error flagged on that
	 * task's run becomes a ServerException, which executeTask treats as fatal.
	 */
	protected void restorePartitionTables()
	throws ServerException, InterruptedException
	{
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[14]));
		
		PartRestoreTask preRestTask = new PartRestoreTask(this.setID, this.restoreDisks);
		preRestTask.setToSameHost(this.toSameHost, this.getAltHostID(), this.altHostName);
		this.runSecondaryTask(this.run.getHost(), preRestTask);
		
		if(preRestTask.getTaskRun().isError()) {
			
			throw new ServerException(preRestTask.getName() + restoreTaskStrings[13]);
		}
		
		this.restoredMD = preRestTask.restoreMD();
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[12]));
	}
	
	
	
	protected void restorePartitions()
	throws ServerException, InterruptedException
	{
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[4]));
		
		// The worker gets the run, set ID, partition list and passphrase, so setPassphrase must be
		// called before execution when one is needed.
		RestoreWorker worker = new RestoreWorker(this.getSignal(), this.run, this.setID, this.restorePartitions, this.passphrase);
		worker.setPeerHost(this.toSameHost, this.getAltHostID(), this.altHostName);
		worker.setCompressionEnabled(this.checkFS);
		worker.setVerifyEnabled(this.resizeFS);
		worker.doWork();
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[3]));
	}
	
	
	
	/**
	 * Runs the command held at index 5 of the message table on the target host through a
	 * ServerTaskWorker.
	 */
	protected void waitForMD() throws ServerException {
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[7]));
		
		ServerTaskWorker worker = new ServerTaskWorker(this.getSignal(), this.run, restoreTaskStrings[5], 0, null);
		worker.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
		worker.doWork();
		
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[6]));
	}



	/**
	 * Runs only when the host reports it can make swaps; otherwise it logs a warning with the host
	 * type label appended.
	 */
	protected void makeSwaps() throws ServerException {
		
		if(this.run.getHost().isMakeSwapable()) {
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[1]));
			
			try {
				
				// Asks for the host's enabled partitions of type 5 over the full range 0 to
				// Integer.MAX_VALUE, and builds each command as the host's mkswap command, a
				// space, and the partition's device path.
				Iterable<Partition> swaps = (Iterable<Partition>) PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabledType(this.run.getHost(), 5, 0, Integer.MAX_VALUE);
				
				for(Partition p : swaps) {
					
					ServerTaskWorker worker = new ServerTaskWorker(this.getSignal(), this.run, this.run.getHost().getMkswapCmd() + " " + p.getDevicePath(), 0, null); //$NON-NLS-1$
					worker.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
					worker.doWork();
				}
			}
			catch(OMNotFoundException e) {
				
				logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[0]));
			}
		}
		else {
			
			logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[2] + this.run.getHost().getHostTypeLabel()));
		}
	}
	
	
	
	/**
	 * The reboot command is sent only when the host reports it is rebootable; otherwise a warning
	 * with the host type label is logged.
	 */
	protected void rebootHost() throws ServerException {
		
		if(this.run.getHost().isRebootable()) {
			
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[15]));
			
			ServerTaskWorker worker = new ServerTaskWorker(this.getSignal(), this.run, this.run.getHost().getRebootCmd(), 0, null);
			worker.setTarget(this.toSameHost, this.getAltHostID(), this.altHostName);
			worker.doWork();
		}
		else {
			
			logger.warn(new TaskLog4JMsg(this.run.getTaskRunID(), restoreTaskStrings[16] + this.run.getHost().getHostTypeLabel()));
		}
	}



	

	public Object clone()
	throws CloneNotSupportedException
	{
		return super.clone();
	}


	public long getSetID()
	{
		return this.setID;
	}
	
	

	public int[] getRequiredPermissions()
	{
		return REQUIRED_PERMISSIONS;
	}


	public boolean supportsRecurrenceWhenEncrypted()
	{
		return false;
	}


	public void setPassphrase(String passphrase)
	{
		this.passphrase = passphrase;
	}


	public Vector getRestoreDisks()
	{
		return this.restoreDisks;
	}


	public void setRestoreDisks(Vector restoreDisks)
	{
		this.restoreDisks = restoreDisks;
	}


	/**
	 * Returns null only after setAltHostID(null); otherwise it returns a new UUID rebuilt from the
	 * stored halves.
	 */
	public UUID getAltHostID()
	{
		if(this.toIPHostName) {
			
			return null;
		}
		else {
			
			return new UUID(this.altHostIDMost, this.altHostIDLeast);
		}
	}


	/**
	 * A null ID only sets toIPHostName and keeps the old halves, which stay hidden until a
	 * non-null ID is set again.
	 */
	public void setAltHostID(UUID altHostID)
	{
		if(altHostID != null) {
			
			this.altHostIDMost = altHostID.getMostSignificantBits();
			this.altHostIDLeast = altHostID.getLeastSignificantBits();
			this.toIPHostName = false;
		}
		else {
			
			this.toIPHostName = true;
		}
	}
	

	public String getAltHostName()
	{
		return altHostName;
	}


	public void setAltHostName(String altIP)
	{
		this.altHostName = altIP;
	}


	public boolean isToSameHost()
	{
		return this.toSameHost;
	}


	public void setToSameHost(boolean toSameHost)
	{
		this.toSameHost = toSameHost;
	}
	
	
	/**
	 * Sets the flag, then the ID, then the name, so a null ID here also switches getAltHostID to
	 * returning null.
	 */
	public void setToSameHost(boolean toSameHost, UUID altHostID, String altHostName) {
		
		this.setToSameHost(toSameHost);
		this.setAltHostID(altHostID);
		this.setAltHostName(altHostName);
	}


	public boolean isCheckFS()
	{
		return checkFS;
	}


	public void setCheckFS(boolean checkFS)
	{
		this.checkFS = checkFS;
	}


	public boolean isResizeFS()
	{
		return resizeFS;
	}


	public void setResizeFS(boolean resizeFS)
	{
		this.resizeFS = resizeFS;
	}


	public String getPassphrase()
	{
		return this.passphrase;
	}


	public boolean isMakeSwaps() {
		return makeSwaps;
	}


	public void setMakeSwaps(boolean makeSwaps) {
		this.makeSwaps = makeSwaps;
	}


	public boolean isRebootHost() {
		return rebootHost;
	}


	public void setRebootHost(boolean rebootHost) {
		this.rebootHost = rebootHost;
	}


	// strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded)
	{
		// Each character is XORed with a key chosen by its index mod 5, so index 7 uses case 2 and
		// key 79; applying the same pattern again restores the input.
		char[] chars = encoded.toCharArray();
		
		for(int i = 0; i < chars.length; i++) {
			
			int key;
			
			switch(i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 79;
					break;
				case 3:
					key = 7;
					break;
				default:
					key = 72;
					break;
			}
			
			chars[i] = (char)(chars[i] ^ key);
		}
		
		return new String(chars).intern();
	}

	/**
	 * Entries are picked by position in the log calls above, so reordering them changes which
	 * message each step logs.
	 */
	private static final String[] restoreTaskStrings = new String[] {
		/* 0 */ decode(""),
		/* 1 */ decode(""),
		/* 2 */ decode(""),
		/* 3 */ decode(""),
		/* 4 */ decode(""),
		/* 5 */ decode(""),
		/* 6 */ decode(""),
		/* 7 */ decode(""),
		/* 8 */ decode(""),
		/* 9 */ decode(""),
		/* 10 */decode(""),
		/* 11 */decode(""),
		/* 12 */decode(""),
		/* 13 */decode(""),
		/* 14 */decode(""),
		/* 15 */decode(""),
		/* 16 */decode("")
	};	
}
