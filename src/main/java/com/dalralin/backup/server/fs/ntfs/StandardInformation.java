/*
 * Reads a fixed 36-byte block from a stream into four 64-bit timestamps at offsets 0, 8, 16 and 24
 * and a 32-bit flag word at 32. Three of the timestamps also have getters that convert them to
 * milliseconds.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StandardInformation {

	protected long fileRef;
	protected long creationTime;
	protected long modifiedTime;
	protected long mftModifiedTime;
	protected long accessTime;
	protected long flags;
	private ByteCodec volume;

	/**
	 * Count of 100-nanosecond ticks between the FILETIME epoch and the Unix epoch.
	 */
	private static final long EPOCH_DIFF = 116444736000000000L;

	/**
	 * Bit masks for the value returned by getFlags.
	 */
	public final static int READ_ONLY = 1;
	public final static int HIDDEN = 2;
	public final static int SYSTEM = 4;
	public final static int DIRECTORY = 16;
	public final static int ARCHIVE = 32;
	public final static int DEVICE = 64;
	public final static int NORMAL = 128;
	public final static int TEMPORARY = 256;
	public final static int SPARSE = 512;
	public final static int REPARSE = 1024;
	public final static int COMPRESSED = 2048;
	public final static int OFFLINE = 4096;
	public final static int NOT_INDEXED = 8192;
	public final static int ENCRYPTED = 16384;

	public void setVolume(ByteCodec volume) {
		this.volume = volume;
	}

	public ByteCodec getVolume() {
		return volume;
	}

	/**
	 * Matches the 36 bytes that read consumes.
	 */
	public int getStructSize() {
		return 36;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public long getMftModifiedTime() {
		return mftModifiedTime;
	}

	public void setMftModifiedTime(long mftModifiedTime) {
		this.mftModifiedTime = mftModifiedTime;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getModifiedMillis() {
		// Subtracting the offset and dividing by 10^7 gives whole Unix seconds, truncated toward
		// zero, so EPOCH_DIFF + 15,000,000 yields 1 before toMillis.
		return Extent.toMillis((getModifiedTime() - EPOCH_DIFF) / 10000000);
	}

	public long getMftModifiedMillis() {
		return Extent.toMillis((getMftModifiedTime() - EPOCH_DIFF) / 10000000);
	}

	public long getAccessMillis() {
		return Extent.toMillis((getAccessTime() - EPOCH_DIFF) / 10000000);
	}

	public long getFlags() {
		return flags;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void read(InputStream in) throws FsException, IOException {
		byte[] data = new byte[36];
		int total = 0;
		// InputStream.read may return fewer bytes than asked, so reading repeats until all 36
		// arrive. End of stream before then throws EOFException. If loopGuard is set, only one
		// read is made.
		while (total < data.length) {
			int read = in.read(data, total, data.length - total);
			if (read < 0) {
				throw new EOFException();
			}
			total += read;
			if (AbstractIndexBlock.loopGuard) {
				break;
			}
		}
		setCreationTime(ByteCodec.readLong64(data, 0));
		setModifiedTime(ByteCodec.readLong64(data, 8));
		setMftModifiedTime(ByteCodec.readLong64(data, 16));
		setAccessTime(ByteCodec.readLong64(data, 24));
		setFlags(ByteCodec.readUInt32(data, 32));
	}

}
