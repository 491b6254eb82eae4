package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.OffsetKey;

/**
 * An entry of a free-space list: a page offset (four bytes) and the free
 * size of the page (two bytes), six bytes in the list file.
 */
public class FreeEntry
	extends OffsetKey
{
	public static final int SIZE = 6;

	public FreeEntry()
	{
		super(-1L, 0);
	}

	public FreeEntry(long offset, int size)
	{
		super(offset, size);
	}

	public void clear()
	{
		this.offset = -1L;
		this.size = 0;
	}

	public int getLength()
	{
		return this.size;
	}

	public void readFrom(byte[] b, int off)
	{
		this.offset = ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
			| (b[off + 3] & 0xFF);
		this.size = ((b[off + 4] & 0xFF) << 8) | (b[off + 5] & 0xFF);
	}

	public void writeTo(byte[] b, int off)
	{
		b[off] = (byte) (this.offset >> 24);
		b[off + 1] = (byte) (this.offset >> 16);
		b[off + 2] = (byte) (this.offset >> 8);
		b[off + 3] = (byte) this.offset;
		b[off + 4] = (byte) (this.size >> 8);
		b[off + 5] = (byte) this.size;
	}
}
