package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base of the file formats of the disk safe.
 *
 * A file layer is a header of fixed fields followed by its data, kept in a
 * BackingFile. Header fields are big-endian: an int field takes two bytes,
 * a long field (magic numbers, markers, counters) four bytes and a dirty
 * field two bytes. A field buffer is a window on the low-order bytes of the
 * scratch array ByteUtil writes the value into; reading a field clears the
 * scratch array first, so the value reads back unsigned.
 *
 * The dirty state is kept in memory and in the header: setDirty writes it
 * through updateDirtyField when it changes, and readDirtyField reads it back.
 * A file that is found dirty when opened was not saved and closed.
 */
public abstract class FileLayer
{
	private static final int DIRTY_FIELD_SIZE = 2;
	private static final int LONG_FIELD_SIZE = 4;

	/** The file of this layer. */
	protected BackingFile backingFile;

	/** The file of this layer, as part.PartitionFileLayer names it. */
	protected BackingFile file;

	/** The file of this layer, as HeaderFileLayer names it. */
	protected BackingFile headerBytesLength;

	/** True while the file is marked dirty; data is then synced on save. */
	protected boolean dirty;

	/** True if a save must also sync the file. */
	protected boolean syncOnSave;

	/** True if a sync is requested before the next save completes. */
	protected boolean hasPendingSync;

	/** True if this layer opened its file itself and flushes it on release. */
	protected boolean ownsFile;

	/** The set the file belongs to; checked against the header. */
	protected long setId;

	/** The stored version of the file. */
	protected long fileVersion;

	/** The length recorded in the header. */
	protected long length;

	/** The offset of the current record or value. */
	protected long currentOffset;

	/** The last offset written. */
	protected long lastOffset;

	/** The two-byte header field (size or signature). */
	protected byte[] headerBytes = new byte[2];
	protected ByteBuffer headerBuffer = ByteBuffer.wrap(this.headerBytes);

	/** A four-byte unsigned field. */
	protected byte[] scratchBytes = new byte[4];
	protected ByteBuffer scratchBuffer = ByteBuffer.wrap(this.scratchBytes);

	/** A four-byte unsigned int field. */
	protected byte[] intBytes = new byte[4];
	protected ByteBuffer intBuffer = ByteBuffer.wrap(this.intBytes);

	/** A two-byte short field. */
	protected byte[] shortBytes = new byte[2];
	protected ByteBuffer shortBuffer = ByteBuffer.wrap(this.shortBytes);

	/** A long value stored in a long field. */
	protected byte[] valueBytes = new byte[8];
	protected ByteBuffer valueBuffer = window(this.valueBytes, LONG_FIELD_SIZE);

	/** A one-byte flag field, written from an int. */
	protected byte[] flagBytes = new byte[4];
	protected ByteBuffer flagBuffer = window(this.flagBytes, 1);

	/** Scratch arrays for int and long values. */
	protected byte[] intScratch = new byte[4];
	protected byte[] longScratch = new byte[8];

	/** An int field and a long field over intScratch and longScratch. */
	protected ByteBuffer pointerBuffer = window(this.intScratch, 2);
	protected ByteBuffer counterBuffer = window(this.longScratch, LONG_FIELD_SIZE);

	/** FreeListLayer's scratch arrays and the fields over them. */
	protected byte[] intBuf = new byte[4];
	protected byte[] longBuf = new byte[8];
	protected byte[] sigBuf = new byte[2];
	protected ByteBuffer countBuf = window(this.intBuf, 1);
	protected ByteBuffer scratch = window(this.longBuf, LONG_FIELD_SIZE);
	protected ByteBuffer headerBuf = ByteBuffer.wrap(this.sigBuf);

	/** The two-byte length field of the key files. */
	protected byte[] lengthBytes = new byte[2];
	protected ByteBuffer header = ByteBuffer.wrap(this.lengthBytes);

	private int state;
	private boolean open;
	private boolean loaded;
	private boolean loading;
	private boolean ready;
	private boolean modified;
	private boolean synced;

	public FileLayer()
	{
	}

	/**
	 * @param backingFile The file of this layer.
	 */
	public FileLayer(BackingFile backingFile)
	{
		this.backingFile = backingFile;
		this.file = backingFile;
		this.headerBytesLength = backingFile;
	}

	/**
	 * Write the state of the layer to its file and clear the dirty state.
	 */
	public abstract void save() throws FileLayerException;

	/**
	 * @return The dirty value stored in the header.
	 */
	protected abstract int readDirtyField() throws FileLayerException;

	/**
	 * Store the dirty value (getDirtyValue) in the header.
	 */
	protected abstract void updateDirtyField() throws FileLayerException;

	/**
	 * Return a buffer over the low-order bytes of a big-endian value written
	 * at the start of the array.
	 */
	protected static ByteBuffer window(byte[] bytes, int width)
	{
		return ByteBuffer.wrap(bytes, bytes.length - width, width).slice();
	}

	/**
	 * @return The file the helpers of this class read and write.
	 */
	protected BackingFile getIoFile()
	{
		if (this.backingFile != null)
			return this.backingFile;
		if (this.file != null)
			return this.file;
		return this.headerBytesLength;
	}

	/* ---------------------------------------------------------------- state */

	public boolean isDirty()
	{
		return this.state != 0;
	}

	/**
	 * @return The dirty value: 1 if dirty, 0 if clean, or the value read from the header.
	 */
	public int getDirtyValue()
	{
		return this.state;
	}

	/**
	 * Take the dirty value read from the header.
	 */
	protected void setDirtyValue(int value)
	{
		this.state = value;
		this.dirty = value != 0;
	}

	/**
	 * Mark the layer dirty or clean, and write the dirty field when the state
	 * changes. Marking it dirty marks it modified; marking it clean marks it
	 * saved.
	 */
	protected void setDirty(boolean b) throws FileLayerException
	{
		boolean changed = isDirty() != b;
		this.state = b ? 1 : 0;
		this.dirty = b;
		this.modified = b;
		if (changed)
			updateDirtyField();
	}

	protected void markDirty(boolean b) throws FileLayerException
	{
		setDirty(b);
	}

	/**
	 * Write the dirty value into the dirty field at the given offset.
	 */
	protected void markDirty(long offset) throws FileLayerException
	{
		writeDirtyValue(offset);
	}

	/**
	 * Take the state read from the header of a page: 0 clean, 1 dirty.
	 */
	protected void setState(int state) throws FileLayerException
	{
		this.state = state;
		this.dirty = state != 0;
	}

	protected void changeState(int state) throws FileLayerException
	{
		setState(state);
	}

	protected int getState()
	{
		return this.state;
	}

	/**
	 * Check a dirty value read from the header and take it as the state.
	 */
	protected void verifyDirty(int value) throws FileLayerException
	{
		if (value != 0 && value != 1)
			throw new FileLayerException("invalid dirty value " + value + " in " + getIoFile());
		setDirtyValue(value);
	}

	protected void readDirtyFlag(int value) throws FileLayerException
	{
		verifyDirty(value);
	}

	/**
	 * @return True if the header read last is marked dirty.
	 */
	protected boolean isDirtyOnDisk()
	{
		return isDirty();
	}

	protected boolean isDirtyPending()
	{
		return isDirty();
	}

	/**
	 * @return True if the layer was changed since it was saved.
	 */
	public boolean needsSave()
	{
		return this.modified || isDirty();
	}

	public boolean isModified()
	{
		return this.modified;
	}

	protected void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * @return True if the layer was marked open or its file is open.
	 */
	public boolean isOpen()
	{
		BackingFile f = getIoFile();
		return this.open || (f != null && f.isOpen());
	}

	protected void setOpen(boolean open)
	{
		this.open = open;
	}

	/**
	 * @exception FileLayerException if the file of the layer was closed.
	 */
	protected void ensureOpen() throws FileLayerException
	{
		BackingFile f = getIoFile();
		if (f != null && !f.isOpen())
			throw new FileLayerException("file " + f + " is closed");
	}

	public boolean isLoaded()
	{
		return this.loaded;
	}

	protected void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
		this.loading = false;
	}

	protected void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	/**
	 * @exception FileLayerException if the layer was neither loaded from its
	 * file nor is being written.
	 */
	protected void ensureLoaded() throws FileLayerException
	{
		if (!this.loaded && !isDirty())
			throw new FileLayerException(getClass().getName() + " " + getIoFile() + " is not loaded");
		ensureOpen();
	}

	/**
	 * @return True once the layer is set up for use.
	 */
	public boolean isReady()
	{
		return this.ready;
	}

	protected void setReady(boolean ready)
	{
		this.ready = ready;
	}

	/**
	 * @return True once the layer is loaded, so there is nothing left to load.
	 */
	protected boolean isEmpty()
	{
		return this.ready;
	}

	/**
	 * Mark the file as being written (true), or as saved (false), which
	 * clears the dirty state.
	 */
	protected void setSynced(boolean synced) throws FileLayerException
	{
		this.synced = synced;
		if (!synced)
			setDirty(false);
	}

	protected void ensureWritable() throws FileLayerException
	{
		BackingFile f = getIoFile();
		if (f == null || !f.isWritable())
			throw new FileLayerException("file " + f + " is not writable");
	}

	/**
	 * Make sure the loaded state is in step with the file.
	 */
	protected void syncFreeRanges() throws FileLayerException
	{
		ensureLoaded();
	}

	protected void setLength(long length)
	{
		this.length = length;
	}

	protected void setFileSize(long size)
	{
		this.lastOffset = size;
	}

	protected void setFileVersion(long version)
	{
		this.fileVersion = version;
	}

	protected void setCurrentOffset(long offset)
	{
		this.currentOffset = offset;
	}

	public BackingFile getFile()
	{
		return getIoFile();
	}

	/* ------------------------------------------------------------------ I/O */

	/**
	 * Read the buffer from its start at the given offset.
	 *
	 * @return The number of bytes read, -1 at the end of the file.
	 */
	protected int readBuffer(ByteBuffer buffer, long offset) throws IOException
	{
		if (buffer.hasArray() && buffer.arrayOffset() > 0)
			Arrays.fill(buffer.array(), 0, buffer.arrayOffset(), (byte) 0);
		buffer.rewind();
		return getIoFile().read(buffer, offset);
	}

	/**
	 * Write the buffer from its start up to its limit at the given offset.
	 *
	 * @return The number of bytes written.
	 */
	protected int writeBuffer(ByteBuffer buffer, long offset) throws IOException
	{
		buffer.rewind();
		return getIoFile().write(buffer, offset);
	}

	protected int read(ByteBuffer buffer, long offset) throws IOException
	{
		return readBuffer(buffer, offset);
	}

	protected int write(ByteBuffer buffer, long offset) throws IOException
	{
		return writeBuffer(buffer, offset);
	}

	protected int readChunk(ByteBuffer buffer, long offset) throws IOException
	{
		return readBuffer(buffer, offset);
	}

	protected int writeChunk(ByteBuffer buffer, long offset) throws IOException
	{
		return writeBuffer(buffer, offset);
	}

	protected int readField(ByteBuffer buffer, long offset) throws IOException
	{
		return readBuffer(buffer, offset);
	}

	protected int writeField(ByteBuffer buffer, long offset) throws IOException
	{
		return writeBuffer(buffer, offset);
	}

	private long readUnsigned(long offset, int size) throws FileLayerException
	{
		byte[] bytes = new byte[size];
		try
		{
			getIoFile().readFully(ByteBuffer.wrap(bytes), offset);
			return size == 2 ? ByteUtil.getUnsignedShort(bytes, 0) : ByteUtil.getUnsignedInt(bytes, 0);
		}
		catch (IOException e)
		{
			throw new FileLayerException("cannot read " + getIoFile() + " at " + offset, e);
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot read " + getIoFile() + " at " + offset, e);
		}
	}

	private void writeUnsigned(long value, long offset, int size) throws FileLayerException
	{
		byte[] bytes = new byte[size];
		try
		{
			if (size == 2)
				ByteUtil.putUnsignedShort(bytes, 0, (int) value);
			else
				ByteUtil.putUnsignedInt(bytes, 0, value);
			getIoFile().write(ByteBuffer.wrap(bytes), offset);
		}
		catch (IOException e)
		{
			throw new FileLayerException("cannot write " + getIoFile() + " at " + offset, e);
		}
		catch (UtilException e)
		{
			throw new FileLayerException("cannot write " + getIoFile() + " at " + offset, e);
		}
	}

	/**
	 * @return The long field (four bytes, unsigned) at the offset.
	 */
	protected long readLong(long offset) throws FileLayerException
	{
		return readUnsigned(offset, LONG_FIELD_SIZE);
	}

	/**
	 * Write the value into the long field (four bytes) at the offset.
	 */
	protected void writeLong(long value, long offset) throws FileLayerException
	{
		writeUnsigned(value, offset, LONG_FIELD_SIZE);
	}

	protected long readLongAt(long offset) throws FileLayerException
	{
		return readLong(offset);
	}

	protected long readUnsignedInt(long offset) throws FileLayerException
	{
		return readLong(offset);
	}

	protected void writeUnsignedInt(long value, long offset) throws FileLayerException
	{
		writeLong(value, offset);
	}

	protected void writeValue(long value, long offset) throws FileLayerException
	{
		writeLong(value, offset);
	}

	protected void writeMarker(long value, long offset) throws FileLayerException
	{
		writeLong(value, offset);
	}

	protected void writeMagic(long magic, long offset) throws FileLayerException
	{
		writeLong(magic, offset);
	}

	protected long readMagic(long offset) throws FileLayerException
	{
		return readLong(offset);
	}

	/**
	 * @return The int field (two bytes) at the offset.
	 */
	protected int readInt(long offset) throws FileLayerException
	{
		return (int) readUnsigned(offset, DIRTY_FIELD_SIZE);
	}

	protected int readShort(long offset) throws FileLayerException
	{
		return readInt(offset);
	}

	/**
	 * Write the dirty value into the dirty field at the offset.
	 */
	protected void writeInt(long offset) throws FileLayerException
	{
		writeDirtyValue(offset);
	}

	private void writeDirtyValue(long offset) throws FileLayerException
	{
		writeUnsigned(getDirtyValue(), offset, DIRTY_FIELD_SIZE);
	}

	protected int readDirty(long offset) throws FileLayerException
	{
		return readInt(offset);
	}

	protected void writeDirty(long offset) throws FileLayerException
	{
		writeDirtyValue(offset);
	}

	protected int readDirtyAt(long offset) throws FileLayerException
	{
		return readInt(offset);
	}

	protected void writeDirtyAt(long offset) throws FileLayerException
	{
		writeDirtyValue(offset);
	}

	protected int readField(long offset) throws FileLayerException
	{
		return readInt(offset);
	}

	protected void writeField(long offset) throws FileLayerException
	{
		writeDirtyValue(offset);
	}

	/**
	 * Read the long field at the offset and check it holds the expected value.
	 */
	protected void readLongInto(long expected, long offset) throws FileLayerException
	{
		checkMarker(expected, readLong(offset));
	}

	/* --------------------------------------------------------------- checks */

	private void check(String what, long expected, long actual) throws FileLayerException
	{
		if (expected != actual)
			throw new FileLayerException(what + " " + actual + " in " + getIoFile() + ", expected " + expected);
	}

	protected void checkMagic(long expected, long actual) throws FileLayerException
	{
		verifyMagic(expected, actual);
	}

	/**
	 * @exception MagicNumberMismatchException if the magic number read is not the expected one.
	 */
	public static void verifyMagic(long expected, long actual) throws FileLayerException
	{
		if (expected != actual)
			throw new MagicNumberMismatchException("magic number " + Long.toHexString(actual) + ", expected "
				+ Long.toHexString(expected));
	}

	protected void checkMarker(long expected, long actual) throws FileLayerException
	{
		checkMagic(expected, actual);
	}

	/**
	 * Check that the long field at the offset holds the expected value.
	 */
	protected void verifyValue(long expected, long offset) throws FileLayerException
	{
		checkMagic(expected, readLong(offset));
	}

	protected void checkVersion(long expected, long actual) throws FileLayerException
	{
		check("version", expected, actual);
	}

	protected void checkVersionField(long expected, long actual) throws FileLayerException
	{
		checkVersion(expected, actual);
	}

	protected void checkHeaderSize(long expected, long actual) throws FileLayerException
	{
		check("header size", expected, actual);
	}

	protected void readEntryHeader(int expected, int actual) throws FileLayerException
	{
		checkHeaderSize(expected, actual);
	}

	protected void verifyLength(long expected, long actual) throws FileLayerException
	{
		checkHeaderSize(expected, actual);
	}

	protected void checkSetId(long actual) throws FileLayerException
	{
		check("set id", this.setId, actual);
	}

	protected void verifySetId(long actual) throws FileLayerException
	{
		checkSetId(actual);
	}

	protected void verify(long expected, long actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	/**
	 * Check the header check field read from the file against the current
	 * one (headerChecksum): a file left dirty does not pass.
	 */
	protected void verify(int checksum) throws FileLayerException
	{
		check("header check field", headerChecksum(), checksum);
	}

	/**
	 * @return The value of the header check field: the dirty value.
	 */
	protected int headerChecksum()
	{
		return getDirtyValue();
	}

	protected void verifyChunkSize(long expected, long actual) throws FileLayerException
	{
		check("chunk size", expected, actual);
	}

	protected void verifyInt(long expected, long actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	protected void verifyShort(int expected, int actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	protected void expectInt(int expected, int actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	protected void expectLong(long expected, long actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	protected void checkIntValue(int expected, int actual) throws FileLayerException
	{
		check("value", expected, actual);
	}

	protected void checkValue(long expected, long actual) throws FileLayerException
	{
		checkMagic(expected, actual);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName()).append(" ").append(getIoFile()).append("\n");
		sb.append("dirty: ").append(getDirtyValue()).append("\n");
		return sb.toString();
	}
}
