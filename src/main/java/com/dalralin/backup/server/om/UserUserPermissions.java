/*
 * Record tying a user to an admin user; User.canAdminUser treats its presence as granting admin
 * rights.
 */
package com.dalralin.backup.server.om;

public class UserUserPermissions extends BaseUserUserPermissions {

	private static final long serialVersionUID = 1L;
	
	public UserUserPermissions(User user, User admin) {
		super(user, admin);
	}
}
