package com.dalralin.backup.server.filelayer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A page of a paged file: a header with a magic number, a dirty byte and
 * the owner (the FileLayerVersion the page was created for), then the
 * page's entries. A page is opened for one owner; it is marked dirty in its
 * header while it is changed and clean when it is saved. Pages are kept in
 * the block caches and handed out by the PageFactory classes.
 */
public abstract class DirtyFileLayer
	extends FileLayer
{
	/** The version the page is opened for (BlockFileLayer's name). */
	protected FileLayerVersion owner;

	/** The version the page is opened for (FreeListFile's name). */
	protected FileLayerVersion fileVersion;

	/** The journal file holding the page. */
	protected BackingFile indexFile;

	/** The data file holding the page. */
	protected BackingFile dataFile;

	/** The offset of the page in its file (journal pages). */
	protected long pageOffset;

	/** The offset of the page in its file (data pages). */
	protected long startOffset;

	/** The stamp of the owner, written into the header. */
	protected long stamp;

	/** True if the header checks are skipped, to read a damaged page. */
	protected boolean skipChecks;

	/** True if a save syncs the file. */
	protected boolean forceSync;

	/** The dirty byte. */
	protected byte[] dirtyBytes = new byte[1];
	protected ByteBuffer dirtyBuffer = ByteBuffer.wrap(this.dirtyBytes);

	/** The owner field (four bytes). */
	protected byte[] ownerBytes = new byte[4];
	protected ByteBuffer ownerBuffer = ByteBuffer.wrap(this.ownerBytes);

	/** A two-byte counter field. */
	protected byte[] countBytes = new byte[2];
	protected ByteBuffer countBuffer = ByteBuffer.wrap(this.countBytes);

	/** A two-byte int field. */
	protected byte[] intBytes = new byte[2];
	protected ByteBuffer intBuffer = ByteBuffer.wrap(this.intBytes);

	/** A long field (four bytes) written from a long. */
	protected byte[] longBytes = new byte[8];
	protected ByteBuffer longBuffer = window(this.longBytes, 4);

	private boolean writable;

	public DirtyFileLayer()
		throws FileLayerException
	{
	}

	/**
	 * Open the page of the given file for the given owner.
	 *
	 * @exception DirtyException if the page is marked dirty.
	 */
	public abstract void open(FileLayer fl, FileLayerVersion ver)
		throws FileLayerException, DirtyException;

	/**
	 * Open the page for repair: the header checks are skipped, so a dirty or
	 * damaged page opens, and the state read from it tells whether it needs
	 * to be rewritten.
	 */
	public void attach(FileLayer fl, FileLayerVersion ver)
		throws FileLayerException, DirtyException
	{
		this.skipChecks = true;
		open(fl, ver);
	}

	/**
	 * @return The version the page is opened for.
	 */
	public FileLayerVersion getHeader()
	{
		return this.owner != null ? this.owner : this.fileVersion;
	}

	/**
	 * @return True if the page was not saved cleanly or does not belong to
	 * its owner, so a repair rewrites it.
	 */
	public boolean needsRewrite()
	{
		return isDirty() || !isValid() || !isCurrent();
	}

	/**
	 * @return The page number of the page, as a free-space key.
	 */
	public OffsetKey getKey()
	{
		FileLayerVersion v = getHeader();
		return new OffsetKey(v != null ? v.getNumber() : -1L);
	}

	public OffsetKey getAddress()
	{
		return getKey();
	}

	public void setWritable(boolean writable)
	{
		this.writable = writable;
	}

	public boolean isWritable()
	{
		return this.writable;
	}

	/**
	 * @return True if the owner read from the header is the page's owner.
	 */
	public boolean isOwnerMatching()
	{
		return true;
	}

	/**
	 * @return True if the magic number read from the header is valid.
	 */
	public boolean hasValidMagic()
	{
		return true;
	}

	/**
	 * @return True if the page has a valid header.
	 */
	public boolean isValid()
	{
		return hasValidMagic();
	}

	/**
	 * @return True if the page is up to date for its owner.
	 */
	public boolean isCurrent()
	{
		return isOwnerMatching();
	}

	/**
	 * Check that the page is open and belongs to its owner.
	 */
	protected void checkOwner()
		throws FileLayerException
	{
		ensureOpen();
		if (getHeader() == null || !isOwnerMatching())
			throw new FileLayerException("page " + getName() + " does not belong to its owner");
	}

	/**
	 * @return A name of the page for messages.
	 */
	public String getName()
	{
		FileLayerVersion v = getHeader();
		return String.valueOf(getIoFile()) + (v != null ? " page " + v.getNumber() : "");
	}

	@Override
	protected BackingFile getIoFile()
	{
		if (this.dataFile != null)
			return this.dataFile;
		if (this.indexFile != null)
			return this.indexFile;
		return super.getIoFile();
	}

	/**
	 * Write the buffer at the given file position.
	 *
	 * @return The number of bytes written.
	 */
	protected int writeAt(ByteBuffer bb, long position)
		throws IOException
	{
		return writeBuffer(bb, position);
	}

	/**
	 * Close the page: save it if it changed.
	 */
	public void close()
		throws Exception
	{
		if (isOpen() && needsSave())
			save();
		setOpen(false);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("owner: ").append(getHeader()).append("\n");
		return sb.toString();
	}
}
