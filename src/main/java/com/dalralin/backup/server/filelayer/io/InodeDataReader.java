package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads the records of a file list (and other sequential structures) from
 * a BackingFile through a buffer. Numbers are big-endian.
 */
public class InodeDataReader
	extends BufferedBlockIO
{
	public InodeDataReader(BackingFile backingFile, int capacity)
		throws FileLayerException
	{
		super(backingFile, capacity);
	}

	/**
	 * Move to the given file position.
	 */
	public void seek(long pos)
		throws FileLayerException
	{
		if (pos >= this.filePos && pos - this.filePos <= this.bufferLimit)
		{
			this.bufferPos = (int) (pos - this.filePos);
			return;
		}
		this.filePos = pos;
		this.bufferPos = 0;
		this.bufferLimit = 0;
	}

	/**
	 * Move forward by the given number of bytes.
	 */
	public void skipBytes(long count)
		throws FileLayerException
	{
		seek(getPosition() + count);
	}

	/**
	 * Make the next count bytes available in the buffer.
	 */
	private void fill(int count)
		throws FileLayerException
	{
		if (this.bufferPos + count <= this.bufferLimit)
			return;
		if (count > this.capacity)
			throw new FileLayerException("a field of " + count + " bytes does not fit a buffer of " + this.capacity);
		this.filePos += this.bufferPos;
		this.bufferPos = 0;
		this.bufferLimit = 0;
		try
		{
			this.byteBuffer.clear();
			int n = this.backingFile.read(this.byteBuffer, this.filePos);
			this.bufferLimit = Math.max(n, 0);
		}
		catch (IOException e)
		{
			throw new FileLayerException("cannot read " + this.backingFile + " at " + this.filePos, e);
		}
		if (this.bufferLimit < count)
			throw new FileLayerException("end of file " + this.backingFile + " at " + (this.filePos + this.bufferLimit));
	}

	public byte readByte()
		throws FileLayerException
	{
		fill(1);
		return this.buffer[this.bufferPos++];
	}

	public int readUnsignedByte()
		throws FileLayerException
	{
		return readByte() & 0xFF;
	}

	public int readUnsignedShort()
		throws FileLayerException, UtilException
	{
		fill(2);
		int value = ByteUtil.getUnsignedShort(this.buffer, this.bufferPos);
		this.bufferPos += 2;
		return value;
	}

	public long readUnsignedInt()
		throws FileLayerException, UtilException
	{
		fill(4);
		long value = ByteUtil.getUnsignedInt(this.buffer, this.bufferPos);
		this.bufferPos += 4;
		return value;
	}

	public long readLong()
		throws FileLayerException, UtilException
	{
		fill(8);
		long value = ByteUtil.getLong(this.buffer, this.bufferPos);
		this.bufferPos += 8;
		return value;
	}

	/**
	 * @return The magic number (two bytes) at the current position.
	 */
	public int readMagic()
		throws FileLayerException, UtilException
	{
		return readUnsignedShort();
	}

	/**
	 * @return The string of the given length in bytes, in the given charset.
	 */
	public String readString(int length, String charsetName)
		throws FileLayerException, UnsupportedEncodingException
	{
		byte[] bytes = new byte[length];
		int done = 0;
		while (done < length)
		{
			int chunk = Math.min(length - done, this.capacity);
			fill(chunk);
			System.arraycopy(this.buffer, this.bufferPos, bytes, done, chunk);
			this.bufferPos += chunk;
			done += chunk;
		}
		return new String(bytes, charsetName);
	}

	/**
	 * Read into the buffer given from the current position.
	 */
	public int read(ByteBuffer target)
		throws FileLayerException
	{
		int count = 0;
		while (target.hasRemaining())
		{
			int chunk = Math.min(target.remaining(), this.capacity);
			fill(chunk);
			target.put(this.buffer, this.bufferPos, chunk);
			this.bufferPos += chunk;
			count += chunk;
		}
		return count;
	}
}
