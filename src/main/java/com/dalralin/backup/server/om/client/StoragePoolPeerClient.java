/*
 * Declares the storage pool lookups a caller can run through a peer client: one pool by its UUID
 * key or by name, or pages of pools listed by name, by cluster node, or by both a name and a node.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface StoragePoolPeerClient extends PeerClient
{

	/**
	 * Paged lookups take an offset and a count and return Records. Single lookups return a
	 * StoragePoolPeer row as a StoragePool, and both kinds declare OMNotFoundException as well as
	 * OMException.
	 */
	public Records doGetAllOrderByName(int offset, int count)
			throws OMException, OMNotFoundException;

	public StoragePool doGetByPK(UUID uuid) throws OMException,
			OMNotFoundException;

	public StoragePool doGetByStoragePoolName(String storagePoolName)
			throws OMException, OMNotFoundException;

	public Records doGetAllByClusterNode(ClusterNode node, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetByStoragePoolNameAndClusterNode(String storagePoolName,
			ClusterNode node, int offset, int count) throws OMException,
			OMNotFoundException;

}
