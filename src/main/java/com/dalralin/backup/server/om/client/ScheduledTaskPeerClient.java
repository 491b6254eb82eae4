/*
 * RPC-exposed query and maintenance operations for scheduled tasks, on top of the inherited save
 * and delete. The list queries take start and limit and return Records.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface ScheduledTaskPeerClient
    extends PeerClient
{

    /**
     * Deletes by host UUID rather than by a Host object; the int result comes straight from the
     * implementation.
     */
    public abstract int doDeleteAllByHost(UUID hostUUID)
        throws OMException;

    public abstract Records doGetAll(int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllEnabled(int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllHost(Host host, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetAllHostTaskType(Host host, String taskType, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract Records doGetByFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException;

    public abstract ScheduledTask doGetByPK(UUID scheduledTaskUUID)
        throws OMException, OMNotFoundException;

    /**
     * Looks up by scheduled-task UUID but returns a Task rather than the ScheduledTask record.
     */
    public abstract Task doGetTaskForScheduledTask(UUID scheduledTaskUUID)
        throws OMException, OMNotFoundException;
}
