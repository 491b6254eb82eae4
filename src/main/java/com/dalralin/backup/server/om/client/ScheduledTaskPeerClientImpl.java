/*
 * Local ScheduledTaskPeerClient that forwards each query or delete to the static ScheduledTaskPeer
 * method of the same name, with arguments unchanged, and returns its result as is. Save and delete
 * come from PeerClientImpl. No exceptions are caught, so OMException and OMNotFoundException reach
 * the caller directly.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class ScheduledTaskPeerClientImpl extends PeerClientImpl
    implements ScheduledTaskPeerClient
{

    public ScheduledTaskPeerClientImpl()
    {
    }

    public int doDeleteAllByHost(UUID hostUUID)
        throws OMException
    {
        // Unlike the Set and StorageDisk usage updates, which return a fixed 0, this passes on the
        // peer's own int result.
        return ScheduledTaskPeer.doDeleteAllByHost(hostUUID);
    }

    public Records doGetAll(int start, int limit)
        throws OMException, OMNotFoundException
    {
        // start and limit are not checked here; any range handling is left to ScheduledTaskPeer.
        return ScheduledTaskPeer.doGetAll(start, limit);
    }

    public Records doGetAllEnabled(int start, int limit)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetAllEnabled(start, limit);
    }

    public Records doGetAllHost(Host host, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetAllHost(host, start, limit);
    }

    public Records doGetByFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetByFlags(flags, start, limit);
    }

    public ScheduledTask doGetByPK(UUID scheduledTaskUUID)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetByPK(scheduledTaskUUID);
    }

    public Task doGetTaskForScheduledTask(UUID scheduledTaskUUID)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetTaskForScheduledTask(scheduledTaskUUID);
    }

    /**
     * taskType goes through unchecked, so a null or empty value reaches ScheduledTaskPeer as
     * given.
     */
    public Records doGetAllHostTaskType(Host host, String taskType, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return ScheduledTaskPeer.doGetAllHostTaskType(host, taskType, start, limit);
    }
}
