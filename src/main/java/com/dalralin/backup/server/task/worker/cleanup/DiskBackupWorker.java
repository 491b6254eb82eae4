package com.dalralin.backup.server.task.worker.cleanup;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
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
 * Cleans up after an interrupted backup of disks: the last recovery point of
 * each disk, if it was not finished, is deleted with its image file.
 */
public class DiskBackupWorker extends BaseTaskWorker {
	private static Logger log = Logger.getLogger(DiskBackupWorker.class.getName());

	protected Vector diskDevicePaths;

	public DiskBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Vector diskDevicePaths) {
		super(taskSignal, taskRun);
		this.diskDevicePaths = diskDevicePaths;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		if (diskDevicePaths == null || diskDevicePaths.isEmpty()) {
			return;
		}
		Host host = taskRun.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(host.getActiveSetID(), host);
		QuotaTracker quota = new QuotaTracker(taskSignal, set, true);
		try {
			for (Iterator it = diskDevicePaths.iterator(); it.hasNext();) {
				taskSignal.checkInterrupt();
				String path = (String) it.next();
				Disk disk = null;
				Incremental last = null;
				try {
					disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(path, host);
					last = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(set, disk);
				} catch (OMNotFoundException e) {
					continue;
				}
				if (last.isIncrementalFinished()) {
					continue;
				}
				File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
				File[] files = dir.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isFile() && files[i].getName().startsWith(last.getFileName())) {
						long size = files[i].length();
						if (!files[i].delete()) {
							throw new ServerException("Could not delete " + files[i].getAbsolutePath());
						}
						quota.releaseUsage(size);
					}
				}
				try {
					PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDelete(last);
				} catch (OMException e) {
					throw new ServerException("Could not delete the unfinished recovery point of " + path, e);
				}
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Deleted the unfinished recovery point " + last.getIncrementalID() + " of " + path));
			}
		} finally {
			quota.dispose();
		}
	}
}
