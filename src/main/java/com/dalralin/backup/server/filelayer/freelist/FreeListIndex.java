package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * The index of the free space of the pages of a data file, kept in the
 * data file's free-list side file (FreeListLayer).
 */
public class FreeListIndex
{
	protected FreeListLayer layer;

	protected FreeListIndex(FreeListLayer layer)
	{
		this.layer = layer;
	}

	/**
	 * Empty the index and its file.
	 */
	public void clear()
		throws FileLayerException
	{
		this.layer.clear();
	}

	/**
	 * Enter the free space of a page.
	 */
	public void addBlock(FreeListFile page)
		throws FileLayerException, DirtyException
	{
		this.layer.addFreeBlock(page);
	}

	/**
	 * Save and close the index file.
	 */
	public void release()
		throws FileLayerException
	{
		this.layer.close();
	}

	@Override
	public String toString()
	{
		return this.layer.toString();
	}
}
