package com.dalralin.backup.server.task.worker.backup;

import com.dalralin.backup.server.filelayer.blockstore.BlockStore;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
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
import com.dalralin.backup.server.task.worker.BaseTaskWorker;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Cleans up after an interrupted backup made by the block-store engine
 * ({@link PartitionBackupWorker}): the last recovery point of each partition,
 * if it was not finished, is cut from the partition's block store and
 * deleted.
 */
public class AlternatePartitionWorker extends BaseTaskWorker {
	private static Logger log = Logger.getLogger(AlternatePartitionWorker.class.getName());

	protected Vector partitionDevicePaths;

	public AlternatePartitionWorker(TaskSignal taskSignal, TaskRun taskRun, Vector partitionDevicePaths) {
		super(taskSignal, taskRun);
		this.partitionDevicePaths = partitionDevicePaths;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = taskRun.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
		for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
			taskSignal.checkInterrupt();
			String path = (String) it.next();
			Partition partition = null;
			Incremental last = null;
			try {
				partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, host);
				last = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetPartition(set, partition);
			} catch (OMNotFoundException e) {
				continue;
			}
			if (last.isIncrementalFinished()) {
				continue;
			}
			PartitionKey key = new PartitionKey(host, set, partition);
			try {
				if (last.isSeed()) {
					// an unfinished seed leaves at most a store of its own
					File store = BlockStoreRegistry.blockFile(host, set, set.getStorageDisk(), key, false);
					if (store.exists() && !store.delete()) {
						throw new ServerException("Could not delete " + store.getAbsolutePath());
					}
				} else {
					BlockStore store = BlockStoreRegistry.getInstance().acquireStore(host, set, set.getStorageDisk(), key);
					try {
						store.truncate(last.getIncrementalID());
					} finally {
						BlockStoreRegistry.getInstance().releaseStore(key, store);
					}
				}
			} catch (BlockStoreException e) {
				throw new ServerException(e);
			}
			try {
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(last);
			} catch (OMException e) {
				throw new ServerException("Could not delete the unfinished recovery point of " + path, e);
			}
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Deleted the unfinished recovery point " + last.getIncrementalID() + " of " + path));
		}
	}
}
