/*
 * Takes block descriptors for a sequence, after which finish either keeps them when complete is
 * true or drops them otherwise.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public interface BlockSequenceWriter
{
    public void putBlock(BlockDescriptor descriptor)
            throws BlockStoreException;

    public void finish(boolean complete)
            throws BlockStoreException;
}
