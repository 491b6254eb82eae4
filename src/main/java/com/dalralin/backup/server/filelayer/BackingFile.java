package com.dalralin.backup.server.filelayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

/**
 * A file of the disk safe: a RandomAccessFile opened in the given mode and
 * its FileChannel. Reads and writes take an absolute offset and leave the
 * file position after the bytes they moved.
 */
public class BackingFile
{
	private static Logger log = Logger.getLogger(BackingFile.class.getName());

	private File file;
	private RandomAccessFile randomAccessFile;
	private FileChannel channel;
	private boolean readOnly;

	/**
	 * Open the file in the given RandomAccessFile mode.
	 *
	 * @param file The file to open.
	 * @param mode The RandomAccessFile mode.
	 * @param readOnly True if the file is not written through this object.
	 * @exception FileLayerException if the file could not be opened.
	 */
	public BackingFile(File file, String mode, boolean readOnly)
		throws FileLayerException
	{
		this.file = file;
		this.readOnly = readOnly;
		try
		{
			this.randomAccessFile = new RandomAccessFile(file, mode);
		}
		catch (FileNotFoundException e)
		{
			throw new FileLayerException("cannot open " + file + " in mode '" + mode + "'", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new FileLayerException("cannot open " + file + " in mode '" + mode + "'", e);
		}
		catch (SecurityException e)
		{
			throw new FileLayerException("cannot open " + file + " in mode '" + mode + "'", e);
		}
		this.channel = this.randomAccessFile.getChannel();
	}

	public File getFile()
	{
		return this.file;
	}

	public FileChannel getChannel()
	{
		return this.channel;
	}

	/**
	 * Read the buffer from its start up to its limit from the given offset;
	 * the file position is left after the bytes read.
	 *
	 * @return The number of bytes read, -1 at the end of the file.
	 */
	public synchronized int read(ByteBuffer buffer, long offset)
		throws IOException
	{
		buffer.rewind();
		this.channel.position(offset);
		int total = 0;
		while (buffer.hasRemaining())
		{
			int n = this.channel.read(buffer);
			if (n < 0)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	/**
	 * Fill the buffer from its start up to its limit from the given offset.
	 *
	 * @exception IOException if the file ends first.
	 */
	public synchronized void readFully(ByteBuffer buffer, long offset)
		throws IOException
	{
		int wanted = buffer.limit();
		int n = read(buffer, offset);
		if (n < wanted)
			throw new IOException("end of file " + this.file + " at " + (offset + Math.max(n, 0)));
	}

	/**
	 * Write the buffer from its start up to its limit at the given offset;
	 * the file position is left after the bytes written.
	 *
	 * @return The number of bytes written.
	 */
	public synchronized int write(ByteBuffer buffer, long offset)
		throws IOException
	{
		buffer.rewind();
		this.channel.position(offset);
		int written = 0;
		while (buffer.hasRemaining())
			written += this.channel.write(buffer);
		return written;
	}

	public void seek(long position)
		throws IOException
	{
		this.randomAccessFile.seek(position);
	}

	public long getPosition()
		throws IOException
	{
		return this.randomAccessFile.getFilePointer();
	}

	public long position()
		throws IOException
	{
		return getPosition();
	}

	public long getFilePointer()
		throws IOException
	{
		return getPosition();
	}

	public long getLength()
		throws IOException
	{
		return this.randomAccessFile.length();
	}

	public long length()
		throws IOException
	{
		return getLength();
	}

	public long size()
		throws IOException
	{
		return getLength();
	}

	public void setLength(long length)
		throws IOException
	{
		this.randomAccessFile.setLength(length);
	}

	public void truncate(long length)
		throws IOException
	{
		this.channel.truncate(length);
		if (this.randomAccessFile.getFilePointer() > length)
			this.randomAccessFile.seek(length);
	}

	/**
	 * Force the content and the metadata of the file to the disk.
	 */
	public void sync()
		throws IOException
	{
		this.channel.force(true);
	}

	/**
	 * Force the content of the file to the disk.
	 */
	public void flush()
		throws IOException
	{
		this.channel.force(false);
	}

	/**
	 * Close the file. Errors are logged only.
	 */
	public void close()
	{
		if (this.randomAccessFile == null)
			return;
		try
		{
			this.randomAccessFile.close();
		}
		catch (IOException e)
		{
			log.error("cannot close " + this.file, e);
		}
	}

	public boolean isOpen()
	{
		return this.channel != null && this.channel.isOpen();
	}

	/**
	 * @return True if the file is open and its descriptor is valid.
	 */
	public boolean isValid()
	{
		try
		{
			return isOpen() && this.randomAccessFile.getFD().valid();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean isWritable()
	{
		return !this.readOnly;
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.file);
	}
}
