/*
 * Loads the backup set for the task run's host, then handles either every enabled partition of
 * that host or the one partition named by a key. For each partition it reloads the partition's
 * file layer through a shared cache. If the set's last incremental on that partition is not marked
 * as finished, it runs a cleanup worker on the partition's device path. doWork must run before
 * processPartition, because it fills in host and backupSet, which processPartition reads.
 * Interrupt checks sit between the lookups and before each partition, so a cancelled task stops
 * between steps.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.cleanup.PartitionCleanupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PartitionBackupWorker extends BaseTaskWorker {
	
	protected long backupSetId;
	protected String partitionKey;
	/**
	 * Stays null until doWork has looked it up by backupSetId.
	 */
	protected Set backupSet;
	protected Host host;
	

	private static Logger log = Logger.getLogger(PartitionBackupWorker.class.getName());
	
	public PartitionBackupWorker(TaskSignal taskSignal, TaskRun taskRun, long backupSetId, String partitionKey) {
		super(taskSignal, taskRun);
		this.backupSetId   = backupSetId;
		this.partitionKey  = partitionKey;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		// A ServerException from any step is logged at debug level and rethrown unchanged; an
		// InterruptedException skips that log and propagates directly.
		try {
			host = taskRun.getHost();
			try {
				// Both lookup failures become a ServerException; only the not-found message
				// includes backupSetId.
				backupSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(backupSetId, host);
			} catch (OMException e) {
				ServerException ex = new ServerException(	strings[4],e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),ex.getMessage()));
				throw ex;
			} catch (OMNotFoundException e) {
				ServerException ex = new ServerException(strings[2] + backupSetId + strings[3],e);
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),ex.getMessage()));
				throw ex;
			}
			taskSignal.checkInterrupt();
			
			// A null key selects every enabled partition of the host instead of a single one.
			if(partitionKey == null) {
				processAllPartitions();
			} else {
				processPartitionByKey(partitionKey);
			}
	
			// The error flag on taskRun decides only whether the closing message is logged as
			// error or info; nothing is thrown here.
			if(taskRun.isError()) {
				log.error(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[0]));
			} else {
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[1]));
			}
		}	catch (ServerException t) {
				if(log.isDebugEnabled()) {
					log.debug(strings[5]);
				}
				throw t;
		}		
	}
	
	private void processAllPartitions() throws InterruptedException, ServerException {
		Records partitions = null;
		try {
			// The range 0 to Integer.MAX_VALUE asks for all partitions at once. If none are found,
			// partitions stays null, so the loop below is skipped after an info log.
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new ServerException(strings[6],e);
		} catch (OMNotFoundException e) {
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[7]));
		}
		
		taskSignal.checkInterrupt();
		
		if(partitions != null) {
			Iterator it = partitions.iterator();
			while(it.hasNext()) {
				// Checking before each partition lets a cancellation stop the run between
				// partitions rather than during one.
				taskSignal.checkInterrupt();
				Partition partition = (Partition) it.next();
				processPartition(partition);
			}
		}
	}
	
	private void processPartitionByKey(String partitionKey) throws InterruptedException, ServerException {
		Partition partition = null;
		try {
			partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionKey, host);
		} catch (OMException e) {
			throw new ServerException(strings[6],e);
		} catch (OMNotFoundException e) {
			// Unlike processAllPartitions, a missing partition here is an error, because the
			// caller asked for it explicitly.
			throw new ServerException(strings[6],e);
		}
		taskSignal.checkInterrupt();
		processPartition(partition);
	}	
	
	protected void processPartition(Partition partition) throws ServerException, InterruptedException  {
		PartitionFileLayer fileLayer = FileLayerCache.getInstance().acquire(host,backupSet, partition, false);
		// The finally block releases the cached file layer back to the cache even when reload
		// throws.
		try {
			fileLayer.reload();
		} finally {
			FileLayerCache.getInstance().release(fileLayer);
		}
		
		Incremental lastIncremental = null;
		
		// A not-found result is treated the same as having no incremental, so no cleanup runs.
		try {
			lastIncremental = partition.getLastIncrementalForSet(backupSet);
		} catch (OMNotFoundException e) {
			//Ignore
		}
		if(lastIncremental != null) {
			if (!lastIncremental.isLastFinishedIncremental()) {
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[8]));
				Vector<String> pathsToRemove = new Vector<String>();
				pathsToRemove.add(partition.getDevicePath());
				// The cleanup runs synchronously under the same task signal and task run, before
				// this method returns.
				new PartitionCleanupWorker(taskSignal,taskRun, pathsToRemove).doWork();
			}
		}		
	}

	private static final String[] strings = new String[9];
	// Decodes the XOR-masked message strings
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			int p = 0;
			while (p < chars.length) {
				// Each character is XORed with the five-character key, cycling through it by p %
				// 5.
				chars[p] = (char) (chars[p] ^ "*,X\u001f\u0018".charAt(p%5));
				p++;
			}
			strings[j] = new String(chars).intern();
		}
	}

}
