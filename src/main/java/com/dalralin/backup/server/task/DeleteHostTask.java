package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Deletes a host that was marked deleted: the disk safes it owns (files and
 * records), its task history, schedules and permissions, and the host record.
 * It runs without a host of its own, so the host is kept by its id.
 */
public class DeleteHostTask extends DeleteTask implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteHostTask.class.getName());

	public static final String NAME = "Delete Host";
	public static final String DESCRIPTION = "Delete Host";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	protected long hostIDMost;
	protected long hostIDLeast;

	public DeleteHostTask(Host host) {
		this.hostIDMost = host.getHostID().getMostSignificantBits();
		this.hostIDLeast = host.getHostID().getLeastSignificantBits();
	}

	public long getHostIDMost() {
		return hostIDMost;
	}

	public long getHostIDLeast() {
		return hostIDLeast;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		UUID hostID = new UUID(hostIDMost, hostIDLeast);
		Host host = null;
		try {
			host = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPKIncludeDeleted(hostID);
		} catch (OMNotFoundException e) {
			logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Host " + hostID + " not found; nothing to delete"));
			setStateFinishedOK();
			return run;
		}
		try {
			Collection sets = null;
			try {
				sets = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHostIncludeDeleted(host, 0, Integer.MAX_VALUE);
			} catch (OMNotFoundException e) {
				sets = null;
			}
			if (sets != null) {
				for (Iterator it = sets.iterator(); it.hasNext();) {
					signal.checkInterrupt();
					Set set = (Set) it.next();
					if (!onlyDeleteFromDB && set.getStorageDisk() != null) {
						File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
						deleteDirectory(dir);
					}
					PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doDeleteAllBySet(set);
					PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(set);
					logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Disk safe " + set.getSetID() + " of host " + host.getHostName() + " deleted"));
				}
			}
			signal.checkInterrupt();
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllTaskLogMsgsByHost(hostID);
			PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doDeleteAllByHost(hostID);
			PeerClientFactory.getPeerClientFactory().getScheduledTaskPeerClient().doDeleteAllByHost(hostID);
			PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doDeleteAllByHost(hostID);
			PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(host);
		} catch (OMException e) {
			throw new ServerException("Could not delete the records of host " + host.getHostName(), e);
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Host " + host.getHostName() + " deleted"));
		setStateFinishedOK();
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
		return DeleteHostTask.class.getName();
	}

	// the run has no host, so there is no host to lock
	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public boolean canRunForDisabledHost() {
		return true;
	}
}
