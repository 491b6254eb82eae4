/*
 * Runs a host backup as a task and cleans up after it. executeTask checks that the host and its
 * active set are ready and starts a new incremental group. It then backs up disks through a
 * secondary PartBackupTask and partitions through a worker chosen by a system property. If the run
 * state is not -1 afterwards, it can enforce a maximum incremental count, shrink the set and
 * verify it, each as a secondary task, and then sets the final state from bit 0x10. cleanupTask
 * runs a disk worker and then a partition worker. Device lists come from the host's enabled
 * devices when backupAllActiveDevices is set, and allHaveSeed caches a per-partition check that
 * getTaskType turns into type 1 or 4.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.backup.server.task.worker.FileListTask;
import com.dalralin.backup.server.task.worker.backup.AlternatePartitionWorker;
import com.dalralin.backup.server.task.worker.cleanup.DiskBackupWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BackupTask extends Task implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(BackupTask.class.getName());
	
	// Messages and keys, stored XOR-encoded and decoded at class load
	private static final String[] STRINGS = new String[40];
	
	static {
		// Each entry is decoded into the STRINGS slot with the same index, and the rest of the
		// class reads its messages and map keys by those fixed positions.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", ""
		};
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}
	
	/**
	 * Each character is XORed with a key picked by its position modulo 5, so the key pattern
	 * repeats every five characters; for example the character at index 7 uses the case for 7 % 5
	 * = 2, key 105. XOR undoes itself, so the same routine also encodes, and intern returns the
	 * canonical String instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 34;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 50;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * When true, executeTask builds file lists, but only after the partition worker finishes
	 * without an exception.
	 */
	protected boolean generateFileList;
	/**
	 * Holds String paths. The constructor, the setters and the loaders all replace null with an
	 * empty Vector, so iteration never meets a null list.
	 */
	protected Vector partitionDevicePaths;
	protected Vector diskDevicePaths;
	
	protected boolean backupAllActiveDevices;
	/**
	 * Values of zero or below become -1 in init. The value goes to EnforceMaxIncrementalsTask
	 * unless isUnlimitedIncrementals reports it as unlimited.
	 */
	protected int maxIncrementals;;
	protected boolean runVerify = false;
	/**
	 * Stored inverted: the default false means isRunDefrag returns true, so a shrink runs unless
	 * it is turned off.
	 */
	protected boolean skipDefrag = false;
	
	
	/**
	 * Cache flag for allHaveSeed. init clears it so a reused task checks the seeds again.
	 */
	protected boolean hasCheckedAllHaveSeed = false;;
	protected boolean allHaveSeed = false;;
	
	public static final int[] REQUIRED_PERMISSIONS = new int[]{4, 8};
	@Override
	public void init(){
		super.init();
		hasCheckedAllHaveSeed = false;
		allHaveSeed = false;
		if(maxIncrementals <= 0){
			maxIncrementals = -1;
		}
	}
	/**
	 * A null argument becomes an empty Vector. A non-null Vector is stored as given, so the caller
	 * and the task share it.
	 */
	public BackupTask(Vector diskDevicePaths,Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
		if(this.partitionDevicePaths  == null){
			this.partitionDevicePaths = new Vector();
		}
		this.diskDevicePaths = diskDevicePaths;
		if(this.diskDevicePaths  == null){
			this.diskDevicePaths = new Vector();
		}
		generateFileList = false;
		runVerify = false;
		backupAllActiveDevices = false;
	
		maxIncrementals = -1;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}
	
	public static final String NAME = decode("");
	
	public static final String DESCRIPTION = decode("");
	
	
	@Override
	public String getTaskName() {
		return NAME;
	}
	
	
	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}
	@Override
	public void setProgressFinished() {
		super.setProgressFinished();
		
		// update the host record with the last run backup time and last run backup state
		try {
			PeerClientFactory.getPeerClientFactory().getHostPeerClient().doUpdateLastBackupTaskFields( 
					run.getHostID(), 
					run.getTimeEnded(),
					run.getRunState(),
					run.getTaskRunID()
					);
		} catch (Throwable e) {
			logger.error(STRINGS[35], e);
		} 
	}
	@Override
	public int getTaskType(){
		int type = -1;
		
		try {
			if( allHaveSeed() ){
				type = 1;
			}else{
				type = 4;
			}
			
		} catch (ServerException e) {
			String ptMsg = e.getMessage();
			if(ptMsg == null)ptMsg = "";
			logger.fatal(new TaskLog4JMsg(taskRunID, STRINGS[34] + ptMsg), e);
			logger.fatal(e);
			type = -1;
		}
		
		
		
		// The computed type is written only when debug logging is enabled, even though it is
		// logged at warn level.
		if(logger.isDebugEnabled()){
			logger.warn(new TaskLog4JMsg(taskRunID, STRINGS[33] + type));
		}
		return type;
	}
	
	
	
	
	
	/**
	 * Starts from true and flips to false when any partition has no last finished base device in
	 * the host's active set. Paths with no partition record for the host are logged and skipped,
	 * and an empty list yields true. The result is cached until init. A null run throws before the
	 * cache flag is set, so the next call tries again.
	 */
	protected boolean allHaveSeed() throws ServerException{
		if(!hasCheckedAllHaveSeed){
			allHaveSeed = true;
			
			if(run == null){
				throw new ServerException(STRINGS[39]);
			}
			String seedActiveSetID = null;
	
			Host host = run.getHost();
			
			// Loading first means that with backupAllActiveDevices the check covers the host's
			// enabled partitions rather than the configured list.
			loadPartitionDevicePaths();
			
			Iterator it = partitionDevicePaths.iterator();
			
			while(it.hasNext()){
				Partition partition = null;
				String path = (String) it.next();
				try {
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, host);
					try {
						PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(host.getActiveSet(), partition);
					}catch (OMNotFoundException e){
						allHaveSeed = false;
					}
					
				}catch (OMNotFoundException e){
					logger.warn(STRINGS[37] + path + STRINGS[38]);
				}
			
			}
			
			
			
			
			hasCheckedAllHaveSeed = true;
		}
		return allHaveSeed;
	}
	
	@SuppressWarnings("unchecked")
	protected void loadPartitionDevicePaths() throws ServerException{
		if(backupAllActiveDevices){
			try {
				
				partitionDevicePaths = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(STRINGS[36], e);
			}
		}
		
		if(partitionDevicePaths == null){
			partitionDevicePaths = new Vector();
		}
	}
	@SuppressWarnings("unchecked")
	protected void loadDiskDevicePaths() throws ServerException{
		if(backupAllActiveDevices){
			try {
				
				diskDevicePaths = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetPathsByHostEnabled(run.getHost(), 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new ServerException(STRINGS[27], e);
			}
		}
		
		
		if(diskDevicePaths == null){
			diskDevicePaths = new Vector();
		}
	}

	
	
	@Override
	public boolean needsTaskLock() {
		return true;
	}




	@Override
	public String getClassName() {
		return BackupTask.class.getName();
	}
	





	public Vector getPartitionDevicePaths() {
		return partitionDevicePaths;
	}
	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		if(partitionDevicePaths == null){
			partitionDevicePaths = new Vector(); 
		}
		this.partitionDevicePaths = partitionDevicePaths;
	}
	public boolean isBackupAllActiveDevices() {
		return backupAllActiveDevices;
	}
	/**
	 * Despite the parameter name, true makes the loaders replace both device lists with the host's
	 * enabled devices.
	 */
	public void setBackupAllActiveDevices(boolean backupSelectedDevices) {
		this.backupAllActiveDevices = backupSelectedDevices;
	}


	


	

	@Override
	protected TaskRun cleanupTask() throws DirtyException, ServerException, InterruptedException {
		TaskRun tr = null;
		if(logger.isDebugEnabled()){
			logger.debug(STRINGS[29]);
		}
		updateProgress(-99);
		this.signal.checkInterrupt();
		
		
		
		try{
			
			 loadDiskDevicePaths();
			 
			 DiskBackupWorker diskBackupWorker = new DiskBackupWorker(this.getSignal(),run,diskDevicePaths);
			 diskBackupWorker.doWork();

			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[28]));

		} catch(ServerException e){
			logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[31]+ e.getMessage()));
			if(logger.isDebugEnabled()){
				logger.debug(STRINGS[31], e);
			}
			setStateError();
			return run;
		}

		this.signal.checkInterrupt();
		
		try{
			
			loadPartitionDevicePaths();
			BaseTaskWorker baseTaskWorker;
			// When this system property is set, the alternate worker is used. The same property
			// also switches executeTask between its two partition backup workers.
			if (System.getProperties().getProperty(STRINGS[13]) != null) {
				baseTaskWorker = new AlternatePartitionWorker(this.getSignal(), run, partitionDevicePaths);
			} else {
				baseTaskWorker = new com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker(this.getSignal(), run,
						partitionDevicePaths);
			}
			baseTaskWorker.doWork();
			
			 
			 logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[32]));
		} catch(DirtyException e){
			 logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[30]+ e.getMessage()));
			 logger.error(STRINGS[30], e);
			 setStateError();
			 throw e;
		} catch(ServerException e){
			 logger.fatal(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[30]+ e.getMessage()));
			 logger.error(STRINGS[30], e);
			 setStateError();
		}
		return run;
		
	}
	

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		BaseTaskWorker partitionWorker= null;
		
		if(! this.run.getHost().isHostInitDone()) {
			 throw new ServerException(STRINGS[19]);
		}
		IncrementalGroup incrementalGroup = null;
		Set activeSet = null;
		try
		{
			activeSet = this.run.getHost().getActiveSet();
			
			try{
				 incrementalGroup = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().startNewIncrementalGroup(activeSet);
			} catch(OMException e) {
				throw new ServerException(STRINGS[14],e);
			}
			
			if(activeSet.isUsingEncryption() && ! activeSet.isEncryptInitDoneFinished()){
				throw new ServerException(STRINGS[21]);
			}
							
		} catch(OMException e){
			throw new ServerException(STRINGS[26],e);
		} catch(OMNotFoundException e)	{
			throw new ServerException(STRINGS[7],e);
		}

		PartBackupTask partBackup = null;
		BackupTask backupTask = null;
	
		
		
		
		updateProgress(0);

		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[8]));

		this.getSignal().checkInterrupt();
		
		loadDiskDevicePaths();
		loadPartitionDevicePaths();
	
		// Disks are backed up by a secondary task that shares this run's incremental group with
		// the partition worker.
		if(this.diskDevicePaths != null && ! this.diskDevicePaths.isEmpty())
		{
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[6]));
			partBackup = new PartBackupTask(diskDevicePaths,incrementalGroup);
			this.runSecondaryTask(this.run.getHost(),partBackup);
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[17]));
		}
		else
		{
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[20]));
		}

		if(partitionDevicePaths != null && ! partitionDevicePaths.isEmpty())
		{
						
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[12]));

			
			if (System.getProperties().getProperty(STRINGS[13]) != null) {
				partitionWorker = new com.dalralin.backup.server.task.worker.backup.PartitionBackupWorker(
						this.getSignal(), this.run, partitionDevicePaths,incrementalGroup);
			} else {
				partitionWorker = new com.dalralin.backup.server.task.worker.IncrementalPartitionWorker(this.getSignal(),
						this.run, partitionDevicePaths,incrementalGroup);
			}

			this.getSignal().checkInterrupt();
			
			
			
			// A DirtyException is recorded and rethrown, which ends executeTask before the
			// follow-up steps. A ServerException is only recorded, so execution continues, and
			// what follows depends on the resulting run state.
			try{
				partitionWorker.doWork();
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[11]));
				if (generateFileList) {
					createFileLists(activeSet);
				}
			} catch(DirtyException e){
				this.taskError(e);
				throw e;
			}catch(ServerException e){
				this.taskError(e);
				
			}
		}
		else
		{
			logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[18]));
		}


		this.getSignal().checkInterrupt();



		// A run state of -1 skips all follow-up tasks and leaves the final state unset.
		if (this.run.getRunState() != -1)
		{
			if(! isUnlimitedIncrementals()){
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[10]));
				// The limit applies to the host's active set and runs as a secondary task under
				// the same host.
				EnforceMaxIncrementalsTask emit = new EnforceMaxIncrementalsTask(this.run.getHost().getActiveSet(),maxIncrementals);
				this.runSecondaryTask(this.run.getHost(), emit);
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[15]));
			}else{
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[24]));
				
			}
		
			this.getSignal().checkInterrupt();
			
			// Shrinking runs by default, because skipDefrag starts false.
			if(isRunDefrag()) {	
					
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[25]));
				
				ShrinkTask shrinkTask = new ShrinkTask(this.run.getHost().getActiveSet());
				this.runSecondaryTask(this.run.getHost(), shrinkTask);
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[22]));

			}
			this.getSignal().checkInterrupt();
			if (runVerify) 
			{
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[16]));
			
				// Verification covers the same partition list, possibly reloaded, and only its
				// last incremental.
				VerifyDiskSafeTask verifyDiskSafeTask = new VerifyDiskSafeTask(this.run.getHost().getActiveSet().getSetID());
				verifyDiskSafeTask.setPartitionDevicePaths(partitionDevicePaths);
				verifyDiskSafeTask.setVerifyLastIncremental(true);
				
				this.runSecondaryTask(this.run.getHost(),verifyDiskSafeTask);
				
				logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[23]));
			}
			

			

			// Only bit 0x10 decides the outcome. For example, a state of 0x12 gives 0x12 & 0x10 =
			// 0x10, which is above zero, so the run ends in error, while 0x0F ends finished OK.
			if ((this.run.getRunState() & 0x10) > 0) {
				this.setStateError();
			}else{
				this.setStateFinishedOK();
			}
		}
	
		logger.info(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[9]));

		
		return this.run;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}

	/**
	 * Makes the file list of each partition's new recovery point.
	 */
	protected void createFileLists(Set activeSet) throws ServerException, InterruptedException {
		// A partition with no record or no finished incremental in the set is skipped silently. A
		// FileListTask runs to completion for each remaining path in turn, and a ServerException
		// from one stops the loop.
		for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
			String path = (String) it.next();
			try {
				Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, this.run.getHost());
				Incremental incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(activeSet, partition);
				new FileListTask(this.getSignal(), this.run, incremental.getIncrementalID(), activeSet.getSetID(), path, null).doWork();
			} catch (OMNotFoundException e) {
				// no recovery point of this partition
			}
		}
	}

	public boolean isGenerateFileList() {
		return generateFileList;
	}
	public void setGenerateFileList(boolean generateFileList) {
		this.generateFileList = generateFileList;
	}


	public boolean isRunVerify() {
		return runVerify;
	}


	public void setRunVerify(boolean runVerify) {
		this.runVerify = runVerify;
	}


	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
	public Vector getDiskDevicePaths() {
		return diskDevicePaths;
	}
	public void setDiskDevicePaths(Vector diskDevicePaths) {
		if(diskDevicePaths == null){
			diskDevicePaths = new Vector();
		}
		this.diskDevicePaths = diskDevicePaths;
	}
	public int getMaxIncrementals() {
		return maxIncrementals;
	}
	public void setMaxIncrementals(int maxIncrementals) {
		this.maxIncrementals = maxIncrementals;
	}
	public boolean isUnlimitedIncrementals() {
		// The decision whether a value means "no limit" is left to EnforceMaxIncrementalsTask, so
		// this class keeps no threshold of its own.
		return EnforceMaxIncrementalsTask.isUnlimitedIncrementals(maxIncrementals);
	}
	public boolean isRunDefrag() {
		return !skipDefrag; 
	}
	/**
	 * The flag is stored inverted, so setRunDefrag(false) sets skipDefrag to true.
	 */
	public void setRunDefrag(boolean run) {
		this.skipDefrag = !run; 
	}
	@Override
	public Map toMapForApi(){
		Map map = new HashMap();
		map.put(STRINGS[0], new Integer(getMaxIncrementals()));
		map.put(STRINGS[2], new Boolean(isRunVerify()));
		map.put(STRINGS[5], new Boolean(isRunDefrag()));
	
		map.put(STRINGS[1], new Boolean(isBackupAllActiveDevices()));
		
		map.put(STRINGS[3], getDiskDevicePaths().toArray());
		map.put(STRINGS[4], getPartitionDevicePaths().toArray());
	
		
		
		
		return map;	
	}
	
	
}
