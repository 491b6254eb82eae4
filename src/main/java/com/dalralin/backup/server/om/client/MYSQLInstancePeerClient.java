/*
 * Declares MySQL instance lookups by host, by host and partition, and by UUID, plus a bulk delete
 * of a host's instances that returns a count.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface MYSQLInstancePeerClient  extends PeerClient {
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;
	public Records doGetAllHostPartitionPath(Host host,Partition partition, int offset, int limit) throws OMException, OMNotFoundException;

	public MYSQLInstance doGetByPK(UUID uuid) throws OMException, OMNotFoundException;
	/**
	 * Declares only OMException, so a host with no instances is not a not-found case at this
	 * level.
	 */
	public int doDeleteAllHost(Host host) throws OMException;
}
