/*
 * RPC-exposed operations for sets, on top of the inherited save and delete. They cover usage and
 * quota updates, the deleted flag, and lookups by host, storage disk or flag bits.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface SetPeerClient
    extends PeerClient
{

    public abstract int doChangeUsage(Set set, long newUsage)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllHost(Host host, int start, int limit)
        throws OMException, OMNotFoundException;

    /**
     * Same query as doGetAllHost, but sets flagged as deleted are included as well.
     */
    public abstract Records doGetAllHostIncludeDeleted(Host host, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetByDisk(StorageDisk disk, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetByFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetByNotFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException;

    /**
     * Keyed by numeric set ID plus host; the IncludeDeleted variant also returns sets flagged as
     * deleted.
     */
    public abstract Set doGetByPK(long setID, Host host)
        throws OMException, OMNotFoundException;

    public abstract Set doGetByPKIncludeDeleted(long setID, Host host)
        throws OMException, OMNotFoundException;

    public abstract Set doLoadUsageAndQuota(Set set)
        throws OMException, OMNotFoundException;

    /**
     * Takes the host's UUID rather than a Host object, and sets or clears the deleted flag
     * according to isDeleted.
     */
    public abstract int doSetSetIsDeleted(long setID, UUID hostUUID, boolean isDeleted)
        throws OMException, OMNotFoundException;
}
