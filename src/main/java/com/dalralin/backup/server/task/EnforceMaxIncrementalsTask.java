package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Run by a backup: keeps at most the given number of finished recovery points
 * per partition of a disk safe and deletes the oldest ones beyond it.
 */
public class EnforceMaxIncrementalsTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EnforceMaxIncrementalsTask.class.getName());

	public static final String NAME = "Enforce Max Recovery Points";
	public static final String DESCRIPTION = "Enforce Max Recovery Points";
	public static final int[] REQUIRED_PERMISSIONS = { 4, 8 };

	protected long setID;
	protected int maxIncrementals;

	public EnforceMaxIncrementalsTask(Set set, int maxIncrementals) {
		this.setID = set.getSetID();
		this.maxIncrementals = maxIncrementals;
	}

	public static boolean isUnlimitedIncrementals(int maxIncrementals) {
		return maxIncrementals <= 0;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		if (isUnlimitedIncrementals(maxIncrementals)) {
			setStateFinishedOK();
			return run;
		}
		Host host = run.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		Collection partitions = null;
		try {
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			partitions = new ArrayList();
		}
		int deleted = 0;
		for (Iterator it = partitions.iterator(); it.hasNext();) {
			signal.checkInterrupt();
			deleted += enforce(set, (Partition) it.next());
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), deleted + " recovery points over the limit of " + maxIncrementals + " deleted"));
		setStateFinishedOK();
		return run;
	}

	/**
	 * Deletes the oldest finished recovery points of one partition that are
	 * over the limit and may be deleted.
	 */
	protected int enforce(Set set, Partition partition) throws OMException {
		Collection all = null;
		try {
			all = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetPartition(set, partition, 0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			return 0;
		}
		List finished = new ArrayList();
		for (Iterator it = all.iterator(); it.hasNext();) {
			Incremental incremental = (Incremental) it.next();
			if (incremental.isIncrementalFinished()) {
				finished.add(incremental);
			}
		}
		Collections.sort(finished, new Comparator() {
			public int compare(Object a, Object b) {
				long x = ((Incremental) a).getIncrementalID();
				long y = ((Incremental) b).getIncrementalID();
				return x < y ? -1 : (x == y ? 0 : 1);
			}
		});
		int deleted = 0;
		int excess = finished.size() - maxIncrementals;
		for (Iterator it = finished.iterator(); it.hasNext() && deleted < excess;) {
			Incremental incremental = (Incremental) it.next();
			try {
				if (!incremental.canBeDeleted()) {
					continue;
				}
				PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doSetIncrementalIsDeleted(incremental, true);
			} catch (OMNotFoundException e) {
				continue;
			}
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Recovery point " + incremental.getIncrementalID() + " of " + partition.getDevicePath() + " deleted"));
			deleted++;
		}
		return deleted;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		setStateError();
		return run;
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
		return EnforceMaxIncrementalsTask.class.getName();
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
