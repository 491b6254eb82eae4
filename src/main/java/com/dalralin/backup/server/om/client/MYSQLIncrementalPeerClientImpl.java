/*
 * Implements MYSQLIncrementalPeerClient by forwarding each call to the MYSQLIncrementalPeer static
 * method of the same name, with arguments in the order received and the peer's result returned
 * unchanged. Apart from a static log4j logger, the class holds no fields.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLIncrementalPeer;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.om.Records;

import org.apache.log4j.Logger;

public class MYSQLIncrementalPeerClientImpl extends PeerClientImpl implements MYSQLIncrementalPeerClient {
	private static Logger logger = Logger.getLogger(MYSQLIncrementalPeerClientImpl.class.getName());
	@Override
	public Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllHost(host, offset, limit);
	}

	/**
	 * The object-keyed lookup; the overload below reaches a peer method of the same name with
	 * seven primitive and String values.
	 */
	@Override
	public MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByPK(instance, partition,incremental, set);
	}
	
	public MYSQLIncremental doGetByPK(long hostID, long setID, long deviceID,long incrementalID,String database,long instanceID,long toLSN) throws com.dalralin.backup.server.om.OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByPK(hostID,setID,deviceID,incrementalID,database,instanceID,toLSN);
	}
	
	@Override
	public Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException, OMNotFoundException {

		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(instance, host, set, offset, limit);
	}

	@Override
	public int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException {

		return MYSQLIncrementalPeer.doDeleteAllByIncremental(incremental);
	}
	
	/**
	 * Its parameters are named notFlags, offset, limit and reach the peer in exactly those
	 * positions. The interface lists the same slots as flags, limit, offset, so a caller going
	 * through the interface fills them by position.
	 */
	public Records doGetAllByHostPartitionSetNotFlags(Host host,Set set, Partition partition, int notFlags, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByHostPartitionSetNotFlags(host,set,partition,notFlags,offset,limit);   
	}
	
	/**
	 * Named offset, limit here but limit, offset in the interface; the values are forwarded by
	 * position.
	 */
	public Records doGetAllByIncremental( Incremental incremental, int offset, int limit) throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByIncremental(incremental, offset, limit);   
	}
	
	@Override
	public MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental)
			throws OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetByInstanceIncremental(instance,incremental);
	}
	
	/**
	 * A count query; offset and limit are still forwarded to the peer, even though a single int
	 * comes back.
	 */
	public int doGetCountByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException {
		return MYSQLIncrementalPeer.doGetCountByInstanceHostSet(instance,host,set,offset,limit);
	}
	
	/**
	 * The raw-id list query keeps limit before offset, which matches its declaration in the
	 * interface.
	 */
	public Records doGetAllByInstanceHostSet(long hostID, long setID, long instanceID,long device_id, long incrementalID, int limit, int offset) throws com.dalralin.backup.server.om.OMException, OMNotFoundException {
		return MYSQLIncrementalPeer.doGetAllByInstanceHostSet(hostID,setID,instanceID,device_id,incrementalID,limit,offset);
	}
	
	/**
	 * Like doGetAllByHostSet below, it is named offset, limit here but limit, offset in the
	 * interface, and the values are forwarded by position.
	 */
	public Records doGetAllByInstance(MYSQLInstance instance, int offset, int limit) throws OMException, OMNotFoundException{
		return MYSQLIncrementalPeer.doGetAllByInstance(instance, offset, limit);
	}
	
	public Records doGetAllByHostSet(Host host, Set set, int offset, int limit)throws OMException, OMNotFoundException{
		return MYSQLIncrementalPeer.doGetAllByHostSet(host, set, offset, limit);
	}
}
