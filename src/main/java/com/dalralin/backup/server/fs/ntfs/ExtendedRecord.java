/*
 * Extends the common header with two 64-bit times, an owner id and group, a block count, a data
 * length, a compressed size and an optional 64-bit checksum. getDataSize reports the data length,
 * not the compressed size.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

public class ExtendedRecord extends BaseRecord {

	protected long createTime;
	protected long modifyTime;
	protected int ownerId;
	protected int ownerGroup;
	protected long blockCount;
	protected long dataLength;
	protected long compressedSize;
	protected long checksum;

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public int getOwnerGroup() {
		return ownerGroup;
	}

	public void setOwnerGroup(int ownerGroup) {
		this.ownerGroup = ownerGroup;
	}

	public long getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(long blockCount) {
		this.blockCount = blockCount;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	@Override
	public long getDataSize() {
		return getDataLength();
	}

	public long getCompressedSize() {
		return compressedSize;
	}

	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	@Override
	public void readBlock(byte[] buffer, int offset) throws FsException {
		super.readBlock(buffer, offset);
		setCreateTime(reader.readLong64(buffer, offset + 16));
		setModifyTime(reader.readLong64(buffer, offset + 24));
		// Bytes 36 to 39 of the record are skipped before the block count at byte 40.
		setOwnerId(reader.readUInt16(buffer, offset + 32));
		setOwnerGroup(reader.readUInt16(buffer, offset + 34));
		setBlockCount(reader.readLong64(buffer, offset + 40));
		setDataLength(reader.readLong64(buffer, offset + 48));
		setCompressedSize(reader.readLong64(buffer, offset + 56));
		// The checksum at byte 64 is read only when bit 0 of the group field is set: group 0x0003
		// reads it and 0x0002 does not. Otherwise the field keeps its previous value. The buffer
		// needs offset + 72 bytes in the first case and offset + 64 in the second.
		if ((getGroup() & FLAG_CHECKSUM) != 0) {
			setChecksum(reader.readLong64(buffer, offset + 64));
		}
	}
}
