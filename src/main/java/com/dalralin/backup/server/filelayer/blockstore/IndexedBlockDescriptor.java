/*
 * Block descriptor that also records an int index, passed through either the boolean or the
 * flag-word parent constructor.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public class IndexedBlockDescriptor extends BlockDescriptor {

	private int index;

	protected IndexedBlockDescriptor(int index, long blockId, boolean encrypted, boolean compressed, byte[] key,
			byte[] iv) {
		super(blockId, encrypted, compressed, key, iv);
		this.index = index;
	}

	protected IndexedBlockDescriptor(int index, long blockId, int flags, byte[] key, byte[] iv) {
		super(blockId, flags, key, iv);
		this.index = index;		
	}

	public int getIndex() {
		return index;
	}
	
}
