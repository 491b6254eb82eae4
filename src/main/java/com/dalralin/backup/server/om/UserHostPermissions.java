/*
 * Permission record tying a user to a host; hasPermissions is true when the stored permission bits
 * are nonzero.
 */
package com.dalralin.backup.server.om;

public class UserHostPermissions extends BaseUserHostPermissions {

	private static final long serialVersionUID = 1L;
	
	public UserHostPermissions(User user, Host comp) {
		super(user, comp);
	}
	
	public UserHostPermissions(User user, Host comp, int permissions) {
		super(user,comp,permissions);
	}
	
	public boolean hasPermissions() {
		if(permissions != 0)
			return true;
		else
			return false;
	}

}
