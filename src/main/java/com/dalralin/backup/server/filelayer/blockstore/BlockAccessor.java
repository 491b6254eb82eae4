/*
 * Reads one block of a given sequence, either as a descriptor or as raw bytes, and reports the
 * block size used for those reads.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public interface BlockAccessor
{
    public IndexedBlockDescriptor getBlock(long sequenceId, long blockid)
            throws BlockStoreException;

    public byte[] readBytes(long sequenceId, long blockid)
            throws BlockStoreException;

    public int getBlockSize();
}
