package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebContext;

/** Rights of the user of the request the current thread serves. */
public class UserAccess
{
	/** True if the request's logged-in user is a super user. */
	public static boolean isSuperUser()
	{
		WebContext ctx = WebContext.getCurrent();
		User user = ctx == null ? null : ctx.getUser();
		return user != null && user.isSuperUser();
	}
}
