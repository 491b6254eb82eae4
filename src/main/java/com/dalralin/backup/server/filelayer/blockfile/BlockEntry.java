package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * The entry block of a journal slot (27 bytes):
 *
 * State and flags (1 byte): bit 0 used, bit 1 free, bit 2 removed; the
 * block's flags (compressed, encrypted) in bits 4-7.
 * Next link (2 bytes): the next slot of the free chain.
 * Block number (4 bytes).
 * Revision (4 bytes): the recovery point the block was written for.
 * Record hash (16 bytes): the checksum of the block.
 *
 * A free slot only carries its state and its link (readLink/writeLink).
 */
public class BlockEntry
{
	public static final int SIZE = 27;
	public static final int HASH_SIZE = 16;

	private static final int USED = 1;
	private static final int FREE = 2;
	private static final int REMOVED = 4;
	private static final int STATE_MASK = 0x0F;
	private static final int NIL_LINK = 0xFFFF;

	private int state;
	private int entryFlags;
	private int next;
	private long blockNumber;
	private long revision;
	private byte[] recordHash = new byte[HASH_SIZE];

	public BlockEntry()
	{
		clear();
	}

	public void clear()
	{
		this.state = 0;
		this.entryFlags = 0;
		this.next = NIL_LINK;
		this.blockNumber = -1L;
		this.revision = -1L;
		java.util.Arrays.fill(this.recordHash, (byte) 0);
	}

	public void copyTo(BlockEntry other)
	{
		other.state = this.state;
		other.entryFlags = this.entryFlags;
		other.next = this.next;
		other.blockNumber = this.blockNumber;
		other.revision = this.revision;
		System.arraycopy(this.recordHash, 0, other.recordHash, 0, HASH_SIZE);
	}

	/**
	 * Mark the entry as holding a block.
	 */
	public void validate()
	{
		this.state = (this.state | USED) & ~FREE;
	}

	/**
	 * @return True if the entry holds a block and may be appended.
	 */
	public boolean isValid()
	{
		return (this.state & USED) != 0 && (this.state & FREE) == 0 && this.blockNumber >= 0;
	}

	/**
	 * @return True if the state is not one an entry can have.
	 */
	public boolean isCorrupt()
	{
		return (this.state & ~(USED | FREE | REMOVED)) != 0
			|| ((this.state & USED) != 0 && (this.state & FREE) != 0);
	}

	/**
	 * @return True if the entry holds a block that was not removed.
	 */
	public boolean hasData()
	{
		return (this.state & USED) != 0 && (this.state & (FREE | REMOVED)) == 0;
	}

	public boolean isRemoved()
	{
		return (this.state & REMOVED) != 0;
	}

	public void setFree(boolean free)
	{
		this.state = free ? FREE : this.state & ~FREE;
	}

	public int getNext()
	{
		return this.next;
	}

	public void setNext(int next)
	{
		this.next = next & 0xFFFF;
	}

	/**
	 * @return The key the entries are collected by: the revision.
	 */
	public long getKey()
	{
		return this.revision;
	}

	public long getRevision()
	{
		return this.revision;
	}

	public void setIncrementalId(long revision)
	{
		this.revision = revision;
	}

	public long getBlockNumber()
	{
		return this.blockNumber;
	}

	public long getFileNumber()
	{
		return this.blockNumber;
	}

	public void setFileNumber(long blockNumber)
	{
		this.blockNumber = blockNumber;
	}

	public byte[] getRecordHash()
	{
		return this.recordHash;
	}

	public int getEntryFlags()
	{
		return this.entryFlags;
	}

	public int getFlags()
	{
		return this.entryFlags;
	}

	/**
	 * Give the block this entry's number, flags and checksum (as setBlock).
	 */
	public void populate(DataBlock block)
	{
		setBlock(block);
	}

	/**
	 * Take the number, the flags and the checksum of the block, and hold it.
	 */
	public void copyFrom(DataBlock block)
	{
		validate();
		this.blockNumber = block.number >= 0 ? block.number : block.offset;
		this.entryFlags = block.getFlags() & 0x0F;
		if (block.checksum != null)
			System.arraycopy(block.checksum, 0, this.recordHash, 0, Math.min(HASH_SIZE, block.checksum.length));
	}

	/**
	 * Give the block this entry's number, flags and checksum.
	 */
	public void setBlock(DataBlock block)
	{
		block.number = this.blockNumber;
		block.flags = this.entryFlags;
		block.compressed = (this.entryFlags & DataBlock.FLAG_COMPRESSED) != 0;
		block.encrypted = (this.entryFlags & DataBlock.FLAG_ENCRYPTED) != 0;
		block.checksum = this.recordHash.clone();
	}

	/**
	 * Read all fields, then check the entry.
	 */
	public void readFrom(byte[] b)
		throws FileLayerException
	{
		readFields(b);
	}

	/**
	 * Read all fields without checks.
	 */
	public void readFields(byte[] b)
		throws FileLayerException
	{
		checkSize(b);
		this.state = b[0] & STATE_MASK;
		this.entryFlags = (b[0] >> 4) & 0x0F;
		this.next = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
		this.blockNumber = readUnsigned(b, 3);
		this.revision = readUnsigned(b, 7);
		System.arraycopy(b, 11, this.recordHash, 0, HASH_SIZE);
	}

	/**
	 * Read the state and the link of a free slot.
	 */
	public void readLink(byte[] b)
		throws FileLayerException
	{
		checkSize(b);
		this.state = b[0] & STATE_MASK;
		this.next = ((b[1] & 0xFF) << 8) | (b[2] & 0xFF);
	}

	public void writeTo(byte[] b)
		throws FileLayerException
	{
		checkSize(b);
		b[0] = (byte) ((this.state & STATE_MASK) | (this.entryFlags << 4));
		b[1] = (byte) (this.next >> 8);
		b[2] = (byte) this.next;
		writeUnsigned(b, 3, this.blockNumber);
		writeUnsigned(b, 7, this.revision);
		System.arraycopy(this.recordHash, 0, b, 11, HASH_SIZE);
	}

	/**
	 * Write the state and the link of a free slot; the rest is cleared.
	 */
	public void writeLink(byte[] b)
		throws FileLayerException
	{
		checkSize(b);
		java.util.Arrays.fill(b, 0, SIZE, (byte) 0);
		b[0] = (byte) (this.state & STATE_MASK);
		b[1] = (byte) (this.next >> 8);
		b[2] = (byte) this.next;
	}

	private static void checkSize(byte[] b)
		throws FileLayerException
	{
		if (b.length < SIZE)
			throw new FileLayerException("an entry block takes " + SIZE + " bytes, got " + b.length);
	}

	private static long readUnsigned(byte[] b, int off)
	{
		long v = ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
		return v == 0xFFFFFFFFL ? -1L : v;
	}

	private static void writeUnsigned(byte[] b, int off, long v)
	{
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	@Override
	public String toString()
	{
		return "entry block " + this.blockNumber + " revision " + this.revision + " state " + this.state
			+ " flags " + this.entryFlags + " next " + this.next;
	}
}
