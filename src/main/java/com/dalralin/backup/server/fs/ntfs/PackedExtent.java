/*
 * Decodes one packed run entry into a BlockExtent. Its header byte's low nibble counts the length
 * bytes and its high nibble counts the offset bytes, and both values follow in little-endian
 * order.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.stream.BlockExtent;

public class PackedExtent {
	protected BlockExtent block = null;
	protected long length;
	protected long offset;

	public PackedExtent(byte[] buffer, int index, long prefix, int clusterSize) {
		long length = 0;
		long offset = 0;
		// A zero header byte leaves block null and the length at 0.
		if (buffer[index] == 0) {
			return;
		}

		int neg = (0xf & (buffer[index] >> 4));
		int pos = (buffer[index] & 0xf);

		// Each byte enters at the top, and the later arithmetic shifts sign-extend the value. For
		// example, header 0x21 followed by 10 00 01 gives 16 clusters at prefix + 256, and the
		// stored length is the 4 bytes consumed.
		for (int n = 0; n < pos; n++) {
			length = (length >> 8 
					& 0xffffffffffffffL) 
					| ((long) (buffer[(index + n + 1)] & 0xff) << 56);
		}

		for (int n = pos; n < 8; n++) {
			length = length >> 8;
		} 

		for (int n = 0; n < neg; n++) {
			offset = (offset >> 8 
					& 0xffffffffffffffL) 
					| ((long) (buffer[(index + n + 1 + pos)] & 0xff) << 56);
		}

		for (int n = neg; n < 8; n++) {
			offset = offset >> 8;
		}

		setLength(1 + neg + pos);
		setOffset((prefix + offset));
		block = new BlockExtent();
		block.setPhysicalOffset(getOffset());
		block.setLogicalOffset(0);
		block.setLength((length * clusterSize));
		block.setBlockSize(clusterSize);

		if (neg == 0) {
			block.setBlockSize(0);
		}
	}

	public BlockExtent getBlock() {
		return block;
	}

	public void setBlock(BlockExtent block) {
		this.block = block;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	} 
}
