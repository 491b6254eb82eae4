/*
 * Implements MYSQLInstancePeerClient by passing each argument straight to the MYSQLInstancePeer
 * static method of the same name and returning its result as is; the object itself holds no
 * fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.MYSQLInstancePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class MYSQLInstancePeerClientImpl extends PeerClientImpl implements MYSQLInstancePeerClient {
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHost(host, offset, limit);
	}
	
	public Records doGetAllHostPartitionPath(Host host,Partition partition, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetAllHostPartitionPath(host, partition, offset, limit);
	}
	
	public MYSQLInstance doGetByPK(UUID uuid) throws OMException, OMNotFoundException {
		return MYSQLInstancePeer.doGetByPK(uuid);
	}

	
	/**
	 * The int returned is the peer's count, passed on unchanged.
	 */
	public int doDeleteAllHost(Host host) throws OMException {
		return MYSQLInstancePeer.doDeleteAllHost(host);
	}


}
