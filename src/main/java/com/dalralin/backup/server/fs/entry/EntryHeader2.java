package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

public class EntryHeader2 implements DataSource {

	protected EntryId key;
	protected int kind;
	protected int parentIndex;
	protected int checksum;
	protected int typeCode;
	private ByteCodec identity;
	private BlockExtent extent;

	public EntryHeader2() {
	}

	@Override
	public int size() {
		return 24;
	}

	public void setIdentity(ByteCodec aIdentity) {
		identity = aIdentity;
	}

	public ByteCodec getIdentity() {
		return identity;
	}

	public BlockExtent getExtent() {
		return extent;
	}

	public void setExtent(BlockExtent aValue) {
		extent = aValue;
	}

	public EntryId getKey() {
		return key;
	}

	public void setKey(EntryId aValue) {
		key = aValue;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int aValue) {
		kind = aValue;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public void setParentIndex(int aValue) {
		parentIndex = aValue;
	}

	public int getChecksum() {
		return checksum;
	}

	public void setChecksum(int aValue) {
		checksum = aValue;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(int aValue) {
		typeCode = aValue;
	}

	/** Same as {@link #setIdentity(ByteCodec)}. */
	public void setReader(ByteCodec aIdentity) {
		setIdentity(aIdentity);
	}

	/** Same as {@link #getIdentity()}. */
	public ByteCodec getReader() {
		return getIdentity();
	}

	/** The key of the item; same as {@link #getKey()}. */
	public EntryId getHeader() {
		return getKey();
	}

	/** The location of the item in its block; same as {@link #getChecksum()}. */
	public int getOffset() {
		return getChecksum();
	}

	/** The length of the item; same as {@link #getParentIndex()}. */
	public int getLength() {
		return getParentIndex();
	}

	/** The length of the item; same as {@link #getParentIndex()}. */
	public int getSize() {
		return getParentIndex();
	}

	/** The number of entries in the item; same as {@link #getKind()}. */
	public int getCount() {
		return getKind();
	}

	@Override
	public void readBlock(byte[] aData, int aOffset) throws FsException {
		ByteCodec identity = getIdentity();
		setTypeCode(ByteCodec.readUInt16(aData, aOffset + 22));
		EntryId id = null;
		if (getTypeCode() == 0) {
			id = new UuidEntryId();
			id.setIdentity(identity);
			id.readBlock(aData, aOffset + 0);
		} else {
			try {
				id = new MutableDirEntry();
				id.setIdentity(identity);
				id.readBlock(aData, aOffset + 0);
			} catch (FsException e) {
				id = new UuidEntryId();
				id.setIdentity(identity);
				id.readBlock(aData, aOffset + 0);
			}
		}
		setKey(id);
		identity = getIdentity();
		setKind(ByteCodec.readUInt16(aData, aOffset + 16));
		identity = getIdentity();
		setParentIndex(ByteCodec.readUInt16(aData, aOffset + 18));
		identity = getIdentity();
		setChecksum(ByteCodec.readUInt16(aData, aOffset + 20));
	}
}
