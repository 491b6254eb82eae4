/*
 * Implements PartitionPeerClient by delegating each method to a PartitionPeer static call with the
 * same arguments in the same order and returning its result unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.PartitionPeer;
import com.dalralin.util.om.Records;

public class PartitionPeerClientImpl extends PeerClientImpl implements PartitionPeerClient {
	public Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetAllDisk(disk, offset, limit);
	}
	
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetAllHost(host, offset, limit);
	}
	
	public Records doGetByCPUser(CPUser cpUser, Host host, int offset, int limit) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetByCPUser(cpUser, host, offset, limit);
	}
	
	/**
	 * Offset and limit come first and flags last, which matches the interface order.
	 */
	public Records doGetByFlags(int offset, int limit, int flags) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetByFlags(offset, limit, flags);
	}
	
	/**
	 * The String key and host pass straight through; the lookup and its not-found handling belong
	 * to the peer.
	 */
	public Partition doGetByPK(String pk, Host host) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetByPK(pk, host);
	}
	
	public Records doGetAllHostEnabledType(Host host, int offset, int limit, int type) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetAllHostEnabledType(host, offset, limit, type);
	}
	
	public Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException{
		return PartitionPeer.doGetAllHostEnabled(host, offset, limit);
	}

	@Override
	public Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException {
		return PartitionPeer.doGetAllPathsByHostEnabled(host, offset, limit);
	}
}
