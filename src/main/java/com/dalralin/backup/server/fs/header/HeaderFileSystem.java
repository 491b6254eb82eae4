package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ext2/3/4 file system, read from a block device holding the volume. The
 * superblock is a {@link VolumeHeader}, the group descriptors are
 * {@link SegmentHeader}s and the inodes {@link InodeRecord}s; file data is
 * found through the block map ({@link ExtentSequence}) or the extent tree
 * ({@link ExtentList}).
 */
public class HeaderFileSystem extends AbstractFileSystem implements FileSystem
{
	/** The inode of the root directory. */
	public static final long ROOT_INODE = 2L;

	/** Symbolic links shorter than this keep their target in the inode. */
	public static final int FAST_LINK_SIZE = 60;

	private BlockDevice source;
	private VolumeHeader superblock;
	private SegmentHeader[] groups;
	private int[] groupFlags;
	private int blockSize;
	private int inodeSize;
	private long inodesPerGroup;
	private int reservedGdtBlocks;

	/**
	 * Reads the superblock and the group descriptors of the volume.
	 * 
	 * @param source
	 *            The device holding the volume.
	 * @return The superblock.
	 * @throws FsException
	 *             If the volume is not a supported ext volume.
	 * @throws IOException
	 *             If the device cannot be read.
	 */
	@Override
	public BinaryRecord open(BlockDevice source) throws FsException, IOException
	{
		ByteCodec codec = new ByteCodec();
		codec.setBigEndian(false);

		this.source = source;
		this.source.setBlockSize(VolumeHeader.BLOCK_SIZE_BASE);
		this.superblock = new VolumeHeader();
		this.superblock.setReader(codec);
		byte[] raw = source.readBlock(1L);
		this.superblock.parse(raw, 0);
		// s_reserved_gdt_blocks, which VolumeHeader does not read
		this.reservedGdtBlocks = ByteCodec.readUInt16(raw, 206);

		this.blockSize = (int) this.superblock.getBlockLength();
		this.inodeSize = this.superblock.getEncoding();
		this.inodesPerGroup = this.superblock.getIndexOffsetValue();
		if (this.superblock.getFlags() == 0 || this.inodesPerGroup == 0 || this.inodeSize == 0)
		{
			throw new FsException("Invalid ext superblock: no blocks or inodes per group");
		}
		this.source.setBlockSize(this.blockSize);

		readGroups();

		return this.superblock;
	}

	/**
	 * Reads the 32-byte group descriptors that follow the superblock.
	 */
	private void readGroups() throws FsException, IOException
	{
		long first = this.superblock.getTotalSize();
		long blocksPerGroup = this.superblock.getFlags();
		long count = (this.superblock.getCreatedTime() - first + blocksPerGroup - 1) / blocksPerGroup;
		SegmentHeader descriptor = new SegmentHeader();
		int perBlock = this.blockSize / descriptor.size();

		this.groups = new SegmentHeader[(int) count];
		this.groupFlags = new int[(int) count];
		byte[] data = null;
		for (int n = 0; n < count; n++)
		{
			if (n % perBlock == 0)
			{
				data = this.source.readBlock(first + 1 + n / perBlock);
			}
			int offset = (n % perBlock) * descriptor.size();
			this.groups[n] = new SegmentHeader();
			this.groups[n].readBlock(data, offset);
			// bg_flags, which SegmentHeader does not read
			this.groupFlags[n] = ByteCodec.readUInt16(data, offset + 18);
		}
	}

	@Override
	public void flush() throws IOException
	{
		this.source.close();
	}

	@Override
	public BlockDevice getStorage()
	{
		return this.source;
	}

	@Override
	public FsInodeId getRootId()
	{
		return new RecordId(ROOT_INODE);
	}

	@Override
	public BlockNavigator openReader() throws FsException, IOException
	{
		return new GroupBitmap(this.superblock, this.groups, this.groupFlags, this.reservedGdtBlocks, this.source);
	}

	/**
	 * Reads an inode from the inode table of its group.
	 * 
	 * @param id
	 *            The inode number, a {@link RecordId}.
	 * @return The inode.
	 */
	@Override
	public Inode getInode(FsInodeId id) throws FsException, IOException
	{
		long number = id.getId();
		if (number < 1 || number > this.superblock.getSignature())
		{
			throw new FsException("Inode out of range: " + number);
		}
		int group = (int) ((number - 1) / this.inodesPerGroup);
		long position = ((number - 1) % this.inodesPerGroup) * this.inodeSize;
		long block = this.groups[group].getChecksum() + position / this.blockSize;

		InodeRecord inode = new InodeRecord(this.inodeSize);
		inode.readBlock(this.source.readBlock(block), (int) (position % this.blockSize));
		return inode;
	}

	/**
	 * Gets the data of a file, directory or symbolic link.
	 * 
	 * @param inode
	 *            The inode.
	 * @return The data entry.
	 */
	protected FsDataEntry openData(InodeRecord inode) throws FsException, IOException
	{
		// the byte size of the file
		long size = inode.getSize();
		if ((inode.getExtraHigh() & InodeRecord.INLINE_DATA_FLAG) != 0L)
		{
			ExtentList list = new ExtentList(this.superblock, size, this.source);
			list.readTable(inode.getInlineData());
			return list;
		}

		ExtentSequence sequence = new ExtentSequence(this.superblock, size, this.source);
		for (int i = 0; i < InodeRecord.DIRECT_BLOCKS && sequence.getRemaining() > 0; i++)
		{
			sequence.readBlock(inode.getDirectBlock(i), 0);
		}
		long[] indirect = { inode.getIndirect1(), inode.getIndirect2(), inode.getIndirect3() };
		for (int depth = 1; depth <= indirect.length && sequence.getRemaining() > 0; depth++)
		{
			sequence.readBlock(indirect[depth - 1], depth);
		}
		return sequence;
	}

	@Override
	public FsEntry getEntry(Inode inode) throws FsException, IOException
	{
		InodeRecord record = (InodeRecord) inode;
		int mode = inode.getMode() & Inode.TYPE_MASK;

		switch (mode)
		{
			case Inode.TYPE_DIRECTORY:
				return new EntryIndexReader(openData(record));
			case Inode.TYPE_REGULAR:
				return openData(record);
			case Inode.TYPE_SYMLINK:
				if (record.getSize() < FAST_LINK_SIZE)
				{
					return new EntryName(record);
				}
				return new StreamText(openData(record));
			case Inode.TYPE_CHAR_DEVICE:
			case Inode.TYPE_BLOCK_DEVICE:
				return new DeviceEntry(record);
			case Inode.TYPE_FIFO:
				return new EmptyBlockReader();
			case Inode.TYPE_SOCKET:
				return new HeaderCodec();
		}

		throw new FsException("Unknown file type: " + mode);
	}

	@Override
	public FsInodeId findId(String name) throws FsException, IOException
	{
		try
		{
			return new RecordId(Long.parseLong(name));
		}
		catch (NumberFormatException e)
		{
			FsException ex = new FsException("Not an inode number: " + name);
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public Iterator entries()
	{
		return new RecordIterator(this.superblock);
	}

	@Override
	public List listChildren(Inode entry) throws FsException, IOException
	{
		List children = new ArrayList();
		children.addAll(((DirectoryNode) getEntry(entry)).getEntries().values());
		return children;
	}

	@Override
	public FsInodeId getInodeById(long id)
	{
		return new RecordId(id);
	}

	@Override
	public String getName()
	{
		return "";
	}
}
