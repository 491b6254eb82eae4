package com.dalralin.backup.server.task;

import org.junit.Test;

/**
 * The classes of the scheduler and the tasks whose string tables are blank
 * still load: their decoders pass an empty string through.
 */
public class BlankTablesLoadTest {
	@Test(timeout = 20000)
	public void classesWithBlankStringTablesLoad() throws Exception {
		String[] names = {
				"com.dalralin.backup.server.cron.Cron",
				"com.dalralin.backup.server.task.PartBackupTask",
				"com.dalralin.backup.server.task.PartRestoreTask",
				"com.dalralin.backup.server.task.RepairDiskSafeTask",
				"com.dalralin.backup.server.task.SendEmailReportTask",
				"com.dalralin.backup.server.task.util.NetProducer",
				"com.dalralin.backup.server.task.worker.IncrementalPartitionWorker",
				"com.dalralin.backup.server.task.worker.PartitionBackupWorker",
				"com.dalralin.backup.server.task.worker.DirectoryBackupWorker",
				"com.dalralin.backup.server.task.worker.devicediscovery2.Device2",
				"com.dalralin.backup.server.task.worker.devicediscovery2.DeviceDiscoveryWorker" };
		for (int i = 0; i < names.length; i++) {
			Class.forName(names[i], true, getClass().getClassLoader());
		}
	}
}
