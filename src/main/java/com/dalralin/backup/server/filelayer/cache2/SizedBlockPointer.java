/*
 * Adds a long count to the block pointer; the inherited readFrom and writeTo serialize only offset
 * and length, so count stays in memory.
 */
package com.dalralin.backup.server.filelayer.cache2;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class SizedBlockPointer extends BlockPointer {
	protected long count;

	public SizedBlockPointer() {
	}

	public SizedBlockPointer(long offset, int length, int count)
			throws FileLayerException {
		super(offset, length);
		this.count = count;
	}

	public long getCount() {
		return this.count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
