/*
 * Declares client operations on volumes: lookups by UUID or by name, and paged lists of all
 * volumes by name, by user, by storage pool or by a VolumesFilter. It also covers loading and
 * changing a volume's usage and quota, and summing disk usage across all volumes.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface VolumePeerClient extends PeerClient { 
	public Records doGetAllOrderByName(int page, int itemsPerPage) throws OMException,OMNotFoundException;
	public Volume doGetByPK(UUID uuid) throws OMException,OMNotFoundException;
	public Volume doGetByVolumeName(String volumeName) throws OMException,OMNotFoundException;
	public Records doGetAllByUser(User user, int page, int itemsPerPage) throws OMException,OMNotFoundException;
	public Volume doLoadUsageAndQuota(Volume volume) throws OMException,OMNotFoundException;
	/**
	 * usedSpace is a long, matching the long total from doSumDiskUsageAllVolumes, which takes no
	 * paging arguments.
	 */
	public int doChangeUsage(Volume volume, long usedSpace) throws OMException,OMNotFoundException;	
	public long doSumDiskUsageAllVolumes() throws OMException;	
	public Records doGetByStoragePool(StoragePool storagePool, int page, int itemsPerPage) throws OMException, OMNotFoundException;
	public Records doGetByVolumesFilter(VolumesFilter volumesFilter, int page, int itemsPerPage) throws OMException, OMNotFoundException;	
}
