package com.dalralin.backup.server.web.archiverun;

/** Flow flag of the archive pages; it stays false. */
public class ControlFlags
{
	public static boolean alternateFlow;
}
