/*
 * A block store holding many sequences: it adds per-sequence writers and readers, truncation, a
 * completeness check and close to block reads, and BlockStoreRegistry shares instances and closes
 * each when its last user releases it.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public interface BlockStore extends BlockAccessor
{
    public String getPath();

    public BlockSequenceWriter openWriter(long sequenceId, CompressionType compressionType)
            throws BlockStoreException;

    public BlockSequence openSequence(long sequenceId)
            throws BlockStoreException;

    public void truncate(long sequenceId)
            throws BlockStoreException;

    public void close()
            throws BlockStoreException;

    public boolean isComplete()
            throws BlockStoreException;


}
