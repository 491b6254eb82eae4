/*
 * Holds the header fields shared by fixed-layout records. readBlock decodes a 32-bit id at offset
 * 0 and two 16-bit fields at offsets 4 and 6, relative to the given start, through the attached
 * ByteCodec. Subclasses call it first and then read their own fields, so setFileSystem must be
 * called before any readBlock.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

public abstract class AbstractRecord implements DataSource
{
	public long getId()
	{
		return this.id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getMode()
	{
		return this.mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getFlags()
	{
		return this.flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setFileSystem(ByteCodec fileSystem)
	{
		this.fileSystem = fileSystem;
	}

	public ByteCodec getFileSystem()
	{
		return this.fileSystem;
	}

	public BlockExtent getInode()
	{
		return this.inode;
	}

	public void setInode(BlockExtent inode)
	{
		this.inode = inode;
	}

	@Override
	public void readBlock(byte[] block, int i) throws FsException
	{
		setId(this.fileSystem.readUInt32(block, i + 0));
		setMode(this.fileSystem.readUInt16(block, i + 4));
		setFlags(this.fileSystem.readUInt16(block, i + 6));
	}

	protected int mode;
	protected int flags;
	protected long id;
	protected BlockExtent inode;
	protected ByteCodec fileSystem;
	/**
	 * InodeHeader and VolumeHeader each compare the decoded id against one of these values before
	 * reading further.
	 */
	public static final long MAGIC_VOLUME = 1162627398L;
	public static final long MAGIC_INODE = 1480871497L;
}
