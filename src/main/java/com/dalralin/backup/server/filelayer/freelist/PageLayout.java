package com.dalralin.backup.server.filelayer.freelist;

/**
 * The page sizes of a data file: see BlockLayout.
 */
public class PageLayout
	extends BlockLayout
{
	private PageLayout()
	{
	}
}
