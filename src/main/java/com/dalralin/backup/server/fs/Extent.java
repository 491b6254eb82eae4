package com.dalralin.backup.server.fs;

/**
 * Helpers for the values an {@link Inode} carries: its file type, its mode
 * as text and its unsigned 32-bit fields.
 */
public class Extent {

	private static final long UINT32_MASK = 0xFFFFFFFFL;

	private Extent() {
	}

	/**
	 * Gets the file type bits of an inode's mode.
	 * 
	 * @param inode
	 *            The inode, may be null.
	 * @return One of the Inode.TYPE_ values, or 0 for a null inode.
	 */
	public static int getFileType(Inode inode) {
		if (inode == null) {
			return 0;
		}
		return inode.getMode() & Inode.TYPE_MASK;
	}

	/**
	 * Same as {@link #getFileType(Inode)}.
	 */
	public static int getInodeType(Inode inode) {
		return getFileType(inode);
	}

	/**
	 * Same as {@link #getFileType(Inode)}.
	 */
	public static int getType(Inode inode) {
		return getFileType(inode);
	}

	/**
	 * Formats a mode the way <code>ls -l</code> shows it, e.g.
	 * <code>drwxr-xr-x</code>.
	 * 
	 * @param mode
	 *            The mode: type and permission bits.
	 * @return The ten-character text.
	 */
	public static String formatMode(int mode) {
		char[] text = new char[10];
		switch (mode & Inode.TYPE_MASK) {
		case Inode.TYPE_DIRECTORY:
			text[0] = 'd';
			break;
		case Inode.TYPE_SYMLINK:
			text[0] = 'l';
			break;
		case Inode.TYPE_CHAR_DEVICE:
			text[0] = 'c';
			break;
		case Inode.TYPE_BLOCK_DEVICE:
			text[0] = 'b';
			break;
		case Inode.TYPE_FIFO:
			text[0] = 'p';
			break;
		case Inode.TYPE_SOCKET:
			text[0] = 's';
			break;
		default:
			text[0] = '-';
			break;
		}
		for (int shift = 6, i = 1; shift >= 0; shift -= 3, i += 3) {
			int bits = (mode >> shift) & 7;
			text[i] = (bits & Inode.ACCESS_READ) != 0 ? 'r' : '-';
			text[i + 1] = (bits & Inode.ACCESS_WRITE) != 0 ? 'w' : '-';
			text[i + 2] = (bits & Inode.ACCESS_EXECUTE) != 0 ? 'x' : '-';
		}
		// set-user-id, set-group-id and sticky bits replace the execute flags
		text[3] = special(text[3], (mode & 0x800) != 0, 's');
		text[6] = special(text[6], (mode & 0x400) != 0, 's');
		text[9] = special(text[9], (mode & 0x200) != 0, 't');
		return new String(text);
	}

	private static char special(char execute, boolean set, char flag) {
		if (!set) {
			return execute;
		}
		return execute == 'x' ? flag : Character.toUpperCase(flag);
	}

	/**
	 * Reads a raw 32-bit field as an unsigned value.
	 * 
	 * @param value
	 *            The raw value.
	 * @return The low 32 bits, unsigned.
	 */
	public static long toUnsigned(long value) {
		return value & UINT32_MASK;
	}

	/**
	 * Same as {@link #toUnsigned(long)}.
	 */
	public static long normalize(long value) {
		return toUnsigned(value);
	}

	/**
	 * Same as {@link #toUnsigned(long)}.
	 */
	public static long fromRaw(long value) {
		return toUnsigned(value);
	}

	/**
	 * Gives a time in seconds since the epoch as an inode time. Inode times are
	 * kept in seconds by every file system here (the file list multiplies them
	 * by 1000), so the value is handed on as it is.
	 * 
	 * @param seconds
	 *            Seconds since 1970-01-01.
	 * @return The inode time, in seconds.
	 */
	public static long toMillis(long seconds) {
		return seconds;
	}
}
