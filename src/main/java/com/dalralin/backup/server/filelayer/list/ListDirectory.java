package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeDataReader;
import com.dalralin.backup.server.filelayer.io.QuotaWriter;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.util.UtilException;

/**
 * A directory of a file list: the entry of ListFile, then the number of its
 * children (in inodeCountBytes bytes) and a table of the offsets of the
 * children's entries (four bytes each, CORRUPTED_FILE_OFFSET for a child
 * that could not be read). The table is reserved when the directory is
 * written and filled in one child after the other (writeNextInodeOffset).
 */
public class ListDirectory
	extends ListFile
{
	private static final int OFFSET_SIZE = 4;

	private long numInodes;
	private long tableOffset;
	private long lastInodeWritten;
	private long lastInodeRead;

	public ListDirectory()
	{
		super();
	}

	@Override
	protected void reset()
	{
		super.reset();
		this.numInodes = 0L;
		this.tableOffset = -1L;
		this.lastInodeWritten = 0L;
		this.lastInodeRead = 0L;
	}

	/**
	 * Take the inode data of a directory with the given number of children.
	 */
	public void copyFromInode(String name, Inode inode, FsInodeId inodeId, int childCount)
	{
		copyFromInode(16384, name, inode, inodeId);
		this.numInodes = childCount;
		if (childCount <= 0xFFFF)
			this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
		else
			this.inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
	}

	public long getNumInodes()
	{
		return this.numInodes;
	}

	/**
	 * Read the directory whose entry starts at the offset.
	 */
	protected static ListDirectory read(InodeDataReader reader, long offset, FileList fileList)
		throws FileLayerException
	{
		ListDirectory dir = new ListDirectory();
		dir.readListFile(reader, offset, 16384);
		try
		{
			if (dir.inodeCountBytes == MEDIUM_INODE_COUNT_BYTES)
				dir.numInodes = reader.readUnsignedInt();
			else if (dir.inodeCountBytes == LONG_INODE_COUNT_BYTES)
				dir.numInodes = reader.readLong();
			else
				dir.numInodes = reader.readUnsignedShort();
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot read the directory at " + offset, e);
		}
		dir.tableOffset = reader.getPosition();
		return dir;
	}

	/**
	 * Write the entry, the child count and an empty offset table.
	 *
	 * @return The offset of the entry.
	 */
	@Override
	protected long write(QuotaWriter f)
		throws FileLayerException
	{
		long offset = super.write(f);
		if (this.inodeCountBytes == MEDIUM_INODE_COUNT_BYTES)
			f.writeUnsignedInt(this.numInodes);
		else
			f.writeUnsignedShort((int) this.numInodes);
		this.tableOffset = f.getPosition();
		for (long i = 0; i < this.numInodes; i++)
			f.writeUnsignedInt(CORRUPTED_FILE_OFFSET);
		this.lastInodeWritten = 0L;
		return offset;
	}

	/**
	 * Fill the next slot of the offset table with the offset of a child.
	 */
	public void writeNextInodeOffset(QuotaWriter f, long childOffset)
		throws FileLayerException
	{
		if (this.tableOffset < 0 || this.lastInodeWritten >= this.numInodes)
			throw new FileLayerException("directory " + getName() + " has no free child slot");
		long end = f.getPosition();
		f.seek(this.tableOffset + this.lastInodeWritten * OFFSET_SIZE);
		f.writeUnsignedInt(childOffset);
		f.seek(end);
		this.lastInodeWritten++;
	}

	/**
	 * @return The offset of the next child's entry, -1 after the last child.
	 */
	public long readNextInodeOffset(InodeDataReader reader)
		throws FileLayerException
	{
		if (this.tableOffset < 0 || this.lastInodeRead >= this.numInodes)
			return -1L;
		reader.seek(this.tableOffset + this.lastInodeRead * OFFSET_SIZE);
		this.lastInodeRead++;
		try
		{
			return reader.readUnsignedInt();
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot read the children of directory " + getName(), e);
		}
	}

	/**
	 * Start reading the children from the first one again.
	 */
	public void resetLastInodeRead()
	{
		this.lastInodeRead = 0L;
	}
}
