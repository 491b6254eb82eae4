package com.dalralin.backup.server.web.screens;

/** The server's settings, as system properties. */
public class SystemSettings
{
	/** True if the system property of the name is "true". */
	public static boolean getBoolean(String name)
	{
		return Boolean.getBoolean(name);
	}
}
