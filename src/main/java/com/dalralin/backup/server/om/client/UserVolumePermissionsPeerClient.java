/*
 * Declares client operations on permission records that pair a user with a volume. It covers one
 * record by user and volume objects or by their two UUIDs, paged lists by either side, and bulk
 * deletes keyed by a single UUID.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserVolumePermissionsPeerClient extends PeerClient { 

	public Records doGetByUser(User user, int page, int itemsPerPage) throws OMException, OMNotFoundException;

	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException;

	public Records doGetByVolume(Volume volume, int page, int itemsPerPage) throws OMException, OMNotFoundException;
	
	/**
	 * Looks up by the two raw UUIDs rather than by loaded User and Volume objects.
	 */
	public UserVolumePermissions doGetByPK(UUID userUuid, UUID volumeUuid) throws OMException, OMNotFoundException;
		
	public int doDeleteAllByUser(UUID userUuid) throws OMException;
    
	public int doDeleteAllByVolume(UUID userUuid) throws OMException;
	
}
