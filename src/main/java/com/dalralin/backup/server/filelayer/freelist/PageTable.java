package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.BlockBitmap;
import com.dalralin.util.InvalidArgumentException;

/**
 * The page table of a data file: which pages have free space, by size
 * class (FreeListLayer), and the bitmap of the pages that have none listed.
 */
public class PageTable
	extends FreeListIndex
{
	/** The room reserved in the data file header for the page table. */
	public static final long regionSize = FreeListLayer.ENTRY_BYTES;

	private PagedFile pagedFile;

	public PageTable(PagedFile pagedFile)
		throws FileLayerException, InvalidArgumentException
	{
		super(new FreeListLayer(pagedFile));
		this.pagedFile = pagedFile;
	}

	/**
	 * @return True if the table is loaded.
	 */
	public boolean open()
	{
		return this.layer.isReady();
	}

	/**
	 * Load the table from its file, or rebuild it from the pages.
	 */
	public void load()
		throws FileLayerException, DirtyException
	{
		this.layer.load();
	}

	/**
	 * @return The bytes of blocks the pages hold.
	 */
	public long loadRecords()
		throws FileLayerException
	{
		return this.layer.getTotalBytes();
	}

	/**
	 * @return The bytes of blocks in use.
	 */
	public long rollbackBlocks()
		throws FileLayerException
	{
		return this.layer.getTotalBytes() - this.layer.getFreeBytes();
	}

	/**
	 * @return True if the page is in the file and not on the list of empty pages.
	 */
	public boolean isAllocated(long page)
	{
		return page >= 0 && page < this.pagedFile.getPageCount() && !this.layer.containsHead(page);
	}

	public void removePage(long page)
	{
		this.layer.removeEntry(page);
	}

	public BlockBitmap getBitmap()
	{
		return this.layer.snapshotBitmap();
	}

	/**
	 * @return The index, to release when the data file is closed.
	 */
	public FreeListIndex getSet()
	{
		return this;
	}

	/**
	 * Write the table to its file.
	 */
	public void createWriter()
		throws FileLayerException
	{
		this.layer.save();
	}
}
