package com.dalralin.backup.server.filelayer.index;

import com.dalralin.util.BlockBitmap;
import com.dalralin.util.UtilException;

/**
 * The blocks of a partition that an incremental backup carries over from the
 * previous recovery point, as the agent sends them: a bitmap, bit i of the
 * map being bit (i % 8) of byte i / 8.
 */
public class TwinBlockFilter
	extends BlockBitmap
{
	private int blockCount;

	public TwinBlockFilter(int blockCount)
		throws UtilException
	{
		super(blockCount);
		if (blockCount < 0)
			throw new UtilException("invalid block count " + blockCount);
		this.blockCount = blockCount;
	}

	/**
	 * Take the bitmap from the first length bytes of the array.
	 */
	public void writeBytes(byte[] bytes, int length)
	{
		clearAll();
		int bits = Math.min(this.blockCount, length * 8);
		for (int i = 0; i < bits; i++)
		{
			if ((bytes[i >> 3] & (1 << (i & 7))) != 0)
				set(i);
		}
	}

	/**
	 * @return True if the block is marked in the bitmap.
	 */
	public boolean isValidOffset(long block)
	{
		return block >= 0 && block < this.blockCount && isSet(block);
	}
}
