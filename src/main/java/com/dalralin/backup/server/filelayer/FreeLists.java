package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.freelist.BlockLayout;

/**
 * The free-list computations, as FLDriver names them.
 */
public class FreeLists
{
	private FreeLists()
	{
	}

	/**
	 * The allocation of the pages of a data file to size classes: see
	 * BlockLayout (computeAllocation, mapAllocation).
	 */
	public static class FreeList
		extends BlockLayout
	{
		private FreeList()
		{
		}
	}
}
