/*
 * An abstract 16-byte key made of major, minor, sub and level values, decoded by a subclass's
 * readBlock. parse tries the MutableDirEntry layout first and falls back to UuidEntryId.
 * compareWith orders keys field by field with larger values first, and compareTo delegates to it,
 * so sorting puts keys in descending order. The primary, secondary, offset, kind and name
 * accessors read and write the same four fields.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.stream.BlockExtent;

import org.apache.log4j.Logger;

public abstract class EntryId implements DataSource, Comparable, FsInodeId, Cloneable {

	private static Logger logger = Logger.getLogger(EntryId.class.getName());

	public static final int KIND_PLAIN = 0;
	public static final int KIND_EXTENDED = 1;

	/**
	 * The level values the subclasses produce are 0 to 3 in UuidEntryId and 1 to 3 in
	 * MutableDirEntry.
	 */
	public static final int TYPE_ZERO = 0;
	public static final int TYPE_SPECIAL_A = 1;
	public static final int TYPE_SPECIAL_B = 2;
	public static final int TYPE_SPECIAL_C = 3;
	public static final int TYPE_MAX = 3;

	protected long major;
	protected long minor;
	protected long sub;
	protected int level;
	protected ByteCodec identity;
	private BlockExtent extent;

	public EntryId() {
	}

	@Override
	public int size() {
		return 16;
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

	public long getMajor() {
		return major;
	}

	public void setMajor(long aValue) {
		major = aValue;
	}

	public long getMinor() {
		return minor;
	}

	public void setMinor(long aValue) {
		minor = aValue;
	}

	public long getSub() {
		return sub;
	}

	public void setSub(long aValue) {
		sub = aValue;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int aValue) {
		level = aValue;
	}

	/** The directory id of the key; same as the major value. */
	public long getPrimary() {
		return getMajor();
	}

	public void setPrimary(long aValue) {
		setMajor(aValue);
	}

	/** The object id of the key; same as the minor value. */
	public long getSecondary() {
		return getMinor();
	}

	public void setSecondary(long aValue) {
		setMinor(aValue);
	}

	/** The offset of the key; same as the sub value. */
	public long getOffset() {
		return getSub();
	}

	public void setOffset(long aValue) {
		setSub(aValue);
	}

	/** The item type of the key; same as the level. */
	public int getKind() {
		return getLevel();
	}

	public void setKind(int aValue) {
		setLevel(aValue);
	}

	/** The item type of the key; same as the level. */
	public int getName() {
		return getLevel();
	}

	/**
	 * The fallback reads the same bytes again from aOffset. If that second read also throws
	 * FsException, the exception reaches the caller.
	 */
	public static EntryId parse(ByteCodec aIdentity, byte[] aData, int aOffset) throws FsException {
		EntryId id;
		try {
			id = new MutableDirEntry();
			id.setIdentity(aIdentity);
			id.readBlock(aData, aOffset);
		} catch (FsException e) {
			id = new UuidEntryId();
			id.setIdentity(aIdentity);
			id.readBlock(aData, aOffset);
		}
		return id;
	}

	/**
	 * Comparison runs major, then minor, then sub, then level. For example, major 5 against major
	 * 3 returns -1, so the larger key sorts first.
	 */
	public int compareWith(EntryId aBase) {
		EntryId mid = aBase;
		if (major > mid.major) {
			return -1;
		} else if (major < mid.major) {
			return 1;
		}
		if (minor > mid.minor) {
			return -1;
		} else if (minor < mid.minor) {
			return 1;
		}
		if (sub > mid.sub) {
			return -1;
		} else if (sub < mid.sub) {
			return 1;
		}
		if (level > mid.level) {
			return -1;
		} else if (level < mid.level) {
			return 1;
		}
		return 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The copy is shallow: the identity and extent references are shared with the clone.
		return super.clone();
	}

	@Override
	public String toString() {
		// Only major and minor are printed, so keys that differ only in sub or level print the
		// same.
		return Long.toString(getMajor()) + "," + Long.toString(getMinor());
	}

	@Override
	public long getId() {
		// Major fills the upper 32 bits and minor is ORed into the lower bits. For example, major
		// 2 and minor 7 give 0x200000007.
		return new Long(getMajor() << 0x20 | getMinor());
	}

	@Override
	public int compareTo(Object aBase) {
		return compareWith((EntryId) aBase);
	}
}
