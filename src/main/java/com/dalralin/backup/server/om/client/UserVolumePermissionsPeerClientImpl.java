/*
 * Implements UserVolumePermissionsPeerClient by forwarding every call, arguments unchanged, to the
 * static method of the same name on UserVolumePermissionsPeer and returning its result. The class
 * holds no state of its own, so results, paging and thrown exceptions all come from that peer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserVolumePermissions;
import com.dalralin.backup.server.om.UserVolumePermissionsPeer;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserVolumePermissionsPeerClientImpl extends PeerClientImpl implements UserVolumePermissionsPeerClient {
	public UserVolumePermissionsPeerClientImpl() {
	}
	
	public UserVolumePermissions doGetByPK(UUID userUuid, UUID volumeUuid) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByPK(userUuid, volumeUuid);
	}

	/**
	 * page and itemsPerPage are not checked here; whatever values the caller gives reach the peer
	 * as they are.
	 */
	public Records doGetByUser(User user, int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUser(user, page, itemsPerPage);
	}

	public UserVolumePermissions doGetByUserVolume(User user, Volume volume) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByUserVolume(user, volume);
	}

	public Records doGetByVolume(Volume volume, int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return UserVolumePermissionsPeer.doGetByVolume(volume, page, itemsPerPage);
	}

	public int doDeleteAllByUser(UUID userUuid) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByUser(userUuid);
	}

	/**
	 * The single UUID argument is passed straight to
	 * UserVolumePermissionsPeer.doDeleteAllByVolume, and the int returned is the peer's value.
	 */
	public int doDeleteAllByVolume(UUID userUuid) throws OMException {
		return UserVolumePermissionsPeer.doDeleteAllByVolume(userUuid);
	}

	
}
