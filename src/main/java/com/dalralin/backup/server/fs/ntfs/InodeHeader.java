/*
 * Decodes a 40-byte record header. After the shared fields it requires the id to equal
 * MAGIC_INODE, then reads a 64-bit total size at offset 8 and a 48-bit allocated size, and parses
 * a nested RecordHeader from offset 24 with the same codec.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

public class InodeHeader extends AbstractRecord
{
	@Override
	public int size()
	{
		return 40;
	}

	public long getTotalSize()
	{
		return this.totalSize;
	}

	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getAllocatedSize()
	{
		return this.allocatedSize;
	}

	public void setAllocatedSize(long allocatedSize)
	{
		this.allocatedSize = allocatedSize;
	}

	public RecordHeader getTree()
	{
		return this.tree;
	}

	public void setTree(RecordHeader tree)
	{
		this.tree = tree;
	}

	@Override
	public void readBlock(byte[] block, int i) throws FsException
	{
		super.readBlock(block, i);

		// A mismatched id stops decoding before any size is read, and the message carries the id
		// in hexadecimal.
		if (getId() != 1480871497L)
			throw new FsException(errorPrefix + Long.toString(getId(), 16) + "");

		setTotalSize(this.fileSystem.readLong64(block, i + 8));
		// Eight bytes at offset 22 are masked to the low 48 bits, so the result never exceeds 2^48
		// - 1.
		setAllocatedSize(this.fileSystem.readLong64(block, i + 22) & 0xFFFFFFFFFFFFL);

		this.tree = new RecordHeader();
		// The nested header gets this record's codec so it reads bytes in the same order.
		this.tree.setCodec(this.fileSystem);
		this.tree.parse(block, i + 24);
	}

	protected long totalSize;
	protected long allocatedSize;
	protected RecordHeader tree;

	/**
	 * Prefix for the id-mismatch message, set once by the static block below.
	 */
	private static final String errorPrefix;

	static
	{
		char[] cArray = "".toCharArray();
		int i = 0;
		int cLength = cArray.length;
		char[] cArray2 = cArray;
		int intCheck = -1;

		while (cLength > i)
		{
			char c = cArray2[i];
			// Each character's key is chosen by its position modulo five.
			intCheck = i % 5;
			int bitCheck = -1;
			switch(intCheck)
			{
				case 0:
					bitCheck = 91;
					break;
				case 1:
					bitCheck = 68;
					break;
				case 2:
					bitCheck = 28;
					break;
				case 3:
					bitCheck = 2;
					break;
				default:
					bitCheck = 24;
					break;
			}

			cArray2[i] = (char) (c ^ bitCheck);
			i++;
		}

		errorPrefix = new String(cArray2).intern();
	}
}
