package com.dalralin.backup.server.filelayer.freelist;

/**
 * The size classes of the free lists of a data file: see BlockLayout.
 */
public class TableLayout
	extends BlockLayout
{
	private TableLayout()
	{
	}
}
