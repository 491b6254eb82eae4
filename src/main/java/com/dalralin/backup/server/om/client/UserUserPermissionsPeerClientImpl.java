/*
 * Implements UserUserPermissionsPeerClient as a thin pass-through: every method hands its
 * arguments unchanged to the static method of the same name on UserUserPermissionsPeer and returns
 * that result. No fields are kept, so any paging, lookup failure such as OMNotFoundException, or
 * delete outcome comes from the peer.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.backup.server.om.UserUserPermissionsPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserUserPermissionsPeerClientImpl extends PeerClientImpl implements UserUserPermissionsPeerClient {
	public UserUserPermissionsPeerClientImpl() {
	}

	public Records doGetByAdmin(User administrator, int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByAdmin(administrator, page, itemsPerPage);
	}

	/**
	 * Takes the two UUIDs directly, whereas doGetByUserAdmin takes User objects; both reach the
	 * peer unchanged.
	 */
	public UserUserPermissions doGetByPK(UUID userUuid, UUID administratorUuid) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByPK(userUuid, administratorUuid);
	}

	public Records doGetByUser(User user, int page, int itemsPerPage) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByUser(user, page, itemsPerPage);
	}

	public UserUserPermissions doGetByUserAdmin(User user, User administrator) throws OMException, OMNotFoundException {
		return UserUserPermissionsPeer.doGetByUserAdmin(user, administrator);
	}

	/**
	 * The int returned by each delete method is whatever the peer returns; nothing is added or
	 * checked here.
	 */
	public int doDeleteAllByUserOrAdmin(UUID uuid) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(uuid);
	}

	public int doDeleteAllByUser(UUID uuid) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByUser(uuid);
	}

	public int doDeleteAllByAdmin(UUID uuid) throws OMException {
		return UserUserPermissionsPeer.doDeleteAllByAdmin(uuid);
	}

}
