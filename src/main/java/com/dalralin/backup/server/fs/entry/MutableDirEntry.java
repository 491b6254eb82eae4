/*
 * Decodes a 16-byte key as four 32-bit words: major, minor, a low sub word, and a last word. The
 * top four bits of the last word give the level, and its low 28 bits become the high part of sub.
 * A level other than 1, 2 or 3 throws the shared FsException, which EntryId.parse catches so it
 * can try UuidEntryId.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

public class MutableDirEntry extends EntryId {

	public MutableDirEntry() {
	}

	@Override
	public void readBlock(byte[] aData, int aOffset) throws FsException {
		ByteCodec identity = getIdentity();
		setMajor(ByteCodec.readUInt32(aData, aOffset + 0));
		identity = getIdentity();
		setMinor(ByteCodec.readUInt32(aData, aOffset + 4));
		identity = getIdentity();
		long longVal = ByteCodec.readUInt32(aData, aOffset + 8);
		identity = getIdentity();
		long typeVal = ByteCodec.readUInt32(aData, aOffset + 12);
		// the top four bits of the last word hold the type, the rest extends the sub value
		int ival = (int) ((typeVal & ~0xfffffffL) >> 28);

		if (ival != 1 && ival != 2 && ival != 3)
			throw MutableDirEntry.INVALID_TYPE_EXCEPTION;

		// For example, typeVal 0x20000005 and longVal 0x10 give level 2 and sub 0x500000010.
		setSub((typeVal & 0xfffffffL) << 32 | longVal);
		setLevel(ival);
	}

	private static final FsException INVALID_TYPE_EXCEPTION;
	private static final String strings;

	// the message text is stored XOR-encoded with a five-value key
	static {
		char[] carr = "".toCharArray();
		for (int idx = 0; idx < carr.length; idx++) {
			int xorval;
			switch (idx % 5) {
			case 0:
				xorval = 113;
				break;

			case 1:
				xorval = 20;
				break;

			case 2:
				xorval = 114;
				break;

			case 3:
				xorval = 86;
				break;

			default:
				xorval = 36;
				break;
			}
			carr[idx] = (char) (carr[idx] ^ xorval);
		}
		String stref = (new String(carr)).intern();
		strings = stref;
		INVALID_TYPE_EXCEPTION = new FsException(strings);
	}
}
