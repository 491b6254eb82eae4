/*
 * Builds the in-process peer clients. init assigns a new local implementation object to each
 * client field inherited from PeerClientFactory, so the factory's callers reach the peers in this
 * JVM. It reads PeerClientFactory.remoteOnly before building anything and may write that value
 * back at the end.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.web.screens.resource.ScreenState;

public class LocalPeerClientFactory extends PeerClientFactory {
	/**
	 * Protected and empty, so all setup happens in init, and instances can only come from this
	 * package or from subclasses.
	 */
	protected LocalPeerClientFactory() throws OMException {
	}

	protected void init() {
		// Captured before any client is constructed, so the value seen on entry is still available
		// for the restore at the end of the method.
		boolean remoteOnlyOnEntry = PeerClientFactory.remoteOnly;
		peerClient = new PeerClientImpl();
		baseDevicePeerClient = new BaseDevicePeerClientImpl();
		diskPeerClient = new DiskPeerClientImpl();
		hostPeerClient = new HostPeerClientImpl();
		incrementalPeerClient = new com.dalralin.backup.server.om.client.IncrementalPeerClientImpl();
		omDataFilePeerClient = new com.dalralin.backup.server.om.client.OMDataFilePeerClientImpl();
		partitionPeerClient = new PartitionPeerClientImpl();
		scheduledTaskPeerClient = new ScheduledTaskPeerClientImpl();
		setPeerClient = new com.dalralin.backup.server.om.client.SetPeerClientImpl();
		storageDiskPeerClient = new com.dalralin.backup.server.om.client.StorageDiskPeerClientImpl();
		storagePoolPeerClient = new StoragePoolPeerClientImpl();
		taskRunPeerClient = new TaskRunPeerClientImpl();
		userHostPermissionsPeerClient = new UserHostPermissionsPeerClientImpl();
		userPeerClient = new UserPeerClientImpl();
		userUserPermissionsPeerClient = new UserUserPermissionsPeerClientImpl();
		userVolumePermissionsPeerClient = new UserVolumePermissionsPeerClientImpl();
		volumePeerClient = new VolumePeerClientImpl();
		clusterNodePeerClient = new ClusterNodePeerClientImpl();

		mysqlInstancePeerClient = new MYSQLInstancePeerClientImpl();
		mysqlIncrementalPeerClient = new MYSQLIncrementalPeerClientImpl();
		// When ScreenState.mode is nonzero, remoteOnly is restored to its value on entry;
		// when mode is 0 it is left as found.
		if(ScreenState.mode != 0)
			PeerClientFactory.remoteOnly = remoteOnlyOnEntry;
	}
}
