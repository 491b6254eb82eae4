package com.dalralin.backup.server.filelayer.part;

import java.nio.ByteBuffer;

public class SectorBuffer
{
	/** the raw bytes of the sector */
	byte[] data;

	private int size = 0;

	ByteBuffer buffer;

	private long offset;

	/** the loops of PartitionTableReader stop after one pass when this is non-zero */
	public static int flag;
	public static int trackingCount;

	public SectorBuffer(int size)
	{
		this.size = size;
		this.data = new byte[this.size];
		this.buffer = ByteBuffer.wrap(this.data);

	}

	/**
	 * @return the data
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * @return the buffer
	 */
	public ByteBuffer getBuffer()
	{
		buffer.rewind();
		return buffer;
	}

	public ByteBuffer getDataBuffer()
	{
		return getBuffer();
	}

	public void setOffset(long l)
	{
		offset = l;
	}

	public long getOffset()
	{
		return offset;
	}

}
