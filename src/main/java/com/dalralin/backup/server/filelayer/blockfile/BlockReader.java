package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Access to the journal of a disk safe: reads the entry and the record
 * address of a journal slot, and appends entries for BlockWriter. Pages
 * are taken from the disk safe's journal page cache.
 */
public class BlockReader
{
	private static Logger log = Logger.getLogger(BlockReader.class.getName());

	private PartitionFileLayer layer;
	private int firstFreePage;

	public BlockReader(PartitionFileLayer layer)
	{
		this.layer = layer;
		this.firstFreePage = 0;
	}

	private IndexFile journal()
	{
		return this.layer.getJournal();
	}

	private BlockCache cache()
	{
		return this.layer.getSecondaryCache();
	}

	/**
	 * Read the entry and the record address of the journal slot.
	 *
	 * @return True if the entry holds data.
	 */
	public boolean read(BlockPointer bp, BlockEntry be, RecordAddress ra)
		throws FileLayerException, DirtyException, CorruptBlockException
	{
		BlockFileLayer page = cache().getBlock(journal(), (int) bp.offset);
		try
		{
			return page.readBlock(bp, be, ra);
		}
		finally
		{
			cache().releaseBlock(page);
		}
	}

	public boolean readBlock(BlockPointer bp, BlockEntry be, RecordAddress ra)
		throws FileLayerException, DirtyException, CorruptBlockException
	{
		return read(bp, be, ra);
	}

	/**
	 * Append the entry to the first journal page with a free slot, adding a
	 * page when all are full; bp receives the slot.
	 */
	public synchronized void append(BlockPointer bp, BlockEntry be, QuotaTracker quota)
		throws FileLayerException, DirtyException
	{
		IndexFile journal = journal();
		while (true)
		{
			for (int i = this.firstFreePage; i < journal.getPageCount(); i++)
			{
				BlockFileLayer page = cache().getBlock(journal, i);
				try
				{
					if (!page.isEmpty())
					{
						page.appendBlock(bp, be);
						return;
					}
				}
				finally
				{
					cache().releaseBlock(page);
				}
				this.firstFreePage = i + 1;
			}
			BlockFileLayer page = new BlockFileLayer();
			page.resize(journal.getPageSize());
			page.setWritable(true);
			journal.allocatePage(page, quota);
			page.save();
			if (log.isDebugEnabled())
				log.debug("journal page " + (journal.getPageCount() - 1) + " added to " + this.layer);
		}
	}

	/**
	 * Write the record address of the data block into the journal slot.
	 */
	public void writeAddress(BlockPointer bp, RecordAddress ra)
		throws FileLayerException, DirtyException
	{
		BlockFileLayer page = cache().getBlock(journal(), (int) bp.offset);
		try
		{
			page.writeData(bp, ra);
		}
		finally
		{
			cache().releaseBlock(page);
		}
	}

	/**
	 * @return The number of journal pages.
	 */
	public int getCount()
	{
		return journal().getPageCount();
	}

	/**
	 * @return The descriptions of the journal pages.
	 */
	public List getBlocks()
		throws FileLayerException, DirtyException
	{
		List blocks = new Vector();
		for (int i = 0; i < getCount(); i++)
		{
			BlockFileLayer page = cache().getBlock(journal(), i);
			try
			{
				blocks.add(page.toString());
			}
			finally
			{
				cache().releaseBlock(page);
			}
		}
		return blocks;
	}

	/**
	 * Log the journal.
	 */
	public void dump()
	{
		if (log.isDebugEnabled())
			log.debug(journal());
	}

	/**
	 * Save the journal's header; the journal stays open with its disk safe.
	 */
	public void close()
		throws FileLayerException
	{
		journal().save();
	}
}
