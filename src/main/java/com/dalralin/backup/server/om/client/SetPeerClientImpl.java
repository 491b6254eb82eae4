/*
 * Local SetPeerClient that forwards most queries and updates to the static SetPeer methods. It
 * overrides doSave so that a newly created set also updates its host, and the set's save is
 * committed on an embedded database connection. Exception messages are kept in an encoded table
 * and decoded once when the class loads.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.DataEngine;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.SetPeer;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.SQLException;

public class SetPeerClientImpl extends PeerClientImpl
    implements SetPeerClient
{

    // Messages are stored XOR-encoded and decoded on class load.
    private static final String messages[] = {
        decode(""), decode(""), decode("")
    };

    public SetPeerClientImpl()
    {
    }

    /**
     * XORs each character with one of five keys chosen by its position. XOR is its own inverse, so
     * the same routine both encodes and decodes. Interning makes equal decoded strings share one
     * instance.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            // The key repeats every five characters: index 7 uses the same key as index 2, because
            // 7 % 5 == 2.
            switch(i % 5)
            {
            case 0:
                key = 68;
                break;
            case 1:
                key = 89;
                break;
            case 2:
                key = 113;
                break;
            case 3:
                key = 54;
                break;
            default:
                key = 86;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public int doChangeUsage(Set set, long newUsage)
        throws OMException, OMNotFoundException
    {
        SetPeer.doChangeUsage(set, newUsage);
        // SetPeer.doChangeUsage's outcome is not returned; 0 only means it finished without
        // throwing.
        return 0;
    }

    public Records doGetAllHost(Host host, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetAllHost(host, start, limit);
    }

    public Records doGetAllHostIncludeDeleted(Host host, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetAllHostIncludeDeleted(host, start, limit);
    }

    public Records doGetByDisk(StorageDisk disk, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetByDisk(disk, start, limit);
    }

    public Records doGetByFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetByFlags(flags, start, limit);
    }

    public Records doGetByNotFlags(int flags, int start, int limit)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetByNotFlags(flags, start, limit);
    }

    public Set doGetByPK(long setID, Host host)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetByPK(setID, host);
    }

    public Set doGetByPKIncludeDeleted(long setID, Host host)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doGetByPKIncludeDeleted(setID, host);
    }

    public Set doLoadUsageAndQuota(Set set)
        throws OMException, OMNotFoundException
    {
        return SetPeer.doLoadUsageAndQuota(set);
    }

    public int doSetSetIsDeleted(long setID, UUID hostUUID, boolean isDeleted)
        throws OMException, OMNotFoundException
    {
        SetPeer.doSetSetIsDeleted(setID, hostUUID, isDeleted);
        return 0;
    }

    public BaseObject doSave(BaseObject object)
        throws OMException
    {
        Connection conn = null;
        // Because of this cast, only Set objects can be saved through this client. Anything else
        // throws ClassCastException before a connection is opened.
        Set setObject = (Set)object;
        Host host = setObject.getHost();
        // Read before saving, so the host update depends on whether the set was new when the call
        // began, whatever the save does to that state.
        boolean isNewSet = setObject.isNew();
        BaseObject baseObject;
        try
        {
            conn = DataEngine.getEmbeddedConnection();
            if(conn == null)
                throw new OMException(messages[1]);
            baseObject = Peer.doSave(object, conn);
            // A new set also marks its host as having an active set and records the set's ID as
            // the host's last set ID, so a new set needs a non-null host. Example: saving new set
            // 5 leaves the host with an active set and a last set ID of 5. Re-saving an existing
            // set touches only the set.
            if(isNewSet)
            {
                host.setHasActiveSet(true);
                host.setLastSetID(setObject.getSetID());
                Peer.doSave(host);
            }
            // The commit runs only after both saves return. An exception before this point skips
            // the commit and goes straight to the close in finally.
            conn.commit();
        }
        catch(SQLException e)
        {
            throw new OMException(messages[0], e);
        }
        finally
        {
            // Closing happens on every path once a connection exists. A close failure is rethrown
            // as OMException and takes the place of any exception already propagating.
            if(conn != null)
                try
                {
                    conn.close();
                }
                catch(SQLException e)
                {
                    throw new OMException(messages[2], e);
                }
        }
        return baseObject;
    }

}
