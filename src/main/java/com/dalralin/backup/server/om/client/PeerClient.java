/*
 * Common RPC-exposed contract for saving and deleting object-model records; the entity-specific
 * peer client interfaces extend it to share both operations.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.xmlrpc.RpcService;

public interface PeerClient
    extends RpcService
{

    public static final int DEFAULT_EXCEPTION = 12;

    public abstract BaseObject doSave(BaseObject object)
        throws OMException;

    public abstract int doDelete(BaseObject object)
        throws OMException;
}
