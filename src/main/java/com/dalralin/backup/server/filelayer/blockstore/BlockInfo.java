package com.dalralin.backup.server.filelayer.blockstore;

/**
 * A block as the block store keeps it: its index, its id, its flags, its
 * key (the block's bytes) and its iv.
 */
public class BlockInfo
	extends IndexedBlockDescriptor
{
	public BlockInfo(int index, long blockId, int flags, byte[] key, byte[] iv)
	{
		super(index, blockId, flags, key, iv);
	}
}
