/*
 * Declares the client operations on permission records that pair one user with an administrator
 * user. It covers fetching one record by both users or by their two UUIDs, listing records a page
 * at a time for either side, and bulk deletes by UUID that each return an int.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserUserPermissions;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserUserPermissionsPeerClient extends PeerClient { 
	public UserUserPermissions doGetByUserAdmin(User user, User administrator) throws OMException,OMNotFoundException;
	public UserUserPermissions doGetByPK(UUID userUuid, UUID administratorUuid) throws OMException,OMNotFoundException;
	public Records doGetByAdmin(User administrator, int page, int itemsPerPage) throws OMException,OMNotFoundException;
	public Records doGetByUser(User user, int page, int itemsPerPage) throws OMException,OMNotFoundException;

	public int doDeleteAllByUserOrAdmin(UUID uuid) throws OMException;
	public int doDeleteAllByUser(UUID uuid) throws OMException;
	public int doDeleteAllByAdmin(UUID uuid) throws OMException;

}
