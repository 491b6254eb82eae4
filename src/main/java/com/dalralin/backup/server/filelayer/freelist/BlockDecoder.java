package com.dalralin.backup.server.filelayer.freelist;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache3.PartitionCursor;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Reads the stored blocks from the data files of a disk safe, and tells how
 * they are stored: the block size, the compression (getFlags) and the
 * encryption (getVersion) of the data files.
 */
public class BlockDecoder
{
	private static Logger log = Logger.getLogger(BlockDecoder.class.getName());

	private PartitionFileLayer layer;

	public BlockDecoder(PartitionFileLayer layer)
	{
		this.layer = layer;
	}

	private PagedFile firstFile()
		throws FileLayerException
	{
		PartitionCursor cursor = this.layer.createCursor();
		if (cursor.isEmpty())
			throw new FileLayerException("disk safe " + this.layer.getIdentity() + " has no data file");
		return cursor.first();
	}

	/**
	 * @return The size of the blocks of the partition.
	 */
	public int getBlockSize()
		throws FileLayerException
	{
		return firstFile().getRecordSize();
	}

	/**
	 * @return The compression of the data files (1 compressed).
	 */
	public int getFlags()
		throws FileLayerException
	{
		return firstFile().getBlockSize();
	}

	/**
	 * @return The encryption of the data files (1 encrypted).
	 */
	public int getVersion()
		throws FileLayerException
	{
		return firstFile().getPageSize();
	}

	/**
	 * Read the stored bytes of the record into the array at the offset.
	 *
	 * @param check True to check that the record belongs to the journal slot.
	 * @return The number of bytes read: the size of the record's slot.
	 */
	public int decode(RecordAddress ra, BlockPointer bp, boolean check, byte[] buf, int offset, int flags)
		throws FileLayerException, DirtyException
	{
		PartitionCursor cursor = this.layer.createCursor();
		if (!cursor.hasIndex(ra.fileNumber))
			throw new FileLayerException("record " + ra + " is in no data file of " + this.layer.getIdentity());
		PagedFile file = cursor.get(ra.fileNumber);
		BlockCache cache = this.layer.getPrimaryCache();
		FreeListFile page = (FreeListFile) cache.get(file, (int) ra.pageNumber);
		try
		{
			int len = Math.min(page.getBlockSize(), buf.length - offset);
			return page.readBlock(ra, bp, check, buf, offset, len);
		}
		finally
		{
			cache.release(page);
		}
	}

	/**
	 * Read the stored bytes of the record into the buffer's array at the
	 * offset, and set the buffer's limit after them.
	 */
	public int decodeBlock(RecordAddress ra, BlockPointer bp, boolean check, ByteBuffer buffer, int offset, int flags)
		throws FileLayerException, DirtyException
	{
		int len = decode(ra, bp, check, buffer.array(), buffer.arrayOffset() + offset, flags);
		buffer.limit(offset + len);
		return len;
	}

	/**
	 * @return The number of data files.
	 */
	public int getCount()
	{
		return this.layer.createCursor().getCount();
	}

	/**
	 * @return The descriptions of the data files.
	 */
	public List getBlocks()
	{
		List blocks = new Vector();
		PartitionCursor cursor = this.layer.createCursor();
		for (int i = 0; i < cursor.getCount(); i++)
			blocks.add(cursor.get(i).toString());
		return blocks;
	}

	/**
	 * Log the data files.
	 */
	public void dump()
	{
		if (log.isDebugEnabled())
		{
			List blocks = getBlocks();
			for (int i = 0; i < blocks.size(); i++)
				log.debug(blocks.get(i));
		}
	}

	/**
	 * The data files stay open with their disk safe.
	 */
	public void close()
	{
	}
}
