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
	public int getBlocks2() {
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
