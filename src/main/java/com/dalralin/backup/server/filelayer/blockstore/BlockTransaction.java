package com.dalralin.backup.server.filelayer.blockstore;

public interface BlockTransaction
{
    public void writeBlock(long sequenceId, BlockDescriptor descriptor)
            throws BlockStoreException;

    public void begin()
            throws BlockStoreException;

    public void commit()
            throws BlockStoreException;

    public void rollback()
            throws BlockStoreException;
}
