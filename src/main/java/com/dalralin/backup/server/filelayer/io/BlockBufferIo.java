package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Random reads and writes of the fields of a page through a read buffer:
 * a read is served from the buffer when the buffer holds the bytes, else
 * the buffer is refilled from the position read; writes go to the file
 * and into the buffer when it holds the bytes written.
 */
public class BlockBufferIo
	extends BufferedBlockIO
{
	private long seekPos;

	public BlockBufferIo(BackingFile backingFile, int capacity)
		throws FileLayerException
	{
		super(backingFile, capacity);
		this.filePos = -1L;
	}

	/**
	 * Set the position of the next read(byte[],int,int).
	 */
	public void seek(long pos)
	{
		this.seekPos = pos;
	}

	/**
	 * Read len bytes at the seek position into the array.
	 *
	 * @return The number of bytes read.
	 */
	public int read(byte[] b, int off, int len)
		throws FileLayerException
	{
		int n = readAt(b, off, len, this.seekPos);
		this.seekPos += n;
		return n;
	}

	/**
	 * Read the buffer from its start at the given file position.
	 */
	public int read(ByteBuffer bb, long pos)
		throws FileLayerException
	{
		bb.rewind();
		return readAt(bb.array(), bb.arrayOffset(), bb.limit(), pos);
	}

	/**
	 * Write the buffer from its start at the given file position.
	 */
	public int write(ByteBuffer bb, long pos)
		throws IOException
	{
		bb.rewind();
		int len = bb.limit();
		int n = this.backingFile.write(bb, pos);
		if (this.filePos >= 0 && pos < this.filePos + this.bufferLimit && pos + len > this.filePos)
		{
			long from = Math.max(pos, this.filePos);
			long to = Math.min(pos + len, this.filePos + this.bufferLimit);
			System.arraycopy(bb.array(), bb.arrayOffset() + (int) (from - pos), this.buffer,
				(int) (from - this.filePos), (int) (to - from));
		}
		return n;
	}

	private int readAt(byte[] b, int off, int len, long pos)
		throws FileLayerException
	{
		if (len > this.capacity)
			return readDirect(b, off, len, pos);
		if (this.filePos < 0 || pos < this.filePos || pos + len > this.filePos + this.bufferLimit)
		{
			this.filePos = pos;
			this.byteBuffer.clear();
			try
			{
				this.bufferLimit = Math.max(this.backingFile.read(this.byteBuffer, pos), 0);
			}
			catch (IOException e)
			{
				this.filePos = -1L;
				this.bufferLimit = 0;
				throw new FileLayerException("cannot read " + this.backingFile + " at " + pos, e);
			}
		}
		int start = (int) (pos - this.filePos);
		int n = Math.max(0, Math.min(len, this.bufferLimit - start));
		System.arraycopy(this.buffer, start, b, off, n);
		return n;
	}

	private int readDirect(byte[] b, int off, int len, long pos)
		throws FileLayerException
	{
		try
		{
			return Math.max(this.backingFile.read(ByteBuffer.wrap(b, off, len).slice(), pos), 0);
		}
		catch (IOException e)
		{
			throw new FileLayerException("cannot read " + this.backingFile + " at " + pos, e);
		}
	}

	/**
	 * Forget the buffered bytes; the file stays open.
	 */
	public void close()
	{
		this.filePos = -1L;
		this.bufferLimit = 0;
	}
}
