package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache3.PartitionCursor;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.InvalidArgumentException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Writes stored blocks into the data files of a disk safe: a block goes to
 * a page formatted for the smallest size class that holds it; when no page
 * of that class has a free slot, a page is added, and when the last data
 * file is full, a data file is added.
 */
public class FreeListWriter
{
	/** Status of a block written. */
	public static final int WRITE_OK = 1;

	private static Logger log = Logger.getLogger(FreeListWriter.class.getName());

	private PartitionFileLayer layer;
	private QuotaTracker quota;
	private BlockDecoder reader;

	/** For each size class, the data file and page last found with a free slot. */
	private Map freePages = new HashMap();

	public FreeListWriter(PartitionFileLayer layer, QuotaTracker quota)
	{
		this.layer = layer;
		this.quota = quota;
		this.reader = new BlockDecoder(layer);
	}

	/**
	 * @return The reader of the data files.
	 */
	public BlockDecoder getReader()
	{
		return this.reader;
	}

	/**
	 * @return The data files, for the log.
	 */
	public Object getJournal()
	{
		return this.reader.getBlocks();
	}

	private int sizeClass(PagedFile file, int size)
		throws FileLayerException
	{
		try
		{
			int[] classes = BlockLayout.computeLayout(file.getRecordSize(), file.getPageSize());
			for (int i = classes.length - 1; i >= 0; i--)
			{
				if (classes[i] >= size)
					return classes[i];
			}
		}
		catch (InvalidArgumentException e)
		{
			throw new FileLayerException(e);
		}
		throw new FileLayerException("a block of " + size + " bytes is larger than the records of " + this.layer);
	}

	/**
	 * Write the stored bytes of a block into a free slot; ra receives the
	 * slot and the data record points back at the journal slot bp.
	 *
	 * @return WRITE_OK.
	 */
	public synchronized int write(RecordAddress ra, BlockPointer bp, int size, int flags, byte[] data)
		throws FileLayerException, DirtyException, InvalidArgumentException
	{
		PartitionCursor cursor = this.layer.createCursor();
		PagedFile last = cursor.last();
		int blockSize = sizeClass(last, size);
		BlockCache cache = this.layer.getPrimaryCache();
		long[] hint = (long[]) this.freePages.get(new Integer(blockSize));
		int fileIndex = hint != null ? (int) hint[0] : 0;
		int pageIndex = hint != null ? (int) hint[1] : 0;
		for (; fileIndex < cursor.getCount(); fileIndex++, pageIndex = 0)
		{
			PagedFile file = cursor.get(fileIndex);
			for (; pageIndex < file.getPageCount(); pageIndex++)
			{
				FreeListFile page = (FreeListFile) cache.get(file, pageIndex);
				try
				{
					if (page.getBlockSize() == blockSize && !page.isEmpty())
					{
						writeTo(page, file, pageIndex, ra, bp, size, data);
						this.freePages.put(new Integer(blockSize), new long[] { fileIndex, pageIndex });
						return WRITE_OK;
					}
				}
				finally
				{
					cache.release(page);
				}
			}
		}
		if (last.isFull())
			last = this.layer.newBlock(last.getRecordSize(), false, this.quota);
		FreeListFile page = new FreeListFile();
		page.configure(last.getPageStride(), last.getEntriesPerPage());
		page.setWritable(true);
		int newPage = last.getPageCount();
		last.addPage(page, blockSize, this.quota);
		writeTo(page, last, newPage, ra, bp, size, data);
		page.save();
		this.freePages.put(new Integer(blockSize), new long[] { last.getDataFileId(), newPage });
		if (log.isDebugEnabled())
			log.debug("page " + newPage + " of class " + blockSize + " added to data file " + last.getDataFileId());
		return WRITE_OK;
	}

	private void writeTo(FreeListFile page, PagedFile file, int pageNumber, RecordAddress ra, BlockPointer bp,
		int size, byte[] data)
		throws FileLayerException
	{
		ra.fileNumber = file.getDataFileId();
		ra.pageNumber = pageNumber;
		page.writeBlock(ra, bp, data, 0, size);
	}

	/**
	 * Save the data files' headers.
	 */
	public void flush()
		throws FileLayerException
	{
		PartitionCursor cursor = this.layer.createCursor();
		for (int i = 0; i < cursor.getCount(); i++)
			cursor.get(i).save();
	}

	public void close()
		throws FileLayerException
	{
		flush();
		this.freePages.clear();
	}
}
