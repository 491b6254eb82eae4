/*
 * RPC-exposed operations for storage disks, on top of the inherited save and delete. They cover
 * usage and quota updates, and lookups by path, storage pool, cluster node or assignment state
 * that take start and limit.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface StorageDiskPeerClient
    extends PeerClient
{

    /**
     * Updates the disk's used-byte figure. The int return carries nothing beyond completion, since
     * the local implementation always returns 0.
     */
    public abstract int doChangeUsage(StorageDisk disk, long newUsedBytes)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllOrderByPath(int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllUnassigned(int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract StorageDisk doGetByPK(UUID storageDiskId)
        throws OMException, OMNotFoundException;

    public abstract Records doGetByStoragePool(StoragePool pool, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract StorageDisk doLoadUsageAndQuota(StorageDisk disk)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllByPath(String path, int start, int limit)
        throws OMException, OMNotFoundException;

    /**
     * Same path lookup as doGetAllByPath, with a cluster node added as a further filter.
     */
    public abstract Records doGetAllByPathByClusterNode(String path, ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllByClusterNode(ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException;

    /**
     * Combines the unassigned filter of doGetAllUnassigned with a cluster node.
     */
    public abstract Records doGetAllUnassignedByClusterNode(ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException;
}
