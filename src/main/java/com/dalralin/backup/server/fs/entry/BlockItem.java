/*
 * Decodes a fixed-layout attribute record from a byte buffer into fields and exposes them through
 * the Item accessors. readFields reads the values one after another, starting at the inherited
 * offset plus the descriptor's checksum value, and passes each one to its setter. The three time
 * getters return the stored raw value converted by Extent.fromRaw. All other getters return their
 * field unchanged.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.task.worker.ItemVisitor;
import com.dalralin.util.ServerException;

public class BlockItem extends Item {

	protected int mode;
	protected int owner;
	protected long size;
	protected long accessTime;
	protected long modifyTime;
	protected long changeTime;
	protected long createTime;
	protected long restoreTime;
	protected long verifyTime;
	protected long sequence;
	protected long flagsLong;
	
	/**
	 * These are single-bit masks, and every one of them fits inside the low 16 bits that
	 * getFlagBits keeps, including 0x8000.
	 */
	public static final int ATTR_16 = 0x10;
	public static final int ATTR_8 = 0x8;
	public static final int ATTR_128 = 0x80;
	public static final int ATTR_64 = 0x40;
	public static final int ATTR_1 = 0x1;
	public static final int ATTR_2 = 0x2;
	public static final int ATTR_4 = 0x4;
	public static final int ATTR_32768 = 0x8000;

	public BlockItem(byte[] aData, int aOffset, LeafNode aContext, EntryHeader2 aHeader) throws FsException {
		super(aData, aOffset, aContext, aHeader);
		// readFields uses the inherited data, offset and descriptor, so it is called only after
		// the superclass constructor has run.
		readFields();
	}

	public static int getTypeId() {
		return 44;
	}

	@Override
	public int getMode() {
		return mode;
	}

	@Override
	public void setMode(int aValue) {
		mode = aValue;
	}

	public int getAttrs() {
		return owner;
	}

	public void setAttrs(int aValue) {
		owner = aValue;
	}

	@Override
	public long getLinks() {
		return size;
	}

	@Override
	public void setLinks(long aValue) {
		size = aValue;
	}

	@Override
	public long getSize() {
		// Each getter and setter pair shares one field. The size is held in accessTime, which
		// readFields fills from the 8-byte value at base + 8.
		return accessTime;
	}

	@Override
	public void setSize(long aValue) {
		accessTime = aValue;
	}

	@Override
	public long getUid() {
		return modifyTime;
	}

	@Override
	public void setUid(long aValue) {
		modifyTime = aValue;
	}

	@Override
	public long getGid() {
		return changeTime;
	}

	@Override
	public void setGid(long aValue) {
		changeTime = aValue;
	}

	@Override
	public long getAtime() {
		// The setter stores the raw value and this getter converts it, so a set followed by a get
		// need not return the same number.
		return Extent.fromRaw(createTime);
	}

	@Override
	public void setAtime(long aValue) {
		createTime = aValue;
	}

	@Override
	public long getMtime() {
		return Extent.fromRaw(restoreTime);
	}

	@Override
	public void setMtime(long aValue) {
		restoreTime = aValue;
	}

	@Override
	public long getCtime() {
		return Extent.fromRaw(verifyTime);
	}

	@Override
	public void setCtime(long aValue) {
		verifyTime = aValue;
	}

	@Override
	public long getBlocks() {
		return sequence;
	}

	@Override
	public void setBlocks(long aValue) {
		sequence = aValue;
	}

	public long getFlagsLong() {
		return flagsLong;
	}

	public void setFlagsLong(long aValue) {
		flagsLong = aValue;
	}

	@Override
	public int getFlagBits() {
		// Only the low 16 bits are kept. For example, flagsLong 0x12345 gives 0x2345. DeviceInfo
		// splits this value into major and minor.
		return (int) (flagsLong & 0xffffL);
	}

	public void readFields() throws FsException {
		// The record spans 44 bytes past base: two 16-bit values at 0 and 2, a 32-bit value at 4,
		// an 8-byte value at 8, then 32-bit values at 16 through 40.
		int base = offset + descriptor.getChecksum();
		setMode(ByteCodec.readUInt16(data, base + 0));
		setAttrs(ByteCodec.readUInt16(data, base + 2));
		setLinks(ByteCodec.readUInt32(data, base + 4));
		setSize(ByteCodec.readLong64(data, base + 8));
		setUid(ByteCodec.readUInt32(data, base + 16));
		setGid(ByteCodec.readUInt32(data, base + 20));
		setAtime(ByteCodec.readUInt32(data, base + 24));
		setMtime(ByteCodec.readUInt32(data, base + 28));
		setCtime(ByteCodec.readUInt32(data, base + 32));
		setBlocks(ByteCodec.readUInt32(data, base + 36));
		setFlagsLong(ByteCodec.readUInt32(data, base + 40));
	}

	@Override
	public void setTaskWorker(ItemVisitor aVisitor) throws UnsupportedOperationException, ServerException {
		// The call resolves to the visitor overload for BlockItem.
		aVisitor.visit(this);
	}
}
