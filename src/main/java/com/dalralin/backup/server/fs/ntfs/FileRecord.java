/*
 * Parses one variable-length index entry from a stream: a 26-byte fixed header, then recordLength
 * - 26 bytes holding the name as two-byte characters. TreeLoader calls readFrom repeatedly and
 * sums recordLength to step through an attribute's data. setReader must come first, because every
 * header field is decoded through that codec.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.io.InputStream;

public class FileRecord {
	protected long startOffset;
	protected int recordLength;
	protected int nameLength;
	protected int nameOffset;
	protected long fileSize;
	protected long modifiedTime;
	protected int flags;
	String name;
	private ByteCodec reader;

	public long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public int getRecordLength() {
		return recordLength;
	}

	public void setRecordLength(int recordLength) {
		this.recordLength = recordLength;
	}

	public int getNameLength() {
		return nameLength;
	}

	public void setNameLength(int nameLength) {
		this.nameLength = nameLength;
	}

	public int getNameOffset() {
		return nameOffset;
	}

	public void setNameOffset(int nameOffset) {
		this.nameOffset = nameOffset;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setReader(ByteCodec reader) {
		this.reader = reader;
	}

	public ByteCodec getReader() {
		return reader;
	}

	public void readFrom(InputStream in) throws FsException, IOException {
		byte[] basics = new byte[26];
		// A single read may return fewer bytes than asked for, so the loop keeps reading until the
		// header is full.
		for (int len = 0; len < basics.length; len += in.read(basics, len,
						(basics.length - len)));
		setStartOffset(reader.readUInt32(basics, 0));
		setRecordLength(reader.readUInt16(basics, 4));
		setNameLength(reader.readUInt8(basics, 6));
		setNameOffset(reader.readUInt8(basics, 7));
		setFileSize(reader.readLong64(basics, 8));
		// Only the low 48 bits are kept, and TreeLoader uses the result as a record number; for
		// example 0x000500000000001A becomes 26.
		setModifiedTime(reader.readLong64(basics, 16) & 0xffffffffffffL);
		setFlags(reader.readUInt16(basics, 24));
		if (getRecordLength() < basics.length) {
			throw new FsException("Invalid record length " + getRecordLength());
		}
		byte data[] = new byte[getRecordLength() - 26];
		for (int len = 0; len < data.length; len += in.read(data, len,
				(data.length - len)));
		// nameOffset counts from the start of the record, so it must lie past the header, and the
		// name's 2 * nameLength bytes must fit in data. For example, recordLength 40 leaves 14
		// data bytes, so offset 26 allows at most 7 characters. With nameLength 0 the check is
		// skipped and the name is empty.
		if (getNameLength() > 0 && (getNameOffset() < basics.length
				|| (long) (getNameOffset() - basics.length) + 2L * getNameLength() > data.length)) {
			throw new FsException("Invalid name offset " + getNameOffset()
					+ " or length " + getNameLength());
		}
		char[] nameStr = new char[getNameLength()];
		// Subtracting 26 rebases the offset into data; each character is built low byte first.
		for (int offs = getNameOffset() - 26, len = 0; len < nameStr.length; len++) {
			nameStr[len] = (char) ((0xff & data[(offs + (len * 2))]) 
					| ((0xff & data[(offs + (len * 2) + 1)]) << 8));
		}
		name = new String(nameStr);
	}
}
