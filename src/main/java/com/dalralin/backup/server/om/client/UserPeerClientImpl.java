/*
 * Implements UserPeerClient by passing each call, with its arguments unchanged, to the static
 * UserPeer method of the same name. Query results come back exactly as UserPeer returns them.
 * doSetUserFlags is the one method that drops UserPeer's result and returns 0. No fields, caching
 * or checks are added here, so a missing user, a null name or an odd offset and count are handled
 * by UserPeer alone.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UserPeer;
import com.dalralin.backup.server.om.UsersFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class UserPeerClientImpl extends PeerClientImpl implements
		UserPeerClient
{

	@Override
	public Records doGetAllAdminsByUser(UUID user_uuid, int offset, int count)
			throws OMException, OMNotFoundException
	{
		// The user's UUID, offset and count go through in that order; swapping offset and count
		// compiles but asks for a different page.
		return UserPeer.doGetAllAdminsByUser(user_uuid, offset, count);
	}

	@Override
	public Records doGetAllByHost(UUID host_uuid, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserPeer.doGetAllByHost(host_uuid, offset, count);
	}

	@Override
	public Records doGetAllByVolume(UUID volume_uuid, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserPeer.doGetAllByVolume(volume_uuid, offset, count);
	}

	@Override
	public Records doGetAllOrderByUserName(int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserPeer.doGetAllOrderByUserName(offset, count);
	}

	@Override
	public Records doGetAllUsersByAdmin(UUID admin_uuid, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserPeer.doGetAllUsersByAdmin(admin_uuid, offset, count);
	}

	@Override
	public Records doGetByFlags(int flags, int offset, int count)
			throws OMException, OMNotFoundException
	{
		return UserPeer.doGetByFlags(flags, offset, count);
	}

	@Override
	public User doGetByPK(UUID user_uuid) throws OMException,
			OMNotFoundException
	{
		return UserPeer.doGetByPK(user_uuid);
	}

	@Override
	public User doGetByUsername(String userName) throws OMException,
			OMNotFoundException
	{
		// The user name reaches UserPeer exactly as given, with no trimming or case change at this
		// layer.
		return UserPeer.doGetByUsername(userName);
	}

	@Override
	public Records doSearchByUserName(String searchString, int offset, int count)
			throws OMException, OMNotFoundException
	{
		// searchString is passed as typed, so any pattern or wildcard handling happens in
		// UserPeer.
		return UserPeer.doSearchByUserName(searchString, offset, count);
	}

	@Override
	public int doSetUserFlags(UUID user_uuid, int flags, boolean enabled)
			throws OMException, OMNotFoundException
	{
		// Whether enabled sets or clears the given flag bits is decided in UserPeer. This method
		// only replaces its result with a fixed 0.
		UserPeer.doSetUserFlags(user_uuid, flags, enabled);
		return 0;
	}

	@Override
	public Records doGetByUsersFilter(UsersFilter filter, int offset, int count)
			throws OMException, OMNotFoundException
	{
		// The filter object is handed over by reference, not copied, and offset and count keep
		// their positions.
		return UserPeer.doGetByUsersFilter(filter, offset, count);
	}
}
