package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;

/**
 * Backs up the metadata sectors of an MD or LVM volume the way
 * {@link PartitionTableBackupWorker} backs up a partition table.
 */
public class VolumeBackupWorker extends PartitionTableBackupWorker {
	public VolumeBackupWorker(TaskSignal taskSignal, TaskRun taskRun, Disk disk, IncrementalGroup incrementalGroup) {
		super(taskSignal, taskRun, disk, incrementalGroup);
	}
}
