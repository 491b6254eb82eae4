/*
 * Local PeerClient that forwards save and delete to the static Peer helpers; the entity clients
 * extend it.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Peer;

public class PeerClientImpl
    implements PeerClient
{

    public PeerClientImpl()
    {
    }

    public BaseObject doSave(BaseObject obj)
        throws OMException
    {
        return Peer.doSave(obj);
    }

    public int doDelete(BaseObject obj)
        throws OMException
    {
        Peer.doDelete(obj);
        // Peer.doDelete's outcome is not passed on; any delete that doesn't throw returns 0.
        return 0;
    }
}
