package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A buffer over a window of a BackingFile: the buffer holds the bytes from
 * filePos; bufferPos is the current position in it and bufferLimit the end
 * of the bytes it holds. Writes go into the buffer and reach the file on
 * flush.
 */
public class BufferedBlockIO
{
	protected BackingFile backingFile;
	protected byte[] buffer;
	protected ByteBuffer byteBuffer;
	protected int bufferPos;
	protected int bufferLimit;
	protected int capacity;
	protected long filePos;

	/** If set, a resync keeps the bytes after the current position. */
	protected boolean keepLimit;

	public BufferedBlockIO(BackingFile backingFile, int capacity)
		throws FileLayerException
	{
		if (capacity <= 0)
			throw new FileLayerException("invalid buffer size " + capacity);
		this.backingFile = backingFile;
		this.capacity = capacity;
		this.buffer = new byte[capacity];
		this.byteBuffer = ByteBuffer.wrap(this.buffer);
		this.bufferPos = 0;
		this.bufferLimit = 0;
		this.filePos = 0L;
		this.keepLimit = false;
	}

	/**
	 * @return The file position of the current position.
	 */
	public long getPosition()
	{
		return this.filePos + this.bufferPos;
	}

	/**
	 * @return True if the file position lies in the bytes the buffer holds
	 * or right after them.
	 */
	public boolean isWithinBuffer(long pos)
	{
		return pos >= this.filePos && pos - this.filePos <= this.bufferLimit;
	}

	/**
	 * Write the bytes the buffer holds to the file and empty the buffer.
	 */
	public void flush()
		throws FileLayerException
	{
		if (this.bufferLimit > 0)
		{
			try
			{
				this.byteBuffer.clear();
				this.byteBuffer.limit(this.bufferLimit);
				this.backingFile.write(this.byteBuffer, this.filePos);
				this.byteBuffer.clear();
			}
			catch (IOException e)
			{
				throw new FileLayerException("cannot write " + this.backingFile + " at " + this.filePos, e);
			}
			this.filePos += this.bufferLimit;
		}
		else
		{
			this.filePos += this.bufferPos;
		}
		this.bufferPos = 0;
		this.bufferLimit = 0;
	}

	private void room(int count)
		throws FileLayerException
	{
		if (this.bufferPos + count > this.capacity)
			flush();
	}

	private void advance(int count)
	{
		this.bufferPos += count;
		if (this.bufferPos > this.bufferLimit)
			this.bufferLimit = this.bufferPos;
	}

	public int writeUnsignedInt(long value)
		throws FileLayerException
	{
		room(4);
		try
		{
			advance(ByteUtil.putUnsignedInt(this.buffer, this.bufferPos, value));
		}
		catch (UtilException e)
		{
			throw new FileLayerException(e);
		}
		return 4;
	}

	public int writeUnsignedShort(int value)
		throws FileLayerException
	{
		room(2);
		try
		{
			advance(ByteUtil.putUnsignedShort(this.buffer, this.bufferPos, value));
		}
		catch (UtilException e)
		{
			throw new FileLayerException(e);
		}
		return 2;
	}
}
