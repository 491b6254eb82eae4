package com.dalralin.backup.server;

/** The version of this build; cluster nodes compare it with the control server's. */
public final class ServerBuild
{
	private static final String VERSION = "1.0";
	private static final String REVISION_DATE = "2026-12-12";

	private ServerBuild()
	{
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public static String getRevisionDate()
	{
		return REVISION_DATE;
	}
}
