/*
 * Declares the user queries and the one flag update offered through a peer client. Queries return
 * paged lists of users by host, volume, admin relation, flags, name search or UsersFilter, or
 * single users by UUID or user name. The update sets or clears flags on one user. Paged methods
 * take an offset and a count and return Records.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.UsersFilter;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface UserPeerClient extends PeerClient
{

	public Records doGetAllAdminsByUser(UUID user_uuid, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllByHost(UUID host_uuid, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllByVolume(UUID volume_uuid, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllOrderByUserName(int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetAllUsersByAdmin(UUID admin_uuid, int offset, int count)
			throws OMException, OMNotFoundException;

	public Records doGetByFlags(int flags, int offset, int count)
			throws OMException, OMNotFoundException;

	public User doGetByPK(UUID user_uuid) throws OMException,
			OMNotFoundException;

	public User doGetByUsername(String userName) throws OMException,
			OMNotFoundException;

	public Records doSearchByUserName(String searchString, int offset, int count)
			throws OMException, OMNotFoundException;

	/**
	 * The implementation returns 0 here rather than a count, so only a thrown exception tells the
	 * caller the change failed.
	 */
	public int doSetUserFlags(UUID user_uuid, int flags, boolean enabled)
			throws OMException, OMNotFoundException;

	public Records doGetByUsersFilter(UsersFilter filter, int offset,
			int count) throws OMException, OMNotFoundException;
}
