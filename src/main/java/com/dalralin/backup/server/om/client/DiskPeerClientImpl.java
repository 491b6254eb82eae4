/*
 * Implements DiskPeerClient as a thin pass-through. Each method calls a static DiskPeer method
 * with the same arguments and returns its result untouched, so all querying and error reporting
 * live in DiskPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.DiskPeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public class DiskPeerClientImpl extends PeerClientImpl implements DiskPeerClient {
   @Override
   public Records doGetAllHost(Host host, int min, int max) throws OMException, OMNotFoundException {
      return DiskPeer.doGetAllHost(host, min, max);
   }

   @Override
   public Records doGetAllHostEnabled(Host host, int min, int max) throws OMException, OMNotFoundException {
      return DiskPeer.doGetAllHostEnabled(host, min, max);
   }

   @Override
   public Records doGetByFlags(int flags, int min, int max) throws OMException, OMNotFoundException {
      return DiskPeer.doGetByFlags(flags, min, max);
   }

   @Override
   public Disk doGetByPK(String pk, Host host) throws OMException, OMNotFoundException {
      // The key and Host are passed in that order, matching DiskPeer.doGetByPK.
      return DiskPeer.doGetByPK(pk, host);
   }

   @Override
   public Records doGetPathsByHostEnabled(Host host, int min, int max) throws OMException {
      // The names differ here: doGetPathsByHostEnabled maps to
      // DiskPeer.doGetAllPathsByHostEnabled. Renaming either side must keep this mapping, and only
      // OMException is declared.
      return DiskPeer.doGetAllPathsByHostEnabled(host, min, max);
   }
}
