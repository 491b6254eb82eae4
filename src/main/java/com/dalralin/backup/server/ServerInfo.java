package com.dalralin.backup.server;

import org.apache.log4j.Logger;

/** What kind of server this is, and how much it reports; the flags follow the root logger's level. */
public final class ServerInfo
{
	private ServerInfo()
	{
	}

	public static ServerType getServerType()
	{
		return BUServer.getServerType();
	}

	public static boolean isDebugMode()
	{
		return Logger.getRootLogger().isDebugEnabled();
	}

	public static boolean isVerboseLogging()
	{
		return isDebugMode();
	}

	public static boolean isVerbose()
	{
		return isDebugMode();
	}

	public static boolean isDetailedErrors()
	{
		return isDebugMode();
	}

	public static boolean isStackCheckEnabled()
	{
		return false;
	}
}
