package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Restores the sector image of a disk (its partition table) from a recovery
 * point: the image is sent to the agent as one stream named after the target
 * device, which the agent writes there.
 */
public class DiskRestoreWorker extends ServerTaskWorker {
	private static Logger log = Logger.getLogger(DiskRestoreWorker.class.getName());

	protected long setID;
	protected Disk disk;
	protected int order;
	protected RestoreDevices devices;

	public DiskRestoreWorker(TaskSignal taskSignal, TaskRun taskRun, long setID, Disk disk, int order, RestoreDevices devices) {
		super(taskSignal, taskRun, "", TYPE_FULL, new ArrayList());
		this.setID = setID;
		this.disk = disk;
		this.order = order;
		this.devices = devices;
	}

	public void setRestoreTarget(boolean toSameHost, UUID altHostID, String altHostName) {
		setTarget(toSameHost, altHostID, altHostName);
	}

	@Override
	public void doWork() throws ServerException {
		Host host = taskRun.getHost();
		Set set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, host);
		Incremental incremental = null;
		try {
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(devices.getIncrementalID(), set, disk);
		} catch (OMNotFoundException e) {
			throw new ServerException("Recovery point " + devices.getIncrementalID() + " of " + disk.getDevicePath() + " not found", e);
		}
		if (!incremental.isIncrementalFinished()) {
			throw new ServerException("Recovery point " + devices.getIncrementalID() + " of " + disk.getDevicePath() + " is not finished");
		}
		byte[] image = readImage(host, set, incremental);
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Restoring " + devices + " to " + devices.getToDev() + " (" + order + ")"));
		sources.clear();
		sources.add(new SourceStreams.ByteSource(devices.getToDev(), image));
		super.doWork();
	}

	/**
	 * @return the sectors of the image laid out at their offsets
	 */
	protected byte[] readImage(Host host, Set set, Incremental incremental) throws ServerException {
		File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), false);
		BackingFile file = new BackingFile(new File(dir, incremental.getFileName() + com.dalralin.backup.server.filelayer.part.PartitionFileLayer.FILE_TYPE_NAME), "r", true);
		try {
			com.dalralin.backup.server.filelayer.part.PartitionFileLayer layer = new com.dalralin.backup.server.filelayer.part.PartitionFileLayer(file);
			layer.load();
			int sectorSize = (int) layer.getDataSize();
			SectorBuffer[] sectors = new SectorBuffer[(int) layer.getBlockCount()];
			long end = 0;
			for (int i = 0; i < sectors.length; i++) {
				sectors[i] = new SectorBuffer(sectorSize);
				layer.readEntry(i, sectors[i]);
				end = Math.max(end, sectors[i].getOffset() + sectorSize);
			}
			byte[] image = new byte[(int) end];
			for (int i = 0; i < sectors.length; i++) {
				System.arraycopy(sectors[i].getData(), 0, image, (int) sectors[i].getOffset(), sectorSize);
			}
			return image;
		} finally {
			file.close();
		}
	}
}
