/*
 * Decodes a 42-byte volume header. After the shared id, mode and flags, it requires the id to
 * equal MAGIC_VOLUME, then reads fixed-offset fields: a 64-bit creation time, 16-bit and 32-bit
 * counts, a 48-bit free-inode count, and a final 16-bit value at offset 40. Every field goes
 * through the codec set with setFileSystem, so byte order follows that codec.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

public class VolumeHeader extends AbstractRecord
{
	@Override
	public int size()
	{
		return 42;
	}

	public long getCreateTime()
	{
		return this.createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}

	public int getBlockSize()
	{
		return this.blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public int getBlocksPerGroup()
	{
		return this.blocksPerGroup;
	}

	public void setBlocksPerGroup(int blocksPerGroup)
	{
		this.blocksPerGroup = blocksPerGroup;
	}

	public int getGroupCount()
	{
		return this.groupCount;
	}

	public void setGroupCount(int groupCount)
	{
		this.groupCount = groupCount;
	}

	public int getInodesPerGroup()
	{
		return this.inodesPerGroup;
	}

	public void setInodesPerGroup(int inodesPerGroup)
	{
		this.inodesPerGroup = inodesPerGroup;
	}

	public long getTotalBlocks()
	{
		return this.totalBlocks;
	}

	public void setTotalBlocks(long totalBlocks)
	{
		this.totalBlocks = totalBlocks;
	}

	public long getFreeBlocks()
	{
		return this.freeBlocks;
	}

	public void setFreeBlocks(long freeBlocks)
	{
		this.freeBlocks = freeBlocks;
	}

	public long getFreeInodes()
	{
		return this.freeInodes;
	}

	public void setFreeInodes(long freeInodes)
	{
		this.freeInodes = freeInodes;
	}

	public int getExtraFlags()
	{
		return this.extraFlags;
	}

	public void setExtraFlags(int extraFlags)
	{
		this.extraFlags = extraFlags;
	}

	@Override
	public void readBlock(byte[] block, int i) throws FsException
	{
		super.readBlock(block, i);

		// A failed id check throws with the id in hexadecimal and leaves every later field at its
		// previous value.
		if (getId() != 1162627398L)
			throw new FsException(errorPrefix + Long.toString(getId(), 16) + "");

		setCreateTime(this.fileSystem.readLong64(block, i + 8));
		setBlockSize(this.fileSystem.readUInt16(block, i + 16));
		setBlocksPerGroup(this.fileSystem.readUInt16(block, i + 18));
		setGroupCount(this.fileSystem.readUInt16(block, i + 20));
		setInodesPerGroup(this.fileSystem.readUInt16(block, i + 22));
		// The 32-bit counts are stored in long fields, which are wide enough for any unsigned
		// 32-bit value.
		setTotalBlocks(this.fileSystem.readUInt32(block, i + 24));
		setFreeBlocks(this.fileSystem.readUInt32(block, i + 28));
		// Eight bytes at offset 32 are masked to 48 bits; for example, a raw 0x0001000000000005
		// keeps 0x0000000000000005.
		setFreeInodes(this.fileSystem.readLong64(block, i + 32) & 0xFFFFFFFFFFFFL);
		// Offset 40 plus two bytes ends exactly at size() = 42.
		setExtraFlags(this.fileSystem.readUInt16(block, i + 40));
	}

	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	protected long createTime;
	protected int blockSize;
	protected int blocksPerGroup;
	protected int groupCount;
	protected int inodesPerGroup;
	protected long totalBlocks;
	protected long freeBlocks;
	protected long freeInodes;
	protected int extraFlags;

	/**
	 * Prefix for the id-mismatch message, set once by the static block below.
	 */
	private static final String errorPrefix;

	static
	{
		char[] cArray = "".toCharArray();
		int i = 0;
		int cLength = cArray.length;
		char[] cArray2 = cArray;
		int intCheck = -1;

		while (cLength > i)
		{
			char c = cArray2[i];
			// Each character's key is chosen by its position modulo five.
			intCheck = i % 5;
			int bitCheck = -1;
			switch(intCheck)
			{
				case 0:
					bitCheck = 113;
					break;
				case 1:
					bitCheck = 30;
					break;
				case 2:
					bitCheck = 35;
					break;
				case 3:
					bitCheck = 26;
					break;
				default:
					bitCheck = 2;
					break;
			}

			cArray2[i] = (char) (c ^ bitCheck);
			i++;
		}

		errorPrefix = new String(cArray2).intern();
	}
}
