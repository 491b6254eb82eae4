package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockfile.BlockFileLayer;
import com.dalralin.backup.server.filelayer.blockfile.IndexFile;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

import java.util.Map;

/**
 * Goes through the journal of a disk safe page by page and collects the
 * entries of one recovery point (their key), freeing their slots.
 */
public class BlockScanner
{
	private PartitionFileLayer layer;

	public BlockScanner(PartitionFileLayer layer)
	{
		this.layer = layer;
	}

	/**
	 * @return The journal.
	 */
	public IndexFile getRecordFile()
	{
		return this.layer.getJournal();
	}

	/**
	 * @return The number of entries of a journal page.
	 */
	public int getCapacity()
	{
		return getRecordFile().getPageSize();
	}

	/**
	 * Collect the entries of the page that carry the key: each goes into the
	 * map with its record address, and its slot is freed.
	 *
	 * @return The number of entries collected.
	 */
	public int scan(long page, long key, Map collected)
		throws FileLayerException, DirtyException
	{
		BlockCache cache = this.layer.getSecondaryCache();
		BlockFileLayer journalPage = cache.getBlock(getRecordFile(), (int) page);
		try
		{
			return journalPage.collectByKey(key, collected);
		}
		finally
		{
			cache.releaseBlock(journalPage);
		}
	}

	/**
	 * Save the journal's header; the journal stays open with its disk safe.
	 */
	public void close()
		throws FileLayerException
	{
		getRecordFile().save();
	}
}
