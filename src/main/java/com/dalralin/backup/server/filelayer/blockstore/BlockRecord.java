/*
 * Holds the checksum and data bytes of one block, as SqliteBlockSequence.nextRecord builds one per
 * row; the array is stored and returned as given, not copied.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public class BlockRecord
{

    private long checksum;
    private byte data[];

    public BlockRecord(long checksum, byte data[])
    {
        this.checksum = checksum;
        this.data = data;
    }

    public long getChecksum()
    {
        return checksum;
    }

    public byte[] getData()
    {
        return data;
    }
}
