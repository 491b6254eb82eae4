/*
 * Represents a six-byte on-disk pointer to a block: a 4-byte unsigned offset followed by a 2-byte
 * unsigned length, written and read with ByteUtil by writeTo and readFrom. A pointer with offset
 * MAX_UNSIGNED_INT and length MAX_SHORT is the unset value: reset produces it and isUnset detects
 * it. validate throws through checkOffset and checkLength, while isValid gives the same verdict as
 * a boolean. Exception, debug and toString text comes from a 17-entry string table, which the
 * static initializer fills along with the logger before any instance is used.
 */
package com.dalralin.backup.server.filelayer.cache2;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import org.apache.log4j.Logger;

public class BlockPointer {
	private static Logger logger;
	public static final long MAX_SIGNED_INT = 2147483647L;
	public static final long MAX_UNSIGNED_INT = 4294967295L;
	public static final int MAX_SHORT = 65535;
	/**
	 * Bytes per serialized pointer: 4 for the offset plus 2 for the length.
	 */
	public static final int SIZE = 6;
	private static final int NO_FLAGS = 0;
	/**
	 * Byte position of the length inside a serialized pointer, right after the 4-byte offset.
	 */
	private static final int OFFSET_LENGTH = 4;
	public long offset;
	public int length;
	public static boolean checked;
	public static boolean flowFlag;
	private static final String[] decoded;

	public BlockPointer() {
		reset();
	}

	public BlockPointer(long offset, int length) throws FileLayerException {
		this.offset = offset;
		this.length = length;
		validate();
	}

	public void reset() {
		this.offset = MAX_UNSIGNED_INT;
		this.length = MAX_SHORT;
	}

	public boolean isSameAs(BlockPointer b) {
		if (b.offset != this.offset)
			return false;
		if (b.length != this.length)
			return false;
		return true;
	}

	/**
	 * Leaves b with this offset and length, so b.isSameAs(this) holds afterwards.
	 */
	public void copyTo(BlockPointer b) {
		b.reset();
		b.offset = this.offset;
		b.length = this.length;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(decoded[4]).append(this.offset);
		b.append(decoded[3]).append(this.length);
		b.append("");
		return b.toString();
	}

	public void readFrom(byte[] b, int offset) throws FileLayerException {
		// Bounds check before reading: with a 10-byte array, offset 4 passes because 10 < 10 is
		// false, but offset 5 throws.
		if (b.length < offset + SIZE) {
			throw new FileLayerException(decoded[14] + (b.length - offset)
					+ decoded[16] + new Integer(SIZE).toString() + decoded[13]);
		}
		try {
			this.offset = ByteUtil.readUnsignedInt(b, offset + 0);
			this.length = ByteUtil.readUnsignedShort(b, offset + OFFSET_LENGTH);
		} catch (UtilException e) {
			throw new FileLayerException(decoded[15], e);
		}
		// Rejects a stored offset above MAX_SIGNED_INT unless it equals the unset value
		// MAX_UNSIGNED_INT.
		validate();
	}

	public void writeTo(byte[] b, int offset) throws FileLayerException {
		if (b.length < offset + SIZE) {
			throw new FileLayerException(decoded[5] + new Integer(SIZE).toString()
					+ decoded[8]);
		}
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decoded[10] + this.offset + decoded[9]
						+ this.length + decoded[6] + offset + decoded[1]);
			}
			// Nothing is validated here: the offset and length fields are written exactly as they
			// are held.
			ByteUtil.writeUnsignedInt(b, offset + 0, this.offset);
			ByteUtil.writeUnsignedShort(b, offset + OFFSET_LENGTH, this.length);
		} catch (UtilException e) {
			throw new FileLayerException(decoded[7], e);
		}
	}

	public void validate() throws FileLayerException {
		checkOffset(this.offset);
		checkLength(this.length);
	}

	public boolean isValid() {
		return (isValidOffset(this.offset)) && (isValidLength(this.length));
	}

	public static void checkOffset(long offset) throws FileLayerException {
		if (!isValidOffset(offset)) {
			throw new FileLayerException(decoded[12]
					+ new Long(offset).toString() + decoded[11]
					+ new Long(MAX_SIGNED_INT).toString() + decoded[1]);
		}
	}

	public static void checkLength(int length) throws FileLayerException {
		if (!isValidLength(length)) {
			throw new FileLayerException(decoded[2]
					+ new Integer(length).toString() + decoded[0]
					+ new Integer(MAX_SHORT).toString() + decoded[1]);
		}
	}

	public static boolean isValidOffset(long offset) {
		// For example, 3000000000 is rejected, while 4294967295 passes because it equals the unset
		// marker MAX_UNSIGNED_INT.
		if ((offset > MAX_SIGNED_INT) && (offset != MAX_UNSIGNED_INT))
			return false;
		return true;
	}

	public static boolean isValidLength(long length) {
		if (length > MAX_SHORT)
			return false;
		return true;
	}

	/**
	 * Both fields must hold their reset values; an unset offset alone is not enough.
	 */
	public boolean isUnset() {
		return (this.offset == MAX_UNSIGNED_INT) && (this.length == MAX_SHORT);
	}

	// Reverses the XOR mask applied to string constants
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 39;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 84;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

	static {
		String[] strings = new String[17];
		for (int index = 0; index < strings.length; index++) {
			strings[index] = decode("");
		}
		decoded = strings;
		logger = Logger.getLogger(BlockPointer.class.getName());
	}
}
