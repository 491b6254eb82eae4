/*
 * One numbered run of blocks in a store, offering random access by block id, sequential reads
 * through nextRecord, size and count queries, and discard to end use; SqliteBlockSequence answers
 * each call by passing its own id to the store.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public interface BlockSequence
{
    public IndexedBlockDescriptor getBlock(long blockId)
            throws BlockStoreException;

    public byte[] getBlockBytes(long blockId)
            throws BlockStoreException;

    public BlockRecord nextRecord()
            throws BlockStoreException;


    public int getBlockSize();

    public long getBlockCount();

    public long getSequenceId();

    public void discard();
}
