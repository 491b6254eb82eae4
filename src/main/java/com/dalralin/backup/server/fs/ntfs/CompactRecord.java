/*
 * Extends the common 16-byte header with a 32-bit data size at byte 16, a 16-bit name length at
 * byte 20 and a raw marker byte at byte 22; getDataSize returns that stored data size.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

public class CompactRecord extends BaseRecord {

	protected long dataSize;
	protected int nameLength;
	protected byte marker;

	@Override
	public long getDataSize() {
		return dataSize;
	}

	public void setDataSize(long dataSize) {
		this.dataSize = dataSize;
	}

	public int getNameLength() {
		return nameLength;
	}

	public void setNameLength(int nameLength) {
		this.nameLength = nameLength;
	}

	public byte getMarker() {
		return marker;
	}

	public void setMarker(byte marker) {
		this.marker = marker;
	}

	@Override
	public void readBlock(byte[] buffer, int offset) throws FsException {
		super.readBlock(buffer, offset);
		// The buffer must hold at least offset + 23 bytes.
		setDataSize(reader.readUInt32(buffer, offset + 16));
		setNameLength(reader.readUInt16(buffer, offset + 20));
		setMarker(buffer[offset + 22]);
	}
}
