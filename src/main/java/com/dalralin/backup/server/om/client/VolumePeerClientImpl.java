/*
 * Implements VolumePeerClient by passing each call to the static method of the same name on
 * VolumePeer. Except for doChangeUsage, every method returns the peer's result unchanged. No state
 * is kept here, so lookups, paging and exceptions are all decided by VolumePeer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {
	public VolumePeerClientImpl() {
	}

	/**
	 * Whatever VolumePeer.doChangeUsage produces is not passed on; the method returns 0 once the
	 * peer call finishes without throwing, so callers learn of failure only through OMException or
	 * OMNotFoundException.
	 */
	public int doChangeUsage(Volume volume, long usedSpace) throws OMException, OMNotFoundException {
		VolumePeer.doChangeUsage(volume, usedSpace);
		return 0;
	}

	public Records doGetAllByUser(User user, int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(user, page, itemsPerPage);
	}

	public Records doGetAllOrderByName(int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllOrderByName(page, itemsPerPage);
	}

	public Volume doGetByPK(UUID uuid) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByPK(uuid);
	}

	public Records doGetByStoragePool(StoragePool storagePool, int page, int itemsPerPage) throws OMException, OMNotFoundException{
		return VolumePeer.doGetByStoragePool(storagePool, page, itemsPerPage);
	}

	public Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumeName(volumeName);
	}

	public Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		return VolumePeer.doLoadUsageAndQuota(volume);
	}

	/**
	 * The long total comes directly from the peer; no paging or filtering is applied here.
	 */
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}

	/**
	 * volumesFilter goes to the peer as given; page and itemsPerPage are not checked here.
	 */
	public Records doGetByVolumesFilter(VolumesFilter volumesFilter,int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumesFilter(volumesFilter, page, itemsPerPage);
	}

}
