package com.dalralin.backup.server.filelayer.record;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache3.PartitionCursor;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.FreeListFile;
import com.dalralin.backup.server.filelayer.freelist.PagedFile;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;

/**
 * Writes the journal of a disk safe: appends the entries of the blocks of
 * a recovery point, writes the record addresses of their data, and frees
 * the data records of the entries a merge collected.
 */
public class BlockWriter
{
	private PartitionFileLayer layer;
	private QuotaTracker quota;
	private BlockReader reader;

	public BlockWriter(PartitionFileLayer layer)
	{
		this(layer, null);
	}

	public BlockWriter(PartitionFileLayer layer, QuotaTracker quota)
	{
		this.layer = layer;
		this.quota = quota;
		this.reader = new BlockReader(layer);
	}

	/**
	 * Append the entry to the journal; bp receives its slot.
	 */
	public void writeEntry(BlockPointer bp, BlockEntry be)
		throws FileLayerException, DirtyException
	{
		this.reader.append(bp, be, this.quota);
	}

	/**
	 * Write the record address of the entry's data into the journal slot.
	 */
	public void writeAddress(BlockPointer bp, RecordAddress ra)
		throws FileLayerException, DirtyException
	{
		this.reader.writeAddress(bp, ra);
	}

	/**
	 * Free the data record of a block whose journal entry was collected.
	 */
	public void writeEntry(RecordAddress ra, long blockNumber)
		throws FileLayerException, DirtyException
	{
		PartitionCursor cursor = this.layer.createCursor();
		if (!cursor.hasIndex(ra.fileNumber))
			throw new FileLayerException("block " + blockNumber + ": record " + ra + " is in no data file");
		PagedFile file = cursor.get(ra.fileNumber);
		BlockCache cache = this.layer.getPrimaryCache();
		FreeListFile page = (FreeListFile) cache.get(file, (int) ra.pageNumber);
		try
		{
			page.freeBlock(ra, null, page.getBlockSize());
		}
		finally
		{
			cache.release(page);
		}
	}

	public BlockReader getReader()
	{
		return this.reader;
	}

	public void close()
		throws FileLayerException
	{
		this.reader.close();
	}
}
