package com.dalralin.backup.server;

import java.io.File;

/** Tells which kind of operating system the server runs on. */
public final class OSCheck
{
	private OSCheck()
	{
	}

	public static boolean isUnix()
	{
		return File.separatorChar == '/';
	}
}
