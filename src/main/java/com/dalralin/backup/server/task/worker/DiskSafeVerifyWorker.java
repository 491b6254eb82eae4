package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Verifies recovery points of a disk safe on the server: opens the file system
 * of each one and reads every file through the disk safe, which decodes each
 * block and checks its checksum; a file with a block that fails counts as an
 * error. Which recovery points: the one given by
 * {@link #setVerifyIncrementalID(long)}, else the last finished one of each
 * partition when {@link #setVerifyLastIncremental(boolean)} is set, else all
 * finished ones.
 */
public class DiskSafeVerifyWorker extends BaseTaskWorker {
	private static Logger log = Logger.getLogger(DiskSafeVerifyWorker.class.getName());

	private static final int TYPE_DIRECTORY = 16384;
	private static final int TYPE_REGULAR = 32768;

	protected long setID;
	protected Vector partitionDevicePaths = null;
	protected boolean verifyLastIncremental = false;
	protected long verifyIncrementalID = -1;

	private long files;
	private long bytes;
	private int errors;

	public DiskSafeVerifyWorker(TaskSignal taskSignal, TaskRun taskRun, long setID) {
		super(taskSignal, taskRun);
		this.setID = setID;
	}

	public void setPartitionDevicePaths(Vector partitionDevicePaths) {
		this.partitionDevicePaths = partitionDevicePaths;
	}

	public void setVerifyLastIncremental(boolean verifyLastIncremental) {
		this.verifyLastIncremental = verifyLastIncremental;
	}

	public void setVerifyIncrementalID(long verifyIncrementalID) {
		this.verifyIncrementalID = verifyIncrementalID;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = taskRun.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		List partitions = new ArrayList();
		if (partitionDevicePaths != null) {
			for (Iterator it = partitionDevicePaths.iterator(); it.hasNext();) {
				String path = (String) it.next();
				try {
					partitions.add(PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(path, host));
				} catch (OMNotFoundException e) {
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), "Partition " + path + " not found"));
				}
			}
		} else {
			try {
				partitions.addAll(PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE));
			} catch (OMNotFoundException e) {
				// no partitions
			}
		}
		for (Iterator it = partitions.iterator(); it.hasNext();) {
			taskSignal.checkInterrupt();
			Partition partition = (Partition) it.next();
			for (Iterator incs = incrementalsToVerify(set, partition).iterator(); incs.hasNext();) {
				verify(host, set, partition, (Incremental) incs.next());
			}
		}
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Verified " + files + " files, " + bytes + " bytes; " + errors + " errors"));
		if (errors > 0) {
			throw new ServerException(errors + " files of disk safe " + setID + " could not be read");
		}
	}

	protected Collection incrementalsToVerify(Set set, Partition partition) throws ServerException {
		List result = new ArrayList();
		try {
			if (verifyIncrementalID != -1) {
				result.add(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(verifyIncrementalID, set, partition));
			} else if (verifyLastIncremental) {
				result.add(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(set, partition));
			} else {
				Collection all = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetPartition(set, partition, 0, Integer.MAX_VALUE);
				for (Iterator it = all.iterator(); it.hasNext();) {
					Incremental incremental = (Incremental) it.next();
					if (incremental.isIncrementalFinished()) {
						result.add(incremental);
					}
				}
			}
		} catch (OMNotFoundException e) {
			// nothing to verify on this partition
		}
		return result;
	}

	protected void verify(Host host, Set set, Partition partition, Incremental incremental) throws ServerException, InterruptedException {
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Verifying recovery point " + incremental.getIncrementalID() + " of " + partition.getDevicePath()));
		FileSystemSession session = new FileSystemSession(host, set, partition, incremental);
		session.setVerifyChecksums(true);
		session.open();
		try {
			walk(session, session.getRootId(), "", new HashSet());
		} finally {
			session.close();
		}
	}

	private void walk(FileSystemSession session, FsInodeId id, String path, java.util.Set visited) throws ServerException, InterruptedException {
		taskSignal.checkInterrupt();
		if (!visited.add(Long.valueOf(id.getId()))) {
			return;
		}
		Inode inode = session.getInodeById(id);
		int type = Extent.getFileType(inode);
		if (type == TYPE_DIRECTORY) {
			Map entries = session.getDirectory(inode).getEntries();
			for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String name = (String) entry.getKey();
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				walk(session, (FsInodeId) entry.getValue(), path + "/" + name, visited);
			}
		} else if (type == TYPE_REGULAR) {
			files++;
			bytes += readAll(session, inode, path);
		}
	}

	private long readAll(FileSystemSession session, Inode inode, String path) throws InterruptedException {
		long total = 0;
		BlockInputStream in = null;
		try {
			in = session.getFileData(inode);
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				total += n;
				taskSignal.checkInterrupt();
			}
		} catch (IOException e) {
			errors++;
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), "Could not read " + path + ": " + e.getMessage()));
		} catch (ServerException e) {
			errors++;
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), "Could not read " + path + ": " + e.getMessage()));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// the file was read or failed already
				}
			}
		}
		return total;
	}
}
