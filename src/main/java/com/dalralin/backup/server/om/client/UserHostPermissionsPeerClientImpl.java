/*
 * Implements UserHostPermissionsPeerClient by handing each call to the static
 * UserHostPermissionsPeer method of the same name, with the same arguments, and returning its
 * result unchanged. The class declares no fields and adds no checks. Behaviour for unknown users
 * or hosts, null arguments and page windows is therefore whatever UserHostPermissionsPeer gives.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserHostPermissions;
import com.dalralin.backup.server.om.UserHostPermissionsPeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserHostPermissionsPeerClientImpl extends PeerClientImpl implements
		UserHostPermissionsPeerClient
{

	@Override
	public int doDeleteAllByHost(UUID uuid) throws OMException
	{
		return UserHostPermissionsPeer.doDeleteAllByHost(uuid);
	}

	@Override
	public int doDeleteAllByUser(UUID uuid) throws OMException
	{
		return UserHostPermissionsPeer.doDeleteAllByUser(uuid);
	}

	@Override
	public Records doGetByHost(UUID uuid, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserHostPermissionsPeer.doGetByHost(uuid, offset, count);
	}

	@Override
	public UserHostPermissions doGetByPK(UUID user_uuid, UUID host_uuid)
			throws OMException, OMNotFoundException
	{
		// The two UUIDs keep their order, user then host. Both have the same type, so swapping
		// them compiles but asks for a different pair.
		return UserHostPermissionsPeer.doGetByPK(user_uuid, host_uuid);
	}

	@Override
	public Records doGetByUser(User user, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserHostPermissionsPeer.doGetByUser(user, offset, count);
	}

	@Override
	public UserHostPermissions doGetByUserHost(User user, Host host)
			throws OMException, OMNotFoundException
	{
		return UserHostPermissionsPeer.doGetByUserHost(user, host);
	}
}
