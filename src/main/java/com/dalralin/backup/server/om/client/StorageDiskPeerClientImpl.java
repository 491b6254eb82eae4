/*
 * Local StorageDiskPeerClient that passes every call to the StorageDiskPeer static method of the
 * same name, with arguments unchanged, and inherits save and delete from PeerClientImpl. Results
 * and exceptions come back without translation, except for the usage update, which reports 0.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.StorageDiskPeer;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class StorageDiskPeerClientImpl extends PeerClientImpl
    implements StorageDiskPeerClient
{

    public StorageDiskPeerClientImpl()
    {
    }

    public int doChangeUsage(StorageDisk disk, long newUsedBytes)
        throws OMException, OMNotFoundException
    {
        // The peer's outcome is dropped; a return of 0 only means no exception was thrown.
        StorageDiskPeer.doChangeUsage(disk, newUsedBytes);
        return 0;
    }

    public Records doGetAllOrderByPath(int start, int limit)
        throws OMException, OMNotFoundException
    {
        // start and limit pass through unchecked, so negative or zero values reach StorageDiskPeer
        // as given.
        return StorageDiskPeer.doGetAllOrderByPath(start, limit);
    }

    public Records doGetAllUnassigned(int start, int limit)
        throws OMException, OMNotFoundException
    {
        return StorageDiskPeer.doGetAllUnassigned(start, limit);
    }

    public StorageDisk doGetByPK(UUID storageDiskId)
        throws OMException, OMNotFoundException
    {
        return StorageDiskPeer.doGetByPK(storageDiskId);
    }

    public Records doGetByStoragePool(StoragePool pool, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return StorageDiskPeer.doGetByStoragePool(pool, start, limit);
    }

    public StorageDisk doLoadUsageAndQuota(StorageDisk disk)
        throws OMException, OMNotFoundException
    {
        // Returns StorageDiskPeer's result directly; this method does not modify the argument
        // itself.
        return StorageDiskPeer.doLoadUsageAndQuota(disk);
    }

    public Records doGetAllByPath(String path, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return StorageDiskPeer.doGetAllByPath(path, start, limit);
    }

    public Records doGetAllByPathByClusterNode(String path, ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException
    {
        // path and clusterNode go through as given, so a null node is handled or rejected by
        // StorageDiskPeer alone.
        return StorageDiskPeer.doGetAllByPathByClusterNode(path, clusterNode, start, limit);
    }

    public Records doGetAllByClusterNode(ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return StorageDiskPeer.doGetAllByClusterNode(clusterNode, start, limit);
    }

    public Records doGetAllUnassignedByClusterNode(ClusterNode clusterNode, int start, int limit)
        throws OMException, OMNotFoundException
    {
        // Like the other cluster-node queries, this adds no filtering of its own.
        return StorageDiskPeer.doGetAllUnassignedByClusterNode(clusterNode, start, limit);
    }
}
