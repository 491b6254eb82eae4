/*
 * Keeps one lazily created, process-wide factory that hands out peer clients for each entity type.
 * It chooses between a local implementation and a remote RPC-backed one from the server type and
 * the remoteOnly switch. getPeerClientFactory decides the mode through getModeFromServerType,
 * builds the matching subclass and caches it. The base constructor runs the subclass's init, which
 * must fill the protected client fields. The getters only return those fields, so they give null
 * for any client that init left unset.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerInfo;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;

public abstract class PeerClientFactory
{

    /**
     * Cached factory. It is assigned only inside the synchronized getPeerClientFactory, and once
     * set, later calls return it unchanged.
     */
    private static PeerClientFactory factory = null;
    /**
     * Mode values for getModeFromServerType, which returns the literals 0 and 1 in step with these
     * constants.
     */
    public static final int LOCAL_MODE = 0;
    public static final int REMOTE_MODE = 1;
    protected PeerClient peerClient;
    protected BaseDevicePeerClient baseDevicePeerClient;
    protected DiskPeerClient diskPeerClient;
    protected HostPeerClient hostPeerClient;
    protected IncrementalPeerClient incrementalPeerClient;
    protected OMDataFilePeerClient omDataFilePeerClient;
    protected PartitionPeerClient partitionPeerClient;
    protected ScheduledTaskPeerClient scheduledTaskPeerClient;
    protected SetPeerClient setPeerClient;
    protected StorageDiskPeerClient storageDiskPeerClient;
    protected StoragePoolPeerClient storagePoolPeerClient;
    protected TaskRunPeerClient taskRunPeerClient;
    protected UserHostPermissionsPeerClient userHostPermissionsPeerClient;
    protected UserPeerClient userPeerClient;
    protected UserUserPermissionsPeerClient userUserPermissionsPeerClient;
    protected UserVolumePermissionsPeerClient userVolumePermissionsPeerClient;
    protected VolumePeerClient volumePeerClient;
    protected ClusterNodePeerClient clusterNodePeerClient;
    protected MYSQLInstancePeerClient mysqlInstancePeerClient;
    protected MYSQLIncrementalPeerClient mysqlIncrementalPeerClient;
    /**
     * Forces the remote factory even on control or stand-alone servers. It is read when the
     * factory is first built, so changing it afterwards does not replace the cached instance.
     */
    public static boolean remoteOnly;

    /**
     * init runs here, before the subclass's own field initializers, so a subclass field declared
     * with an initializer would overwrite whatever init stored in it.
     */
    protected PeerClientFactory()
        throws OMException
    {
        init();
    }

    protected abstract void init()
        throws OMException;

    public static final synchronized PeerClientFactory getPeerClientFactory()
        throws OMException
    {
        if(factory == null)
        {
            int mode = getModeFromServerType(ServerInfo.getServerType());
            // Mode 0 means getModeFromServerType saw remoteOnly as false. remoteOnly is read again
            // here, and if it has become true the freshly built local factory is replaced by a
            // remote one.
            if(mode == 0)
            {
                factory = new LocalPeerClientFactory();
                if(!remoteOnly)
                    return factory;
            }
            factory = new RemotePeerClientFactory();
        }
        return factory;
    }

    public static final int getModeFromServerType(ServerType type)
    {
        int mode = -1;
        // Example: CONTROL_SERVER with remoteOnly false gives 0 (local). The same type with
        // remoteOnly true, or any other server type, gives 1 (remote).
        if(type == ServerType.CONTROL_SERVER || type == ServerType.STAND_ALONE_SERVER)
        {
            mode = 0;
            if(!remoteOnly)
                return mode;
        }
        return 1;
    }

    public BaseDevicePeerClient getBaseDevicePeerClient()
    {
        return baseDevicePeerClient;
    }

    public DiskPeerClient getDiskPeerClient()
    {
        return diskPeerClient;
    }

    public HostPeerClient getHostPeerClient()
    {
        return hostPeerClient;
    }

    public IncrementalPeerClient getIncrementalPeerClient()
    {
        return incrementalPeerClient;
    }

    public OMDataFilePeerClient getOmDataFilePeerClient()
    {
        return omDataFilePeerClient;
    }

    public PartitionPeerClient getPartitionPeerClient()
    {
        return partitionPeerClient;
    }

    public ScheduledTaskPeerClient getScheduledTaskPeerClient()
    {
        return scheduledTaskPeerClient;
    }

    public SetPeerClient getSetPeerClient()
    {
        return setPeerClient;
    }

    public StorageDiskPeerClient getStorageDiskPeerClient()
    {
        return storageDiskPeerClient;
    }

    public StoragePoolPeerClient getStoragePoolPeerClient()
    {
        return storagePoolPeerClient;
    }

    public TaskRunPeerClient getTaskRunPeerClient()
    {
        return taskRunPeerClient;
    }

    public UserHostPermissionsPeerClient getUserHostPermissionsPeerClient()
    {
        return userHostPermissionsPeerClient;
    }

    public UserPeerClient getUserPeerClient()
    {
        return userPeerClient;
    }

    public UserUserPermissionsPeerClient getUserUserPermissionsPeerClient()
    {
        return userUserPermissionsPeerClient;
    }

    public UserVolumePermissionsPeerClient getUserVolumePermissionsPeerClient()
    {
        return userVolumePermissionsPeerClient;
    }

    public VolumePeerClient getVolumePeerClient()
    {
        return volumePeerClient;
    }

    public PeerClient getPeerClient()
    {
        return peerClient;
    }

    public ClusterNodePeerClient getClusterNodePeerClient()
    {
        return clusterNodePeerClient;
    }

    public MYSQLInstancePeerClient getMYSQLInstancePeerClient()
    {
        return mysqlInstancePeerClient;
    }

    public MYSQLIncrementalPeerClient getMYSQLIncrementalPeerClient()
    {
        return mysqlIncrementalPeerClient;
    }
}
