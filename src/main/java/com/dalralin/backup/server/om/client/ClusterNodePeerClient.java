/*
 * Declares cluster-node lookups. List forms return Records and take min and max arguments; single
 * forms return one ClusterNode found by UUID or host name. ClusterNodePeerClientImpl below serves
 * each method through ClusterNodePeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.security.PublicKey;

public interface ClusterNodePeerClient extends PeerClient {
   /**
    * Every method here declares OMNotFoundException as well as OMException, so callers must handle
    * both, even for the list queries.
    */
   Records doGetAllOrderByHostName(int min, int max) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   Records doGetAllByServerType(ServerType serverType, int min, int max) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   Records doGetAllByPublicKey(PublicKey publicKey, int min, int max) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   ClusterNode doGetByPK(UUID id) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;

   ClusterNode doGetByHostName(String hostName) throws OMException, com.dalralin.backup.server.om.OMNotFoundException;
}
