/*
 * Holds the header fields shared by record types and decodes them from a byte buffer through the
 * ByteCodec given to setReader, which must be set before readBlock runs. Subclasses call
 * super.readBlock first and then read their own fields from byte 16 onward. Each subclass supplies
 * its own getDataSize.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

public abstract class BaseRecord implements DataSource {

	protected long offset;
	protected long size;
	protected byte flags;
	protected int kind;
	protected int owner;
	protected int group;
	protected int extra;
	protected ByteCodec reader;
	protected BlockExtent block;

	/**
	 * ExtendedRecord tests FLAG_CHECKSUM against the group field, not against flags, to decide
	 * whether a checksum follows the header.
	 */
	public static final int FLAG_CHECKSUM = 0x0001;
	public static final int FLAG_COMPRESSED = 0x8000;
	public static final int FLAG_DIRECTORY = 0x4000;

	public void setReader(ByteCodec reader) {
		this.reader = reader;
	}

	public ByteCodec getReader() {
		return reader;
	}

	public BlockExtent getBlock() {
		return block;
	}

	public void setBlock(BlockExtent block) {
		this.block = block;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public boolean isFlagsClear() {
		return (getFlags() == 0);
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public int getExtra() {
		return extra;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	public abstract long getDataSize();

	/**
	 * Narrows the stored long size to int, so a size above Integer.MAX_VALUE wraps.
	 */
	@Override
	public int size() {
		return (int) getSize();
	}

	@Override
	public void readBlock(byte[] buffer, int offset) throws FsException {
		// Fields are read at positions relative to offset, so the buffer must hold at least offset
		// + 16 bytes; flags is taken as a raw signed byte without going through the codec.
		setOffset(reader.readUInt32(buffer, offset + 0));
		setSize(reader.readUInt32(buffer, offset + 4));
		setFlags(buffer[offset + 8]);
		setKind(reader.readUInt8(buffer, offset + 9));
		setOwner(reader.readUInt16(buffer, offset + 10));
		setGroup(reader.readUInt16(buffer, offset + 12));
		setExtra(reader.readUInt16(buffer, offset + 14));
	}
}
