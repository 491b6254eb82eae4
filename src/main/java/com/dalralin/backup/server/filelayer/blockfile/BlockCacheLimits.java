package com.dalralin.backup.server.filelayer.blockfile;

/**
 * Limits of the cache of journal pages.
 */
public class BlockCacheLimits
{
	/** The number of journal pages a disk safe keeps open. */
	public static final int CAPACITY = 64;

	private BlockCacheLimits()
	{
	}

	public static int getCapacity()
	{
		return CAPACITY;
	}
}
