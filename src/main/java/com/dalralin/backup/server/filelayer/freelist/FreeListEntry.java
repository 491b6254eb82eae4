package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;

/**
 * An entry of the table of a data page (8 bytes): the journal slot that
 * points at the record (a BlockPointer, 6 bytes), then the link (2 bytes):
 * IN_USE while the record holds a block, else the next record of the free
 * chain.
 */
public class FreeListEntry
{
	public static final int SIZE = 8;
	public static final int IN_USE = 0xFFFE;
	public static final int NIL_LINK = 0xFFFF;

	public int next;
	public BlockPointer pointer = new BlockPointer();

	public FreeListEntry()
	{
		reset();
	}

	public void reset()
	{
		this.next = NIL_LINK;
		this.pointer.reset();
	}

	/**
	 * @return True if the record holds a block.
	 */
	public boolean isSet()
	{
		return this.next == IN_USE;
	}

	public void markSet()
	{
		this.next = IN_USE;
	}

	public void readFrom(byte[] b, int off)
		throws FileLayerException
	{
		this.pointer.readFrom(b, off);
		this.next = ((b[off + 6] & 0xFF) << 8) | (b[off + 7] & 0xFF);
	}

	/**
	 * Read an entry of the free chain; its pointer is not checked.
	 */
	public void decodeFrom(byte[] b, int off)
		throws FileLayerException
	{
		this.pointer.reset();
		long offset = ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
			| (b[off + 3] & 0xFF);
		this.pointer.offset = offset;
		this.pointer.length = ((b[off + 4] & 0xFF) << 8) | (b[off + 5] & 0xFF);
		this.next = ((b[off + 6] & 0xFF) << 8) | (b[off + 7] & 0xFF);
	}

	public void writeTo(byte[] b, int off)
		throws FileLayerException
	{
		this.pointer.writeTo(b, off);
		b[off + 6] = (byte) (this.next >> 8);
		b[off + 7] = (byte) this.next;
	}

	@Override
	public String toString()
	{
		return "entry " + this.pointer + " next " + this.next;
	}
}
