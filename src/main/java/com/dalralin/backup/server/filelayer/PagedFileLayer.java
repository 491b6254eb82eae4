package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockfile.RecordFile;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file of equal pages after a header, owned by a disk safe: the journal
 * (IndexFile). The header holds a dirty marker ("needs flush") that is set
 * while the file is written and cleared when it is saved; the page count
 * and the page span (entrySize) locate the pages.
 */
public abstract class PagedFileLayer
	extends RecordFile
{
	/** The file of the pages. */
	protected BackingFile raf;

	/** The disk safe owning the file. */
	protected PartitionFileLayer partitionLayer;

	/** The distance between the starts of two pages. */
	protected int entrySize;

	/** The number of pages. */
	protected int pageCount;

	/** The offset of the root page. */
	protected long rootPageOffset;

	/** A two-byte int field. */
	protected byte[] intBytes = new byte[4];
	protected ByteBuffer intBuffer = window(this.intBytes, 2);

	/** A long field (four bytes). */
	protected byte[] longBytes = new byte[8];
	protected ByteBuffer longBuffer = window(this.longBytes, 4);

	/** The dirty marker as kept in the header. */
	private boolean flushing;

	public PagedFileLayer(PartitionFileLayer partitionLayer)
		throws FileLayerException
	{
		this.partitionLayer = partitionLayer;
	}

	/**
	 * @return The version of the given page of the disk safe.
	 */
	public abstract FileLayerVersion createPage(CacheKey identity, long page);

	/**
	 * Save and close the file.
	 */
	public abstract void close()
		throws FileLayerException;

	@Override
	protected BackingFile getIoFile()
	{
		return this.raf;
	}

	/**
	 * Open the file: a new one (existing false) or one that must exist.
	 */
	protected void openFile(File f, boolean existing)
		throws FileLayerException
	{
		if (existing && !f.isFile())
			throw new FileLayerException("file " + f.getAbsolutePath() + " does not exist");
		this.raf = new BackingFile(f, "rw", false);
	}

	/**
	 * @exception FileLayerException if the file is open.
	 */
	protected void ensureClosed()
		throws FileLayerException
	{
		if (this.raf != null && this.raf.isOpen())
			throw new FileLayerException("file " + this.raf + " is already open");
	}

	/**
	 * Mark the file as changed or not; the header is written on save.
	 */
	@Override
	public void setDirty(boolean b)
	{
		setDirtyValue(b ? 1 : 0);
	}

	/**
	 * @return True if the file changed since it was opened.
	 */
	protected boolean hasChanges()
	{
		return this.dirty;
	}

	/**
	 * Set the dirty marker of the header and write it.
	 */
	protected void setFlushing(boolean enabled)
		throws FileLayerException
	{
		this.flushing = enabled;
		updateDirtyField();
	}

	/**
	 * @return The dirty marker value: 1 while the file is written.
	 */
	protected int getPageLimit()
	{
		return this.flushing ? 1 : 0;
	}

	/**
	 * Take the dirty marker value read from the header.
	 */
	protected void setPageLimit(int pageLimit)
		throws FileLayerException
	{
		this.flushing = pageLimit != 0;
	}

	/**
	 * @return True if the header's dirty marker is set.
	 */
	protected boolean readNeedsFlush()
		throws FileLayerException
	{
		return readDirtyField() != 0;
	}

	protected void writeDirtyMarker(long offset)
		throws FileLayerException
	{
		byte[] marker = new byte[2];
		marker[1] = (byte) getPageLimit();
		try
		{
			this.raf.write(ByteBuffer.wrap(marker), offset);
		}
		catch (IOException e)
		{
			throw new FileLayerException("cannot write the dirty marker of " + this.raf, e);
		}
	}

	protected int readDirtyMarker(long offset)
		throws FileLayerException
	{
		return readInt(offset);
	}

	protected int readBytes(ByteBuffer buffer, long offset)
		throws IOException
	{
		return readBuffer(buffer, offset);
	}

	protected int writeBytes(ByteBuffer buffer, long offset)
		throws IOException
	{
		return writeBuffer(buffer, offset);
	}

	protected void setRootPageOffset(long offset)
	{
		this.rootPageOffset = offset;
	}

	/**
	 * @return The number of the next page to allocate.
	 */
	protected long getLastPageNumber()
	{
		return this.pageCount;
	}

	/**
	 * @return The distance between the starts of two pages.
	 */
	protected long getPageSpan()
	{
		return this.entrySize;
	}

	public int getEntrySize()
	{
		return this.entrySize;
	}

	public int getPageCount()
	{
		return this.pageCount;
	}

	public int getBlockCount()
	{
		return this.pageCount;
	}

	public long getSize()
	{
		return this.pageCount;
	}

	@Override
	public BackingFile getIndexFile()
	{
		return this.raf;
	}

	public BackingFile getDataFile()
	{
		return this.raf;
	}

	public BackingFile getHandle()
	{
		return this.raf;
	}

	/**
	 * @return The disk safe the file belongs to.
	 */
	public LayerContext getFileSystem()
	{
		return new LayerContext(this.partitionLayer);
	}

	/**
	 * @return True if the file is open and its header was read or written.
	 */
	@Override
	public boolean isReady()
	{
		return this.raf != null && this.raf.isOpen() && this.pageCount >= 0;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("pages: ").append(this.pageCount).append("\n");
		sb.append("page span: ").append(this.entrySize).append("\n");
		return sb.toString();
	}
}
