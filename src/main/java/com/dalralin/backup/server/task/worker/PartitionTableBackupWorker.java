package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.part.SectorBuffer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Backs up the partition table of a disk: the agent sends the sectors that
 * hold it, which are stored as a sector image
 * ({@link com.dalralin.backup.server.filelayer.part.PartitionFileLayer}) of a
 * new recovery point of the disk.
 */
public class PartitionTableBackupWorker extends BaseTaskWorker {
	private static Logger log = Logger.getLogger(PartitionTableBackupWorker.class.getName());

	/** Sector image request and answer (ProtocolConstants). */
	protected static final long CODE_READ_SECTORS = 3790072832L;
	protected static final long CODE_SECTORS = 3790072833L;
	protected static final long IMAGE_VERSION = 1L;

	protected Disk disk;
	protected IncrementalGroup incrementalGroup;

	public PartitionTableBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Disk disk, IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun);
		this.disk = disk;
		this.incrementalGroup = incrementalGroup;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		Host host = taskRun.getHost();
		Set set = host.getActiveSet();
		Incremental incremental = new Incremental(set, disk, incrementalGroup);
		incremental.save();
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Backing up " + disk.getDevicePath() + " as recovery point " + incremental.getIncrementalID()));
		QuotaTracker quota = new QuotaTracker(taskSignal, set);
		AgentSocket socket = null;
		BackingFile file = null;
		try {
			socket = new AgentSocket(taskRun.getTask(), host);
			AgentProtocol ap = new AgentProtocol(socket);
			ap.begin();
			ap.writeCode(CODE_READ_SECTORS);
			ap.writeString(disk.getDevicePath());
			ap.end();
			ap.receive();
			long code = ap.readInt();
			if (code != CODE_SECTORS) {
				throw new ServerException("The agent did not send the sectors of " + disk.getDevicePath() + ": answer " + code);
			}
			int sectorSize = (int) ap.readInt();
			long count = ap.readInt();
			long totalSize = ap.readLong();
			File dir = PartitionFileLayer.getSetDirectory(host, set, set.getStorageDisk(), true);
			file = new BackingFile(new File(dir, incremental.getFileName() + com.dalralin.backup.server.filelayer.part.PartitionFileLayer.FILE_TYPE_NAME), "rw", false);
			com.dalralin.backup.server.filelayer.part.PartitionFileLayer image = new com.dalralin.backup.server.filelayer.part.PartitionFileLayer(file);
			image.initialize(IMAGE_VERSION, count, sectorSize, totalSize, quota);
			for (long i = 0; i < count; i++) {
				taskSignal.checkInterrupt();
				SectorBuffer sector = new SectorBuffer(sectorSize);
				sector.setOffset(ap.readLong());
				ap.readFully(sector.getData());
				image.writeEntry(i, sector, quota);
			}
			image.save();
		} catch (CryptoException e) {
			throw new ServerException(e);
		} catch (UtilException e) {
			throw new ServerException(e);
		} finally {
			if (file != null) {
				file.close();
			}
			if (socket != null) {
				socket.disconnect();
			}
			quota.dispose();
		}
		incremental.setIncrementalFinished(true);
		incremental.save();
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Recovery point " + incremental.getIncrementalID() + " of " + disk.getDevicePath() + " finished"));
	}
}
