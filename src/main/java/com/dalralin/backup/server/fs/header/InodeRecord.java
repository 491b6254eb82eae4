/*
 * Holds one inode decoded from a fixed-layout byte block. readBlock fills the fields from set
 * offsets, and the Inode getters rebuild wide values by joining split halves, such as a 64-bit
 * size from two 32-bit words or a 32-bit id from two 16-bit parts. Every field is plain mutable
 * state with no checks, so a record shows whatever the last readBlock or setter wrote.
 * setTaskWorker lets a task worker dispatch on this concrete type.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.task.worker.ItemVisitor;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ServerException;

public class InodeRecord implements DataSource, Inode
{
	/**
	 * Decides in readBlock whether the words from offset 132 onward are read; it cannot change
	 * after construction.
	 */
	protected final int version;

	protected int mode;
	protected int groupId;
	protected long sizeLow;
	protected long atime;
	protected long mtime;
	protected long ctime;
	protected long blocksLow;
	protected int blocksHigh;
	protected int linkCount;
	protected long extraLow;
	protected long extraHigh;
	/**
	 * Null until readBlock runs with the inline-data bit clear; a later read with the bit set
	 * leaves the previous array in place.
	 */
	protected long[] directBlocks;
	protected long indirect1;
	protected long indirect2;
	protected long indirect3;
	protected byte[] inlineData;
	protected long aclLow;
	protected long aclHigh;
	protected long sizeHigh;
	protected long fragment;
	protected int uidLow;
	protected int gidLow;
	protected int uidHigh;
	protected int gidHigh;
	protected int extraInt;
	protected long atimeHigh;
	protected long mtimeHigh;
	protected long ctimeHigh;
	protected long crtimeLow;
	protected long crtimeHigh;
	protected long versionHigh;

	public static int DIRECT_BLOCKS = 12;
	public static int INLINE_WORDS = 15;
	public static int EXTENDED_SIZE = 128;
	/**
	 * Bit tested in extraHigh: when it is set, readBlock skips decoding the twelve direct block
	 * numbers.
	 */
	public static int INLINE_DATA_FLAG = 0x00080000;
	public static long SHIFT_BITS = 2L;
	/**
	 * With SHIFT_BITS of 2 this is 3, the two lowest bits, and MASK_HIGH holds every other bit.
	 */
	public static long MASK_LOW = (1L << (int)SHIFT_BITS) - 1L;
	public static long MASK_HIGH = -1L << (int)SHIFT_BITS;
	/**
	 * Shared by every instance, counts readBlock calls made while ScreenState.stateFlag is
	 * nonzero, and is never reset here.
	 */
	public static int readCount;

	public InodeRecord(int version)
	{
		this.version = version;
	}

	@Override
	public int size()
	{
		return 32;
	}

	@Override
	public int getMode()
	{
		return mode;
	}

	@Override
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public long getSizeLow()
	{
		return sizeLow;
	}

	public void setSizeLow(long sizeLow)
	{
		this.sizeLow = sizeLow;
	}

	@Override
	public long getAtime()
	{
		return Extent.toUnsigned(atime);
	}

	@Override
	public void setAtime(long time)
	{
		this.atime = time;
	}

	@Override
	public long getMtime()
	{
		return Extent.toUnsigned(mtime);
	}

	@Override
	public void setMtime(long size)
	{
		this.mtime = size;
	}

	@Override
	public long getCtime()
	{
		return Extent.toUnsigned(ctime);
	}

	@Override
	public void setCtime(long blocks)
	{
		this.ctime = blocks;
	}

	public long getBlocksLow()
	{
		return blocksLow;
	}

	public void setBlocksLow(long blocksLow)
	{
		this.blocksLow = blocksLow;
	}

	public int getBlocksHigh()
	{
		return blocksHigh;
	}

	public void setBlocksHigh(int blocksHigh)
	{
		this.blocksHigh = blocksHigh;
	}

	public long getLinkCount()
	{
		return linkCount;
	}

	public void setLinkCount(long serialId)
	{
		// The cast keeps only the low 32 bits of the argument.
		this.linkCount = (int)serialId;
	}

	public long getBlocks()
	{
		return extraLow;
	}

	public void setBlocks(long extraLow)
	{
		this.extraLow = extraLow;
	}

	public long getExtraHigh()
	{
		return extraHigh;
	}

	public void setExtraHigh(long extraHigh)
	{
		this.extraHigh = extraHigh;
	}

	public long[] getDirectBlocks()
	{
		return directBlocks;
	}

	public void setDirectBlocks(long[] directBlocks)
	{
		this.directBlocks = directBlocks;
	}

	public long getDirectBlock(int index)
	{
		// Throws NullPointerException if no readBlock has seen the inline-data bit clear, and
		// ArrayIndexOutOfBoundsException for an index outside 0 to 11.
		long[] blocks = getDirectBlocks();
		return blocks[index];
	}

	public long getIndirect1()
	{
		return indirect1;
	}

	public void setIndirect1(long indirect1)
	{
		this.indirect1 = indirect1;
	}

	public long getIndirect2()
	{
		return indirect2;
	}

	public void setIndirect2(long indirect2)
	{
		this.indirect2 = indirect2;
	}

	public long getIndirect3()
	{
		return indirect3;
	}

	public void setIndirect3(long indirect3)
	{
		this.indirect3 = indirect3;
	}

	public byte[] getInlineData()
	{
		return inlineData;
	}

	public void setInlineData(byte[] inlineData)
	{
		this.inlineData = inlineData;
	}

	public long getAclLow()
	{
		return aclLow;
	}

	public void setAclLow(long aclLow)
	{
		this.aclLow = aclLow;
	}

	public long getAclHigh()
	{
		return aclHigh;
	}

	public void setAclHigh(long aclHigh)
	{
		this.aclHigh = aclHigh;
	}

	public long getSizeHigh()
	{
		return sizeHigh;
	}

	public void setSizeHigh(long sizeHigh)
	{
		this.sizeHigh = sizeHigh;
	}

	public long getFragment()
	{
		return fragment;
	}

	public void setFragment(long fragment)
	{
		this.fragment = fragment;
	}

	public int getUidLow()
	{
		return uidLow;
	}

	public void setUidLow(int uidLow)
	{
		this.uidLow = uidLow;
	}

	public int getGidLow()
	{
		return gidLow;
	}

	public void setGidLow(int gidLow)
	{
		this.gidLow = gidLow;
	}

	public int getUidHigh()
	{
		return uidHigh;
	}

	public void setUidHigh(int uidHigh)
	{
		this.uidHigh = uidHigh;
	}

	public int getGidHigh()
	{
		return gidHigh;
	}

	public void setGidHigh(int gidHigh)
	{
		this.gidHigh = gidHigh;
	}

	public int getExtraInt()
	{
		return extraInt;
	}

	public void setExtraInt(int extraInt)
	{
		this.extraInt = extraInt;
	}

	public long getAtimeHigh()
	{
		return atimeHigh;
	}

	public void setAtimeHigh(long atimeHigh)
	{
		this.atimeHigh = atimeHigh;
	}

	public long getMtimeHigh()
	{
		return mtimeHigh;
	}

	public void setMtimeHigh(long mtimeHigh)
	{
		this.mtimeHigh = mtimeHigh;
	}

	public long getCtimeHigh()
	{
		return ctimeHigh;
	}

	public void setCtimeHigh(long ctimeHigh)
	{
		this.ctimeHigh = ctimeHigh;
	}

	public long getCrtimeLow()
	{
		return crtimeLow;
	}

	public void setCrtimeLow(long crtimeLow)
	{
		this.crtimeLow = crtimeLow;
	}

	public long getCrtimeHigh()
	{
		return crtimeHigh;
	}

	public void setCrtimeHigh(long crtimeHigh)
	{
		this.crtimeHigh = crtimeHigh;
	}

	public long getVersionHigh()
	{
		return versionHigh;
	}

	public void setVersionHigh(long versionHigh)
	{
		this.versionHigh = versionHigh;
	}

	public void setAcl(long aclLow)
	{
		this.aclLow = aclLow;
	}

	@Override
	public long getUid()
	{
		// uidHigh fills bits 16 and up and groupId the low 16 bits, so uidHigh 1 and groupId 2
		// give 65538.
		return getUidHigh() << 16 | getGroupId();
	}

	@Override
	public void setUid(long groupId)
	{ this.setUidHigh((int)(groupId >> 16) & 0xFFFF);
		this.setGroupId((int)(groupId & 0xFFFF));
	}

	@Override
	public void setGid(long time)
	{
		// Splits the id the same way, but the low half goes into blocksHigh, which getGid reads
		// back.
		setGidHigh((int)(time >> 16) & 0xFFFF);
			setBlocksHigh((int)(time & 0xFFFF));
	}

	@Override
	public long getGid()
	{
		return getGidHigh() << 16 | getBlocksHigh();
	}

	@Override
	public long getSize()
	{
		// The 64-bit size is built only when mode bit 0x8000 is set, otherwise sizeHigh is
		// ignored; sizeHigh 1 and sizeLow 5 give 4294967301.
		if ((getMode() & 0x8000) == 32768) {
			return (getSizeHigh() << 32) | getSizeLow();
		}

		return getSizeLow();
	}

	@Override
	public void setSize(long value)
	{
		// sizeHigh is written only when mode bit 0x8000 is set, so the mode must be set before the
		// size for sizeHigh to be updated.
		if ((getMode() & 0x8000) == 32768) {

			setSizeHigh(value >> 32 & 0xFFFFFFFFFFFFFFFFL);
		}

		setSizeLow(value & 0xFFFFFFFFFFFFFFFFL);
	}

	// The low bits of the extra field extend the base value above 32 bits; the remaining bits form the second value.
	public LongPair getRange1()
	{
	        // Example: atime 7 and ctimeHigh 13 (binary 1101) give a first value of (1 << 32) | 7
	        // = 4294967303 and a second of 12 >> 2 = 3.
	        return new LongPair(atime | (ctimeHigh & MASK_LOW) << 32, (ctimeHigh & MASK_HIGH) >> 2);
	}

	public LongPair getRange2()
	{
		return new LongPair(mtime | (mtimeHigh & MASK_LOW) << 32, (mtimeHigh & MASK_HIGH) >> 2);
	}

	public LongPair getRange3()
	{
		// Pairs ctime with atimeHigh, the reverse of the pairing in getRange1.
		return new LongPair(ctime | (atimeHigh & MASK_LOW) << 32, (atimeHigh & MASK_HIGH) >> 2);
	}

	public LongPair getRange4()
	{
	        return new LongPair(crtimeLow | (crtimeHigh & MASK_LOW) << 32, (crtimeHigh & MASK_HIGH) >> 2);
	}

	public long getVersion()
	{
		// versionHigh supplies bits 32 and up, and aclLow supplies the low 32 bits.
		return getVersionHigh() << 32 | getAclLow();
	}

	@Override
	public void readBlock(byte[] block, int startOffset) throws FsException
	{
		int offset = startOffset;

		// All offsets are relative to startOffset; the block must hold at least 124 bytes from
		// there, or 156 when version is above 128.
		setMode(ByteCodec.readUInt16(block, offset + 0));
		setGroupId(ByteCodec.readUInt16(block, offset + 2));
		setSizeLow(ByteCodec.readUInt32(block, offset + 4));

		// Offset 8 goes to atime, 12 to ctime and 16 to mtime, so getCtime reports the word at
		// offset 12.
		setAtime(ByteCodec.readUInt32(block, offset + 8));
		setCtime(ByteCodec.readUInt32(block, offset + 12));
		setMtime(ByteCodec.readUInt32(block, offset + 16));
		setBlocksLow(ByteCodec.readUInt32(block, offset + 20));

		setBlocksHigh(ByteCodec.readUInt16(block, offset + 24));
		setLinkCount(ByteCodec.readUInt16(block, offset + 26));

		setBlocks(ByteCodec.readUInt32(block, offset + 28));
		setExtraHigh(ByteCodec.readUInt32(block, offset + 32));

		// Direct block numbers are decoded only when the inline-data bit is clear in the word at
		// offset 32.
		if ((getExtraHigh() & INLINE_DATA_FLAG) == 0L)
		{
			directBlocks = new long[DIRECT_BLOCKS];

			for (int i = 0; i < DIRECT_BLOCKS; i++)
			{
				directBlocks[i] = ByteCodec.readUInt32(block, offset + 40 + i * 4);
			}
		}

		// Copied on every read whatever the bit: 15 words are 60 bytes from offset 40 through 99,
		// the same bytes as the direct blocks and the three indirect pointers.
		inlineData = new byte[INLINE_WORDS * 4];
		System.arraycopy(block, offset + 40, inlineData, 0, INLINE_WORDS * 4);

		setIndirect1(ByteCodec.readUInt32(block, offset + 88));
		setIndirect2(ByteCodec.readUInt32(block, offset + 92));
		setIndirect3(ByteCodec.readUInt32(block, offset + 96));

		setAclLow(ByteCodec.readUInt32(block, offset + 100));
		setAclHigh(ByteCodec.readUInt32(block, offset + 104));
		setSizeHigh(ByteCodec.readUInt32(block, offset + 108));

		setFragment(ByteCodec.readUInt32(block, offset + 112));

		// Single bytes are sign-extended to int, so a byte of 0xFF is stored as -1.
		setUidLow(block[offset + 116]);
		setGidLow(block[offset + 117]);
		setUidHigh(ByteCodec.readUInt16(block, offset + 120));
		setGidHigh(ByteCodec.readUInt16(block, offset + 122));

		// Only versions above 128 read the words at offsets 132 to 155; otherwise those fields
		// keep their earlier values, which are zero on a fresh record.
		if (this.version > EXTENDED_SIZE )
		{
			setAtimeHigh(ByteCodec.readUInt32(block, offset + 132));
			setMtimeHigh(ByteCodec.readUInt32(block, offset + 136));
			setCtimeHigh(ByteCodec.readUInt32(block, offset + 140));
			setCrtimeLow(ByteCodec.readUInt32(block, offset + 144));
			setCrtimeHigh(ByteCodec.readUInt32(block, offset + 148));
			setVersionHigh(ByteCodec.readUInt32(block, offset + 152));
		}
		if (ScreenState.stateFlag != 0) readCount += 1;
	}

	@Override
	public void setTaskWorker(ItemVisitor taskWorker) throws UnsupportedOperationException, ServerException {
		// Hands this record to the visitor so it can pick its handling for this type; any
		// ServerException from visit propagates to the caller.
		taskWorker.visit(this);
	}
}
