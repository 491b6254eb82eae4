/*
 * Record tying a user to a volume; User saves or deletes it to grant or revoke volume access.
 */
package com.dalralin.backup.server.om;

public class UserVolumePermissions extends BaseUserVolumePermissions {

	private static final long serialVersionUID = 1L;

	public UserVolumePermissions(User user, Volume volume) {
		super(user, volume);
	}
}
