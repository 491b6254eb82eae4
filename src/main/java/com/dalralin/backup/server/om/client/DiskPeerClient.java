/*
 * Declares disk queries scoped by a Host or by a flags value, plus a single-disk lookup by String
 * key and Host. DiskPeerClientImpl below answers each one by calling DiskPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public interface DiskPeerClient extends PeerClient {
   Records doGetAllHost(Host host, int min, int max) throws OMException, OMNotFoundException;

   Records doGetAllHostEnabled(Host host, int min, int max) throws OMException, OMNotFoundException;

   Records doGetByFlags(int flags, int min, int max) throws OMException, OMNotFoundException;

   Disk doGetByPK(String pk, Host host) throws OMException, OMNotFoundException;

   /**
    * Unlike the other list queries, this one declares only OMException.
    */
   Records doGetPathsByHostEnabled(Host host, int min, int max) throws OMException;
}
