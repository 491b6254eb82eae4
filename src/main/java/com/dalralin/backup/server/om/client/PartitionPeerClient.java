/*
 * Declares partition lookups by disk, host, CPUser and flags, a single fetch by String key within
 * a host, host queries limited to enabled partitions, and a path listing for enabled partitions.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.om.Records;

public interface PartitionPeerClient extends PeerClient {
	public Records doGetAllDisk(Disk disk, int offset, int limit) throws OMException, OMNotFoundException;
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;
	public Records doGetByCPUser(CPUser cpUser, Host host, int offset, int limit) throws OMException, OMNotFoundException;
	/**
	 * Flags come after offset and limit here, rather than before them.
	 */
	public Records doGetByFlags(int offset, int limit, int flags) throws OMException, OMNotFoundException;
	public Partition doGetByPK(String pk, Host host) throws OMException, OMNotFoundException;	
	public Records doGetAllHostEnabledType(Host host, int offset, int limit, int type) throws OMException, OMNotFoundException;
	public Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException;
	
	/**
	 * Declares only OMException, so an empty result is not a not-found case for this query.
	 */
	public Records doGetPathsByHostEnabled(Host host, int offset, int limit) throws OMException;
}
