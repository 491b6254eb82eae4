package com.dalralin.backup.server.task.worker.devicediscovery2;

import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.task.worker.GetPartitionsListData;

import org.junit.Test;

/** Devices made from the agent's partition list. */
public class DeviceDiscoveryHelperTest
{
	@Test
	public void aWindowsPartitionWithAMountPointIsMounted()
	{
		GetPartitionsListData data = new GetPartitionsListData("\\\\.\\HarddiskVolume1", "\\\\.\\PhysicalDrive0",
				"C:\\", false, true, true, 1024L * 1024L, 7, 0L, 0L, 1);

		Device2 device = DeviceDiscoveryHelper.fromPartitionsListData(data);

		assertTrue(device.isMounted());
	}
}
