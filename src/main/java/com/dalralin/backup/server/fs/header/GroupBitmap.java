package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.AbstractBlockNavigator;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.IOException;

/**
 * Tells the used blocks of an ext2/3/4 volume from the block bitmaps of its
 * groups. The bitmap of a group flagged BLOCK_UNINIT (ext4) is not written;
 * only the group's own metadata is in use there.
 */
public class GroupBitmap extends AbstractBlockNavigator
{
	/** bg_flags: the block bitmap of the group is not initialised. */
	public static final int BLOCK_UNINIT = 0x0002;

	/** ro_compat: only some groups hold a copy of the superblock. */
	public static final long RO_COMPAT_SPARSE_SUPER = 0x0001L;

	private VolumeHeader superblock;
	private SegmentHeader[] groups;
	private int[] groupFlags;
	private int reservedGdtBlocks;
	private BlockDevice device;
	private long first;
	private long count;
	private long blocksPerGroup;
	private long cachedBlock = -1L;
	private byte[] cachedBitmap;

	public GroupBitmap(VolumeHeader superblock, SegmentHeader[] groups, int[] groupFlags, int reservedGdtBlocks,
			BlockDevice device)
	{
		this.superblock = superblock;
		this.groups = groups;
		this.groupFlags = groupFlags;
		this.reservedGdtBlocks = reservedGdtBlocks;
		this.device = device;
		this.first = superblock.getTotalSize();
		this.count = superblock.getCreatedTime();
		this.blocksPerGroup = superblock.getFlags();
	}

	@Override
	public boolean isAllocated(long block) throws FsException, IOException
	{
		if (block < 0 || block >= this.count)
		{
			throw new FsException("Block out of range: " + block);
		}
		// the boot block in front of the first group
		if (block < this.first)
		{
			return true;
		}
		int group = (int) ((block - this.first) / this.blocksPerGroup);
		int bit = (int) ((block - this.first) % this.blocksPerGroup);
		if ((this.groupFlags[group] & BLOCK_UNINIT) != 0)
		{
			return isMetadata(group, block);
		}
		long bitmapBlock = this.groups[group].getSequence();
		if (bitmapBlock != this.cachedBlock)
		{
			this.cachedBitmap = this.device.readBlock(bitmapBlock);
			this.cachedBlock = bitmapBlock;
		}
		return (this.cachedBitmap[bit >> 3] & (1 << (bit & 7))) != 0;
	}

	/**
	 * Tells whether a block of an uninitialised group holds metadata: the copy
	 * of the superblock and the group descriptors (with the blocks reserved for
	 * their growth), or a bitmap or inode table
	 * of any group.
	 */
	private boolean isMetadata(int group, long block)
	{
		long start = this.first + group * this.blocksPerGroup;
		if (hasSuperblockCopy(group))
		{
			long descriptorBlocks = (this.groups.length * 32L + this.superblock.getBlockLength() - 1)
					/ this.superblock.getBlockLength();
			if (block <= start + descriptorBlocks + this.reservedGdtBlocks)
			{
				return true;
			}
		}
		long tableBlocks = (this.superblock.getIndexOffsetValue() * this.superblock.getEncoding()
				+ this.superblock.getBlockLength() - 1) / this.superblock.getBlockLength();
		for (int n = 0; n < this.groups.length; n++)
		{
			SegmentHeader g = this.groups[n];
			if (block == g.getSequence() || block == g.getTimestamp()
					|| (block >= g.getChecksum() && block < g.getChecksum() + tableBlocks))
			{
				return true;
			}
		}
		return false;
	}

	private boolean hasSuperblockCopy(int group)
	{
		if (group <= 1 || (this.superblock.getExtendedSize() & RO_COMPAT_SPARSE_SUPER) == 0)
		{
			return true;
		}
		return isPowerOf(group, 3) || isPowerOf(group, 5) || isPowerOf(group, 7);
	}

	private static boolean isPowerOf(int value, int base)
	{
		while (value % base == 0)
		{
			value /= base;
		}
		return value == 1;
	}

	@Override
	public long next(long block)
	{
		long ret = block + 1L;
		if (ret >= this.count)
		{
			return -1L;
		}
		return ret;
	}

	@Override
	public long last()
	{
		return this.count;
	}
}
