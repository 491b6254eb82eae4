/*
 * Maps a file's bytes onto block extents while counting down from an initial size. allocate takes
 * block numbers from an int-array record, and consume takes one extent from a byte record. Both
 * clip the piece to the remaining size, append the used part to extents and append the unused tail
 * to remainderExtents. getData and getMeta stream these two lists in the order the calls were
 * made.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.util.ArrayList;
import java.util.List;

public class ExtentAllocator implements FsDataEntry {
	protected List extents = new ArrayList();
	protected List remainderExtents = new ArrayList();
	protected long initialSize;
	protected long remaining;
	protected BlockDevice context;

	public ExtentAllocator(long aInitialSize, BlockDevice aContext) {
		initialSize = aInitialSize;
		context = aContext;
		remaining = initialSize;
	}

	public void allocate(IntArrayRecord aItem) {
		long physicalOffset = 0, logicalOffset = 0;
		BlockExtent extent = null;
		int[] list = aItem.getValues();
		// The block size is the owner context's getFlags value.
		int blockSize = aItem.getOwner().getContext().getFlags();
		for (int i = 0; i < list.length; ++i) {
			int len;
			// For example, with remaining 10000 and block size 4096, the lengths are 4096, 4096
			// and 1808. The last block also adds a remainder at logical 1808 with length 2288.
			// Once remaining reaches zero, each further block adds a zero-length data piece and a
			// full-block remainder.
			if (remaining < blockSize)
				len = (int) remaining;
			else
				len = blockSize;
			if (extents.size() != 0) {
				extent = (BlockExtent) extents.get(extents.size() - 1);
				// The next block after the last extent is found this way. For example, an extent
				// at block 7 with logical 0 and length 8192, at block size 4096, points to block 9
				// with logical 0, so block 9 extends that extent.
				physicalOffset = extent.getPhysicalOffset()
						+ (extent.getLogicalOffset() + extent.getLength())
						/ blockSize;
				logicalOffset = (extent.getLogicalOffset() + extent.getLength())
						% blockSize;
			}
			// a block that directly follows the last extent extends it
			if (extent != null && physicalOffset == list[i]
					&& logicalOffset == 0) {
				extent.setLength(extent.getLength() + len);
			} else {
				extent = new BlockExtent();
				extent.setPhysicalOffset((long) list[i]);
				extent.setLogicalOffset(0L);
				extent.setLength(len);
				extent.setBlockSize(blockSize);
				extents.add(extent);
			}
			if (len != blockSize) {
				extent = new BlockExtent();
				extent.setPhysicalOffset((long) list[i]);
				extent.setLogicalOffset(len);
				extent.setLength(blockSize - len);
				extent.setBlockSize(blockSize);
				remainderExtents.add(extent);
			}
			remaining -= len;
		}
	}

	public void consume(ByteRecord aItem) {
		BlockExtent extent = aItem.buildHeader();
		long origLength = extent.getLength();
		long len;
		// For example, an extent of length 5000 with remaining 3000 gives a 3000-byte data extent
		// and a remainder at logical + 3000 of length 2000.
		if (remaining < origLength)
			len = (int) remaining;
		else
			len = origLength;
		BlockExtent newExtent = new BlockExtent();
		newExtent.setPhysicalOffset(extent.getPhysicalOffset());
		newExtent.setLogicalOffset(extent.getLogicalOffset());
		newExtent.setLength(len);
		newExtent.setBlockSize(extent.getBlockSize());
		extents.add(newExtent);
		if (len != origLength) {
			newExtent = new BlockExtent();
			newExtent.setPhysicalOffset(extent.getPhysicalOffset());
			newExtent.setLogicalOffset(extent.getLogicalOffset() + len);
			newExtent.setLength(origLength - len);
			newExtent.setBlockSize(extent.getBlockSize());
			remainderExtents.add(newExtent);
		}
		remaining -= len;
	}

	public int getKind() {
		return 0;
	}

	public String getName() {
		return "";
	}

	@Override
	public BlockInputStream getData() {
		return new BlockInputStream(context, extents);
	}

	@Override
	public BlockInputStream getMeta() {
		return new BlockInputStream(context, remainderExtents);
	}
}
