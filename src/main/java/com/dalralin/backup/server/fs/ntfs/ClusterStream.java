/*
 * Serves cluster-sized blocks copied from the in-memory buffer of an AbstractIndexBlock rather
 * than from a device. The cluster size is taken from that block's boot sector layout.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.IOException;

public class ClusterStream implements BlockDevice {

	protected AbstractIndexBlock source;
	protected int clusterSize;

	public ClusterStream(AbstractIndexBlock source) {
		this.source = source;
		BootSector bootSector = source.getLayout();
		clusterSize = bootSector.getSectorsPerCluster() * bootSector.getBytesPerSector();
	}

	@Override
	public byte[] readBlock(long lcn) throws IOException {
		byte[] buf = new byte[clusterSize];
		int dstOffset = (int) source.getCursor().getLogicalOffset();
		// The block number is taken relative to the cursor's physical offset. With the cursor at
		// 100, lcn 101 and 4096-byte clusters, copying starts at source byte 4096 and lands at the
		// cursor's logical offset.
		int srcOffset = (int) (lcn - source.getCursor().getPhysicalOffset());
		int length = source.getBuffer().length;
		if (clusterSize < length) {
			length = clusterSize;
		}
		System.arraycopy(source.getBuffer(), srcOffset * clusterSize, buf, dstOffset, length);
		return buf;
	}

	@Override
	public int getBlockSize() {
		return clusterSize;
	}

	@Override
	public void setBlockSize(int sectorSize) {
		this.clusterSize = sectorSize;
	}

	@Override
	public void close() throws IOException {
	}

}
