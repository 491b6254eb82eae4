package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionCursor;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.PagedFile;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Compacts a disk safe: reloads the file layer of each enabled partition,
 * which checks the journal against the data files and rebuilds their free
 * lists, so that the space of deleted blocks is reused, then cuts the unused
 * pages off the end of each data file.
 */
public class ShrinkTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(ShrinkTask.class.getName());

	public static final String NAME = "Shrink Disk Safe";
	public static final String DESCRIPTION = "Shrink Disk Safe";
	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	protected long setID;

	public ShrinkTask(Set set) {
		this(set.getSetID());
	}

	public ShrinkTask(long setID) {
		this.setID = setID;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		Collection partitions = null;
		try {
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHostEnabled(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			partitions = null;
		}
		if (partitions != null) {
			for (Iterator it = partitions.iterator(); it.hasNext();) {
				signal.checkInterrupt();
				Partition partition = (Partition) it.next();
				PartitionFileLayer layer = FileLayerCache.getInstance().acquire(host, set, partition, false);
				try {
					layer.reload();
					partition.getLastIncrementalForSet(set);
					layer.open();
					PartitionCursor cursor = layer.createCursor();
					for (int i = 0; i < cursor.getCount(); i++) {
						PagedFile file = cursor.get(i);
						file.loadPageTable();
						file.truncateTrailingPages();
						file.save();
					}
				} catch (OMNotFoundException e) {
					continue; // the set has no recovery point, so no data file, on this partition
				} catch (InvalidArgumentException e) {
					throw new ServerException(e);
				} finally {
					FileLayerCache.getInstance().release(layer);
				}
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Disk safe " + setID + ": " + partition.getDevicePath() + " compacted"));
			}
		}
		setStateFinishedOK();
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		setStateError();
		return run;
	}

	public long getSetID() {
		return setID;
	}

	// this task holds no passphrase
	public void setPassphrase(String passphrase) {
	}

	public String getPassphrase() {
		return null;
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return true;
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return ShrinkTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_BACKUP_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
