/*
 * Declares the lookups, counts and deletes for MySQL incremental records, returning single
 * MYSQLIncremental objects or Records lists keyed by instance, host, set, partition and
 * incremental. Every method except the count also declares OMNotFoundException.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

public interface MYSQLIncrementalPeerClient extends PeerClient {

	Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException;
	MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException;
	/**
	 * A raw-key variant of doGetByPK that takes seven values (host, set and device ids,
	 * incremental id, database name, instance id and an LSN bound) in place of the four entity
	 * objects.
	 */
	public MYSQLIncremental doGetByPK(long hostID, long setID, long deviceID,long incrementalID,String database,long instanceID,long toLSN) throws com.dalralin.backup.server.om.OMException, OMNotFoundException ;
	
	MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental) throws OMException, OMNotFoundException;
	Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException, OMNotFoundException;
	int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException;
	/**
	 * The last two ints are named limit, offset here. The shown implementation names them offset,
	 * limit and passes them to the peer in that order, so position, not name, decides what the
	 * peer sees.
	 */
	public Records doGetAllByHostPartitionSetNotFlags(Host host,Set set, Partition partition, int flags, int limit, int offset) throws OMException, OMNotFoundException ;
	public Records doGetAllByIncremental(Incremental incremental, int limit, int offset) throws OMException, OMNotFoundException;	
	/**
	 * Takes the same two paging ints as the list queries, yet returns a plain int count.
	 */
	public int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int limit, int offset) throws OMException;
	public Records doGetAllByInstanceHostSet(long hostID, long setID, long instanceID,long device_id, long incrementalID, int limit, int offset) throws com.dalralin.backup.server.om.OMException, OMNotFoundException ;
	public Records doGetAllByInstance(MYSQLInstance instance, int limit, int offset) throws OMException, OMNotFoundException;
	public Records doGetAllByHostSet(Host host, Set set, int limit, int offset) throws OMException, OMNotFoundException;
	
}
