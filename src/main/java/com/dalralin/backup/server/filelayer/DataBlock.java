package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.util.ByteUtil;

import java.nio.ByteBuffer;

/**
 * One block of a partition on its way between the agent, the codec and the
 * disk safe: its number and offset, its flags, its checksum and the bytes
 * holding it (bytes or data from offset, length bytes long).
 *
 * The codec stages hand a block on with copyFrom and copyTo, which both copy
 * this block into the one given; the copy's data and bytes name the same
 * array, so the checksum (taken over data) and the codec (working on bytes)
 * see the same block.
 */
public class DataBlock
{
	/** Set to trace the codec stages. */
	public static boolean debug = false;

	/** Flag bit: the block is compressed. */
	public static final int FLAG_COMPRESSED = 1;

	/** Flag bit: the block is encrypted. */
	public static final int FLAG_ENCRYPTED = 2;

	public byte[] bytes;
	public byte[] data;
	public byte[] checksum;
	public byte[] digest;
	public byte[] iv;
	public ByteBuffer buffer;
	public ByteBuffer byteBuffer;

	public int offset;
	public int length;
	public int bufferOffset;
	public int dataLength;
	public int flags;
	public int type;
	public int size;
	public int position;
	public int count;

	public boolean compressed;
	public boolean encrypted;
	public boolean error;
	public boolean flag;
	public boolean done;

	public long number;
	public long blockId;
	public long blockOffset;
	public long sequence;

	private byte[] keyData;
	private int version;

	public DataBlock()
	{
		reset();
	}

	/**
	 * Forget the block: its fields go back to their empty values; the arrays
	 * are kept.
	 */
	public void reset()
	{
		this.offset = 0;
		this.length = 0;
		this.bufferOffset = 0;
		this.dataLength = 0;
		this.flags = 0;
		this.type = 0;
		this.size = 0;
		this.position = 0;
		this.count = 0;
		this.compressed = false;
		this.encrypted = false;
		this.error = false;
		this.flag = false;
		this.done = false;
		this.number = -1L;
		this.blockId = -1L;
		this.blockOffset = -1L;
		this.sequence = -1L;
	}

	/**
	 * Copy this block into the given one.
	 */
	public void copyTo(DataBlock other)
	{
		byte[] blockBytes = this.bytes != null ? this.bytes : this.data;
		other.bytes = blockBytes;
		other.data = blockBytes;
		other.checksum = this.checksum;
		other.digest = this.digest;
		other.iv = this.iv;
		other.buffer = this.buffer;
		other.byteBuffer = this.byteBuffer;
		other.offset = this.offset;
		other.length = this.length;
		other.bufferOffset = this.bufferOffset;
		other.dataLength = this.dataLength;
		other.flags = this.flags;
		other.type = this.type;
		other.size = this.size;
		other.position = this.position;
		other.count = this.count;
		other.compressed = this.compressed;
		other.encrypted = this.encrypted;
		other.error = this.error;
		other.flag = this.flag;
		other.done = this.done;
		other.number = this.number;
		other.blockId = this.blockId;
		other.blockOffset = this.blockOffset;
		other.sequence = this.sequence;
		other.keyData = this.keyData;
		other.version = this.version;
	}

	/**
	 * Copy this block into the given one (the codec stages' name of copyTo).
	 */
	public void copyFrom(DataBlock other)
	{
		copyTo(other);
	}

	/**
	 * Fill a journal entry with this block's number, flags and checksum.
	 */
	public void copyTo(BlockEntry entry)
	{
		entry.copyFrom(this);
	}

	/**
	 * @return The flags of the block as stored: compressed and encrypted bits.
	 */
	public int getFlags()
	{
		int f = this.flags;
		if (this.compressed)
			f |= FLAG_COMPRESSED;
		if (this.encrypted)
			f |= FLAG_ENCRYPTED;
		return f;
	}

	public int getOffset()
	{
		return this.offset;
	}

	public int getLength()
	{
		return this.length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	/**
	 * @return The number of the block in the partition.
	 */
	public long getIndex()
	{
		return this.number >= 0 ? this.number : this.offset;
	}

	/**
	 * @return The size of the block as stored (compressed and/or encrypted).
	 */
	public int getEncryptedSize()
	{
		return this.length;
	}

	public boolean isError()
	{
		return this.error;
	}

	public byte[] getData()
	{
		return this.data != null ? this.data : this.bytes;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.bytes = data;
	}

	public ByteBuffer getBuffer()
	{
		return this.buffer;
	}

	public void setBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void setByteBuffer(ByteBuffer byteBuffer)
	{
		this.byteBuffer = byteBuffer;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public byte[] getKeyData()
	{
		return this.keyData;
	}

	/**
	 * Hold the block in the given array (the decoder's input array): the
	 * block's bytes are the whole array from the offset.
	 */
	public void setKeyData(byte[] keyData)
	{
		this.keyData = keyData;
		this.bytes = keyData;
		this.data = keyData;
		if (keyData != null)
			this.length = keyData.length - this.offset;
	}

	public int getVersion()
	{
		return this.version;
	}

	/**
	 * Set the offset of the block in its array.
	 */
	public void setVersion(int version)
	{
		this.version = version;
		if (this.bytes != null && version >= 0 && version <= this.bytes.length)
		{
			this.offset = version;
			this.length = this.bytes.length - version;
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("block ");
		sb.append(this.number).append(" offset ").append(this.offset);
		sb.append(" length ").append(this.length);
		sb.append(" flags ").append(getFlags());
		if (this.checksum != null)
			sb.append(" checksum ").append(ByteUtil.toHex(this.checksum));
		return sb.toString();
	}
}
