/*
 * Decodes a 16-byte key as four unsigned 32-bit words. The fourth word must be one of four
 * sentinel values, mapped to levels 0 to 3, and any other value throws FsException. uuidString
 * rebuilds a UUID with major and minor as the high half and sub plus the level's sentinel as the
 * low half. encodeType reverses the mapping that readBlock applies.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import java.util.UUID;

public class UuidEntryId extends EntryId {

	public static final long ZERO_ID = 0x0L;
	public static final long SPECIAL_ID_A = 0xfffffffeL;
	public static final long SPECIAL_ID_B = 0xffffffffL;
	public static final long COMPACT_ID = 0x1f4L;

	@Override
	public void readBlock(byte[] aData, int aOffset) throws FsException {
		ByteCodec identity = getIdentity();
		setMajor(ByteCodec.readUInt32(aData, aOffset + 0));
		identity = getIdentity();
		setMinor(ByteCodec.readUInt32(aData, aOffset + 4));
		identity = getIdentity();
		setSub(ByteCodec.readUInt32(aData, aOffset + 8));
		identity = getIdentity();
		long typeSelector = ByteCodec.readUInt32(aData, aOffset + 12);

		if (typeSelector == 0x0L) {
			setLevel(0);
		} else if (typeSelector == 0xfffffffeL) {
			setLevel(1);
		} else if (typeSelector == 0xffffffffL) {
			setLevel(2);
		} else if (typeSelector == 0x1f4L) {
			setLevel(3);
		} else
			throw new FsException(strings[1] + Long.toHexString(typeSelector));
	}

	public String uuidString() throws FsException {
		long msb = 0x0L;
		long val = 0x0L;

		// For example, major 1, minor 2 and level 1 give a high half of 0x0000000100000002 and a
		// low word of 0xfffffffe.
		msb = getMajor() << 32 | getMinor();
		val = getSub() << 32 | encodeType();
		UUID uuid = new UUID(msb, val);
		return uuid.toString();
	}

	private long encodeType() throws FsException {
		if (getLevel() == 0)
			return 0x0L;
		if (getLevel() == 1)
			return 0xfffffffeL;
		if (getLevel() == 2)
			return 0xffffffffL;
		if (getLevel() == 3)
			return 0x1f4L;
		throw new FsException(strings[0] + getLevel());
	}

	private static final String[] strings;

	// message texts are stored XOR-encoded with a five-value key
	static {
		// Both texts are built once at class load. Index 0 is used by encodeType and index 1 by
		// readBlock.
		String[] strarr = new String[2];
		String[] encoded = { "", "" };
		for (int arridx = 0; arridx < encoded.length; arridx++) {
			char[] carr = encoded[arridx].toCharArray();
			for (int idx = 0; idx < carr.length; idx++) {
				int xorval;
				switch (idx % 5) {
				case 0:
					xorval = 109;
					break;

				case 1:
					xorval = 86;
					break;

				case 2:
					xorval = 75;
					break;

				case 3:
					xorval = 116;
					break;

				default:
					xorval = 105;
					break;
				}
				carr[idx] = (char) (carr[idx] ^ xorval);
			}
			strarr[arridx] = (new String(carr)).intern();
		}
		strings = strarr;
	}
	
}
