package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout of the pages of a data file.
 *
 * A block of a partition takes at most recordSize bytes, plus the cipher
 * padding when the disk safe is encrypted. Compressed blocks are smaller, so
 * a page is formatted for one size class: recordSize divided by 1, 2, ...
 * SIZE_CLASSES (rounded up, plus the padding). A page holds a header,
 * then one table entry and one slot per block; a page is wide enough for
 * RECORDS_PER_PAGE blocks of the largest class, and holds as many blocks of
 * a smaller class as fit.
 *
 * FreeLists.FreeList, PageLayout and TableLayout name the same computation.
 */
public class BlockLayout
{
	/** The number of size classes. */
	public static final int SIZE_CLASSES = 16;

	/** The number of full-size blocks a page holds. */
	public static final int RECORDS_PER_PAGE = 16;

	/** The cipher padding a block may grow by when it is encrypted. */
	public static final int CIPHER_PADDING = 16;

	/** The largest number of blocks in a page (the free chain ends at 0xFFFE). */
	public static final int MAX_BLOCKS_PER_PAGE = 0xFFFE;

	protected BlockLayout()
	{
	}

	private static int padding(int encryption)
		throws InvalidArgumentException
	{
		if (encryption != 0 && encryption != 1)
			throw new InvalidArgumentException("invalid encryption mode " + encryption);
		return encryption == 1 ? CIPHER_PADDING : 0;
	}

	private static void checkRecordSize(int recordSize)
		throws InvalidArgumentException
	{
		if (recordSize <= 0)
			throw new InvalidArgumentException("invalid record size " + recordSize);
	}

	/**
	 * @return The bytes a page holds after its header.
	 */
	private static int pageBytes(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		checkRecordSize(recordSize);
		return RECORDS_PER_PAGE * (recordSize + padding(encryption) + FreeListEntry.SIZE);
	}

	/**
	 * @return The size classes of the blocks, largest first.
	 */
	public static int[] computeLayout(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		checkRecordSize(recordSize);
		int pad = padding(encryption);
		int bytes = pageBytes(recordSize, encryption);
		List sizes = new ArrayList();
		int last = -1;
		for (int divisor = 1; divisor <= SIZE_CLASSES; divisor++)
		{
			int size = (recordSize + divisor - 1) / divisor + pad;
			if (size == last)
				continue;
			if (bytes / (size + FreeListEntry.SIZE) > MAX_BLOCKS_PER_PAGE)
				break;
			sizes.add(new Integer(size));
			last = size;
		}
		int[] layout = new int[sizes.size()];
		for (int i = 0; i < layout.length; i++)
			layout[i] = ((Integer) sizes.get(i)).intValue();
		return layout;
	}

	public static int[] computeAllocation(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return computeLayout(recordSize, encryption);
	}

	/**
	 * @return The number of blocks of the given size a page holds.
	 */
	public static int blocksPerPage(int recordSize, int encryption, int blockSize)
		throws InvalidArgumentException
	{
		if (blockSize <= 0)
			throw new InvalidArgumentException("invalid block size " + blockSize);
		return pageBytes(recordSize, encryption) / (blockSize + FreeListEntry.SIZE);
	}

	/**
	 * @return For each size class, the number of blocks a page holds.
	 */
	public static Map mapAllocation(int recordSize, int encryption, int[] layout)
		throws InvalidArgumentException
	{
		Map map = new HashMap();
		for (int i = 0; i < layout.length; i++)
			map.put(new Integer(layout[i]), new Integer(blocksPerPage(recordSize, encryption, layout[i])));
		return map;
	}

	/**
	 * @return A list indexed by block size: the number of blocks a page holds
	 * for each size class, null for the other sizes.
	 */
	public static List layoutList(int recordSize, int encryption, int[] layout)
		throws InvalidArgumentException
	{
		int max = 0;
		for (int i = 0; i < layout.length; i++)
			max = Math.max(max, layout[i]);
		List list = new ArrayList(max + 1);
		for (int i = 0; i <= max; i++)
			list.add(null);
		for (int i = 0; i < layout.length; i++)
			list.set(layout[i], new Integer(blocksPerPage(recordSize, encryption, layout[i])));
		return list;
	}

	/**
	 * @return The distance between the starts of two pages.
	 */
	public static int pageStride(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return FreeListFile.getHeaderSize() + pageBytes(recordSize, encryption);
	}

	/**
	 * @return The number of full-size blocks a page holds.
	 */
	public static int entriesPerPage(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return blocksPerPage(recordSize, encryption, recordSize + padding(encryption));
	}

	/**
	 * @return The bytes of blocks a page holds.
	 */
	public static int usableBytes(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return entriesPerPage(recordSize, encryption) * recordSize;
	}

	/**
	 * @return For each size class, the number of blocks a page holds.
	 */
	public static Map freeListIndex(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return mapAllocation(recordSize, encryption, computeLayout(recordSize, encryption));
	}

	/**
	 * @return The size classes the free lists are kept for.
	 */
	public static int[] buildIndexes(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return computeLayout(recordSize, encryption);
	}

	/**
	 * @return The bytes of blocks an empty page holds.
	 */
	public static int entrySize(int recordSize, int encryption)
		throws InvalidArgumentException
	{
		return usableBytes(recordSize, encryption);
	}
}
