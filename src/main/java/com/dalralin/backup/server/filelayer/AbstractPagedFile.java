package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

import java.io.File;

/**
 * A data file of a disk safe: a header, then pages of equal stride
 * (FreeListFile pages). The header's dirty flag is set while the file is
 * written (flush(true)) and cleared when it is saved (flush(false)).
 */
public abstract class AbstractPagedFile
	extends FileLayer
{
	/** The disk safe owning the file. */
	protected PartitionFileLayer owner;

	/** The file. */
	protected BackingFile storage;

	/** The number of pages. */
	protected int pageCount;

	/** The distance between the starts of two pages. */
	protected int pageStride;

	/** The id of the last commit, stored in the header. */
	protected long lastCommitId;

	/** True if a save syncs the file. */
	protected boolean syncRequired;

	public AbstractPagedFile(PartitionFileLayer owner)
		throws FileLayerException
	{
		this.owner = owner;
	}

	/**
	 * @return The version of the given page of the disk safe.
	 */
	public abstract FileLayerVersion newPage(CacheKey id, long page);

	/**
	 * @return The offset of the given page in the file.
	 */
	public abstract long getPageOffset(long page);

	/**
	 * Save and close the file.
	 */
	public abstract void close()
		throws FileLayerException;

	@Override
	protected BackingFile getIoFile()
	{
		return this.storage;
	}

	/**
	 * Open the file: a new one (existing false) or one that must exist.
	 */
	protected void openFile(File f, boolean existing)
		throws FileLayerException
	{
		if (existing && !f.isFile())
			throw new FileLayerException("file " + f.getAbsolutePath() + " does not exist");
		this.storage = new BackingFile(f, "rw", false);
	}

	/**
	 * @exception FileLayerException if the page is not in the file.
	 */
	public void checkPageIndex(long pageIndex)
		throws FileLayerException
	{
		if (pageIndex < 0 || pageIndex >= this.pageCount)
			throw new FileLayerException("page " + pageIndex + " is not in " + this.storage);
	}

	protected void checkOpen()
		throws FileLayerException
	{
		ensureOpen();
	}

	protected void checkNotOpen()
		throws FileLayerException
	{
		if (isOpen())
			throw new FileLayerException("file " + this.storage + " is already open");
	}

	/**
	 * Set (full) or clear the dirty flag of the file.
	 */
	protected void flush(boolean full)
		throws FileLayerException
	{
		setDirty(full);
	}

	/**
	 * Take the dirty value read from a header.
	 */
	protected void setRecordCount(int recordCount)
		throws FileLayerException
	{
		setDirtyValue(recordCount);
	}

	/**
	 * Write the dirty value into the flag field at the offset.
	 */
	protected void writeFlag(long offset)
		throws FileLayerException
	{
		writeDirty(offset);
	}

	protected int readFlag(long offset)
		throws FileLayerException
	{
		return readDirty(offset);
	}

	protected void setLastCommitId(long lastCommitId)
	{
		this.lastCommitId = lastCommitId;
	}

	public int getPageStride()
	{
		return this.pageStride;
	}

	public int getPageCount()
	{
		return this.pageCount;
	}

	public BackingFile getBackingFile()
	{
		return this.storage;
	}

	public BackingFile getHandle()
	{
		return this.storage;
	}

	/**
	 * @return True if the file is open with a valid header.
	 */
	public boolean isCreated()
	{
		return this.storage != null && this.storage.isOpen() && isOpen();
	}

	/**
	 * @return The disk safe the file belongs to.
	 */
	public LayerContext getContext()
	{
		return new LayerContext(this.owner);
	}
}
