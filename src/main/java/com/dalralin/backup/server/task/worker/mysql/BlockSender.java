package com.dalralin.backup.server.task.worker.mysql;

import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Keeps the MySQL data stored with the recovery points of a disk safe in step
 * with them: the block maps (the instance's configuration and state files,
 * named after {@link MYSQLIncremental#getFileName()}) of a failed MySQL
 * backup, or of a recovery point that goes, are deleted with their records.
 */
public class BlockSender {
	private static Logger log = Logger.getLogger(BlockSender.class.getName());

	/** Set on a MySQL backup whose data is complete, the one that is kept. */
	public static final int FLAG_COMPLETE = 1;

	private TaskSignal taskSignal;
	private TaskRun taskRun;
	private Set set;
	private Partition partition;

	public BlockSender(TaskSignal taskSignal, TaskRun taskRun, Set set, Partition partition) {
		this.taskSignal = taskSignal;
		this.taskRun = taskRun;
		this.set = set;
		this.partition = partition;
	}

	/**
	 * Deletes the block maps of the MySQL backups of this partition that are not complete.
	 */
	public void doWork() throws ServerException, InterruptedException {
		Host host = set.getHost();
		Collection failed = null;
		try {
			failed = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByHostSet(host, set, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return;
		}
		File dir = com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
		QuotaTracker quota = new QuotaTracker(taskSignal, set, true);
		try {
			for (Iterator it = failed.iterator(); it.hasNext();) {
				taskSignal.checkInterrupt();
				MYSQLIncremental mysqlIncremental = (MYSQLIncremental) it.next();
				if ((mysqlIncremental.getFlags() & FLAG_COMPLETE) == 0
						&& partition.getDevicePath().equals(mysqlIncremental.getDevicePath())) {
					cleanup(taskSignal, taskRun, set, dir, mysqlIncremental, quota);
				}
			}
		} finally {
			quota.dispose();
		}
	}

	/**
	 * Deletes the block maps and the record of one MySQL backup.
	 */
	public static void cleanup(TaskSignal taskSignal, TaskRun taskRun, Set set, File dir, MYSQLIncremental mysqlIncremental,
			QuotaTracker quota) throws ServerException, InterruptedException {
		long freed = deleteFiles(taskSignal, dir, mysqlIncremental.getFileName());
		quota.releaseUsage(freed);
		try {
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(mysqlIncremental);
		} catch (OMException e) {
			throw new ServerException("Could not delete the MySQL backup record " + mysqlIncremental.getFileName(), e);
		}
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Removed the MySQL data " + mysqlIncremental.getFileName()));
	}

	/**
	 * The block-store engine's step for a failed MySQL backup: the same as
	 * {@link #cleanup}.
	 */
	public static void send(TaskSignal taskSignal, TaskRun taskRun, Set set, File dir, MYSQLIncremental mysqlIncremental,
			QuotaTracker quota) throws ServerException, InterruptedException {
		cleanup(taskSignal, taskRun, set, dir, mysqlIncremental, quota);
	}

	/**
	 * Deletes the block maps of every MySQL backup taken with a recovery
	 * point that is being deleted.
	 */
	public static void deleteBlockMaps(TaskSignal taskSignal, TaskRun taskRun, Set set, File dir, Incremental incremental,
			QuotaTracker quota) throws ServerException, InterruptedException {
		Collection all = null;
		try {
			all = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByIncremental(incremental, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return;
		}
		for (Iterator it = all.iterator(); it.hasNext();) {
			taskSignal.checkInterrupt();
			cleanup(taskSignal, taskRun, set, dir, (MYSQLIncremental) it.next(), quota);
		}
	}

	private static long deleteFiles(TaskSignal taskSignal, File dir, String prefix) throws ServerException, InterruptedException {
		long freed = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return freed;
		}
		for (int i = 0; i < files.length; i++) {
			taskSignal.checkInterrupt();
			if (files[i].isFile() && files[i].getName().startsWith(prefix)) {
				long size = files[i].length();
				if (!files[i].delete()) {
					throw new ServerException("Could not delete " + files[i].getAbsolutePath());
				}
				freed += size;
			}
		}
		return freed;
	}
}
