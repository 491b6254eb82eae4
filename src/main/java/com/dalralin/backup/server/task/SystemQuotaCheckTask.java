package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * System task: compares the disk usage of every volume and host with its
 * quota and logs a warning for each one over quota.
 */
public class SystemQuotaCheckTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SystemQuotaCheckTask.class.getName());

	public static final String NAME = "System Quota Check";
	public static final String DESCRIPTION = "System Quota Check";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	public SystemQuotaCheckTask() {
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		int overQuota = 0;
		Collection volumes = null;
		try {
			volumes = PeerClientFactory.getPeerClientFactory().getVolumePeerClient().doGetAllOrderByName(0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			volumes = null;
		}
		if (volumes != null) {
			for (Iterator it = volumes.iterator(); it.hasNext();) {
				signal.checkInterrupt();
				Volume volume = (Volume) it.next();
				volume.loadUsageAndQuota();
				if (isOverQuota(volume.getQuota(), volume.getDiskUsage())) {
					overQuota++;
					logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Volume " + volume.getVolumeName() + " is over quota: "
							+ Quota.getFriendlyDiskString(volume.getDiskUsage()) + " used of " + Quota.getFriendlyDiskString(volume.getQuota().getQuota())));
				}
			}
		}
		Collection hosts = null;
		try {
			hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
		} catch (OMNotFoundException e) {
			hosts = null;
		}
		if (hosts != null) {
			for (Iterator it = hosts.iterator(); it.hasNext();) {
				signal.checkInterrupt();
				Host host = (Host) it.next();
				if (isOverQuota(host.getQuota(), host.getDiskUsage())) {
					overQuota++;
					logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Host " + host.getHostName() + " is over quota: "
							+ Quota.getFriendlyDiskString(host.getDiskUsage()) + " used of " + Quota.getFriendlyDiskString(host.getQuota().getQuota())));
				}
			}
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), overQuota + " volumes and hosts over quota"));
		setStateFinishedOK();
		return run;
	}

	/**
	 * @return true when the quota is limited and the usage exceeds it
	 */
	private static boolean isOverQuota(Quota quota, long usage) {
		return quota != null && quota.getQuota() != Quota.QUOTA_UNLIMITED && usage > quota.getQuota();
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
		return SystemQuotaCheckTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public boolean isSystemTask() {
		return true;
	}

	@Override
	public boolean isDeletableTask() {
		return false;
	}
}
