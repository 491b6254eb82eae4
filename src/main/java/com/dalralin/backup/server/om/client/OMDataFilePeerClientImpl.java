/*
 * Implements OMDataFilePeerClient by forwarding each call to the OMDataFilePeer static method of
 * the same name. Arguments go through in order, and the peer's count, record list or single
 * OMDataFile is returned as is.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMDataFilePeer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class OMDataFilePeerClientImpl extends PeerClientImpl implements OMDataFilePeerClient{

	public int doDeleteAllSet(Set argSet) throws OMException{
		return OMDataFilePeer.doDeleteAllSet(argSet);
	}
	
	public int doDeleteAllSetDevice(Set argSet, BaseDevice argBaseDevice) throws OMException{
		return OMDataFilePeer.doDeleteAllSetDevice(argSet, argBaseDevice);
	}
	
	/**
	 * The two ints are handed on in order; callers using the interface know them as offset and
	 * limit.
	 */
	public Records doGetByDisk(StorageDisk argStorageDisk, int argFlags, int argFlags1) throws OMException, OMNotFoundException{
		return OMDataFilePeer.doGetByDisk(argStorageDisk, argFlags, argFlags1);
	}
	
	public OMDataFile doGetByPK(long argLong, Set argSet, Partition argPartition) throws OMException, OMNotFoundException{
		return OMDataFilePeer.doGetByPK(argLong, argSet, argPartition);
	}
	
	/**
	 * The arguments reach the peer as set id, host UUID, device UUID string and two ints, in that
	 * order, with no conversion here.
	 */
	public Records doGetBySetHostDevice(long setID, UUID hostID, String deviceUUID,int argFlags, int argFlags1) throws OMException, OMNotFoundException{
		return OMDataFilePeer.doGetBySetHostDevice(setID, hostID, deviceUUID, argFlags, argFlags1);
	}
	
	public Records doGetBySet(Set argSet, int argFlags, int argFlags1) throws OMException, OMNotFoundException{
		return OMDataFilePeer.doGetBySet(argSet, argFlags, argFlags1);
	}
}
