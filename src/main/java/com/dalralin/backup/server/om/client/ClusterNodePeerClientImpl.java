/*
 * Fulfils ClusterNodePeerClient by handing each call to the static ClusterNodePeer method of the
 * same name, with arguments and results passed through untouched. It adds no fields of its own.
 * Any handling of null input, empty results or failures therefore happens in ClusterNodePeer, and
 * exceptions from it propagate to the caller as they are.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.ClusterNodePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

public class ClusterNodePeerClientImpl extends PeerClientImpl implements ClusterNodePeerClient {
   @Override
   public Records doGetAllOrderByHostName(int min, int max) throws OMException, OMNotFoundException {
      // min and max go through unchanged; any check of their values happens in ClusterNodePeer,
      // not here.
      return ClusterNodePeer.doGetAllOrderByHostName(min, max);
   }

   @Override
   public ClusterNode doGetByPK(UUID id) throws OMException, OMNotFoundException {
      return ClusterNodePeer.doGetByPK(id);
   }

   @Override
   public Records doGetAllByServerType(ServerType serverType, int min, int max) throws OMException, OMNotFoundException {
      return ClusterNodePeer.doGetAllByServerType(serverType, min, max);
   }

   @Override
   public Records doGetAllByPublicKey(PublicKey publicKey, int min, int max) throws OMException, OMNotFoundException {
      return ClusterNodePeer.doGetAllByPublicKey(publicKey, min, max);
   }

   @Override
   public ClusterNode doGetByHostName(String hostName) throws OMException, OMNotFoundException {
      // The host name is not trimmed or normalised before the lookup, so callers must pass it in
      // the form ClusterNodePeer expects.
      return ClusterNodePeer.doGetByHostName(hostName);
   }
}
