/*
 * Answers allocation queries for a block navigator from a bitmap in a seekable stream, one bit per
 * block.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.AbstractBlockNavigator;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.IOException;

public class BitmapReader extends AbstractBlockNavigator
{
	private SeekableBlockInputStream stream;
	private long length;

	public BitmapReader(SeekableBlockInputStream stream, long length)
	{
		this.stream = stream;
		this.length = length;
	}

	@Override
	public boolean isAllocated(long block) throws FsException, IOException
	{
		// Block n is bit n%8 of byte n/8, counted from the lowest bit; block 13 checks byte 1 with
		// mask 1<<5.
		this.stream.seek(block >> 3);

		return (this.stream.read() & 1 << (int) (block & 7L)) != 0;
	}

	@Override
	public long next(long block) throws FsException, IOException
	{
		long ret = block + 1L;

		// Returns -1 when the successor reaches length, so valid blocks run from 0 to length-1.
		if (ret == this.length)
			return -1L;

		return ret;
	}

	@Override
	public long last()
	{
		return this.length;
	}
}
