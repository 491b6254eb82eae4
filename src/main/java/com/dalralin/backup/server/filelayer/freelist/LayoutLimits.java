package com.dalralin.backup.server.filelayer.freelist;

/**
 * Limits of the cache of data file pages.
 */
public class LayoutLimits
{
	/** The number of data pages a disk safe keeps open. */
	public static final int CAPACITY = 64;

	private LayoutLimits()
	{
	}

	public static int getCapacity()
	{
		return CAPACITY;
	}
}
