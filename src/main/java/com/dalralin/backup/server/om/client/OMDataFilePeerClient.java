/*
 * Declares deletes of data file records by set or by set and device, lookups by storage disk, by
 * set, and by set, host and device, and a single fetch by key within a set and partition.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface OMDataFilePeerClient extends PeerClient {

	int doDeleteAllSet(Set set) throws OMException;

	int doDeleteAllSetDevice(Set set, BaseDevice device) throws OMException;

	Records doGetByDisk(StorageDisk disk, int offset, int limit) throws OMException, OMNotFoundException;

	OMDataFile doGetByPK(long pk, Set set, Partition partition) throws OMException, OMNotFoundException;
	
	/**
	 * The implementation reads the long as setID, the UUID as hostID, the String as the device
	 * UUID and the two ints as argFlags, argFlags1.
	 */
	Records doGetBySetHostDevice(long pk, UUID uuid, String uuidString,int offset, int setID) throws OMException, OMNotFoundException;
	
	Records doGetBySet(Set set, int offset, int setID) throws OMException, OMNotFoundException;
}
