/*
 * Declares the lookups and bulk deletes for user-to-host permission entries reached through a peer
 * client. An entry is keyed by two UUIDs, user first and then host, and can also be fetched from
 * User and Host objects. Deletes by host or by user take a single UUID and return an int.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserHostPermissionsPeerClient extends PeerClient
{

	public int doDeleteAllByHost(UUID uuid) throws OMException;

	public int doDeleteAllByUser(UUID uuid) throws OMException;

	public Records doGetByHost(UUID uuid, int offset, int count)
			throws OMException, OMNotFoundException;

	public UserHostPermissions doGetByPK(UUID user_uuid, UUID host_uuid)
			throws OMException, OMNotFoundException;

	public Records doGetByUser(User user, int offset, int count)
			throws OMException, OMNotFoundException;

	public UserHostPermissions doGetByUserHost(User user, Host host)
			throws OMException, OMNotFoundException;

}
