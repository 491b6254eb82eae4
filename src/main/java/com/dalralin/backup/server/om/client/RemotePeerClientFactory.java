/*
 * Builds RPC proxies for the object-model service, so that each peer client obtained from this
 * factory makes its calls over RPC instead of locally. The inherited constructor triggers init.
 * init obtains the RPC client factory once and asks it for one proxy per peer client interface,
 * storing each in the matching protected field of PeerClientFactory. When remoteOnly was set at
 * the start of init, it also increments a shared screen-state counter.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.web.rpc.RpcClientFactoryProvider;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.xmlrpc.RpcClientFactory;

public class RemotePeerClientFactory extends PeerClientFactory
{

    /**
     * Has no initializer, which keeps the value init assigns: init runs from the superclass
     * constructor, before this class's field initializers would run.
     */
    RpcClientFactory rpcClientFactory;

    /**
     * Empty because PeerClientFactory's constructor already calls init.
     */
    public RemotePeerClientFactory()
        throws OMException
    {
    }

    protected void init()
        throws OMException
    {
        // remoteOnly is captured before the RPC lookups, so the counter decision at the end
        // reflects its value when init began, even if it changes meanwhile.
        boolean currentValue = remoteOnly;
        rpcClientFactory = RpcClientFactoryProvider.getOmClient();
        // Each cast relies on getClient returning an object that implements the requested
        // interface. Otherwise a ClassCastException aborts init and with it the factory's
        // construction.
        peerClient = (PeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.PeerClient.class);
        baseDevicePeerClient = (BaseDevicePeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.BaseDevicePeerClient.class);
        diskPeerClient = (DiskPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.DiskPeerClient.class);
        hostPeerClient = (HostPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.HostPeerClient.class);
        incrementalPeerClient = (IncrementalPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.IncrementalPeerClient.class);
        omDataFilePeerClient = (OMDataFilePeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.OMDataFilePeerClient.class);
        partitionPeerClient = (PartitionPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.PartitionPeerClient.class);
        scheduledTaskPeerClient = (ScheduledTaskPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.ScheduledTaskPeerClient.class);
        setPeerClient = (SetPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.SetPeerClient.class);
        storageDiskPeerClient = (StorageDiskPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.StorageDiskPeerClient.class);
        storagePoolPeerClient = (StoragePoolPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.StoragePoolPeerClient.class);
        taskRunPeerClient = (TaskRunPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.TaskRunPeerClient.class);
        userHostPermissionsPeerClient = (UserHostPermissionsPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.UserHostPermissionsPeerClient.class);
        userPeerClient = (UserPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.UserPeerClient.class);
        userUserPermissionsPeerClient = (UserUserPermissionsPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.UserUserPermissionsPeerClient.class);
        userVolumePermissionsPeerClient = (UserVolumePermissionsPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.UserVolumePermissionsPeerClient.class);
        volumePeerClient = (VolumePeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.VolumePeerClient.class);
        clusterNodePeerClient = (ClusterNodePeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.ClusterNodePeerClient.class);
        mysqlInstancePeerClient = (MYSQLInstancePeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.MYSQLInstancePeerClient.class);
        mysqlIncrementalPeerClient = (MYSQLIncrementalPeerClient)rpcClientFactory.getClient(com.dalralin.backup.server.om.client.MYSQLIncrementalPeerClient.class);
        // Counts one more initialization when the factory was built in remote-only mode.
        if(currentValue)
        {
            ScreenState.initCount++;
        }
    }
}
