package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.util.RestoreDevices;

/**
 * Restores the metadata sectors of an MD or LVM volume the way
 * {@link DiskRestoreWorker} restores a partition table.
 */
public class VolumeRestoreWorker extends DiskRestoreWorker {
	public VolumeRestoreWorker(TaskSignal taskSignal, TaskRun taskRun, long setID, Disk disk, int order, RestoreDevices devices) {
		super(taskSignal, taskRun, setID, disk, order, devices);
	}
}
