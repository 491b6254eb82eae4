/*
 * Implements StoragePoolPeerClient by passing each call, with its arguments unchanged, to the
 * static StoragePoolPeer method of the same name and returning that result as it comes. The class
 * declares no fields and adds no checks or caching. So what happens for a missing pool, a null
 * name or node, or an out-of-range offset and count depends wholly on StoragePoolPeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.StoragePoolPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class StoragePoolPeerClientImpl extends PeerClientImpl implements
		StoragePoolPeerClient
{

	@Override
	public Records doGetAllOrderByName(int offset, int count)
			throws OMException, OMNotFoundException
	{
		return StoragePoolPeer.doGetAllOrderByName(offset, count);
	}

	@Override
	public StoragePool doGetByPK(UUID uuid) throws OMException,
			OMNotFoundException
	{
		return StoragePoolPeer.doGetByPK(uuid);
	}

	@Override
	public StoragePool doGetByStoragePoolName(String storagePoolName)
			throws OMException, OMNotFoundException
	{
		return StoragePoolPeer.doGetByStoragePoolName(storagePoolName);
	}

	@Override
	public Records doGetAllByClusterNode(ClusterNode node, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return StoragePoolPeer.doGetAllByClusterNode(node, offset, count);
	}

	@Override
	public Records doGetByStoragePoolNameAndClusterNode(String storagePoolName,
			ClusterNode node, int offset, int count) throws OMException,
			OMNotFoundException
	{
		// Arguments keep the interface order of name, node, offset, count. Offset and count are
		// both ints, so swapping them still compiles but asks for a different page.
		return StoragePoolPeer.doGetByStoragePoolNameAndClusterNode(
				storagePoolName, node, offset, count);
	}

}
