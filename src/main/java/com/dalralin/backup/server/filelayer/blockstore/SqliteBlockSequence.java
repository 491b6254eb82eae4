/*
 * Represents one sequence id inside a BlockStoreBase and acts as both its reader and its writer:
 * reads, writes, commit, rollback and the row query all go to the store with this id. Calls that
 * run checkOpen fail once discard has released the store's read lock and cleared the open flag.
 * nextRecord walks the sequence's rows through a ResultSet kept between calls.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class SqliteBlockSequence implements BlockSequence, BlockSequenceWriter
{
    long id;
    BlockStoreBase store;
    /**
     * Number of block ids the sequence accepts; putBlock rejects any id at or above it.
     */
    long blockCount;
    /**
     * Set true at construction and false only by discard.
     */
    boolean open;
    CompressionType compression;
    Date createdDate;

    /**
     * Result set of the current nextRecord pass, or null before the first call and after the last
     * row.
     */
    ResultSet cursor;
    long cursorPosition;
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "", "", "" };
        int[] mask = { 46, 33, 109, 27, 52 };
        strings = new String[encoded.length];
        for ( int n = 0; n < encoded.length; n++ )
        {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            // message texts are stored masked; each character is XORed with a key cycled by position
            while (pos < chars.length)
            {
                chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
                pos++;
            }
            strings[n] = new String(chars).intern();
        }
    }

    protected SqliteBlockSequence(BlockStoreBase store, long id, long blockCount, CompressionType compression,
                               Date createdDate)
    {
        this.store = store;
        this.id = id;
        this.blockCount = blockCount;
        this.compression = compression;
        this.createdDate = createdDate;
        this.cursorPosition = -1;
        this.open = true;
    }

    /**
     * Throws an unchecked IllegalStateException naming the sequence id rather than a
     * BlockStoreException.
     */
    private void checkOpen()
    {
        if ( !open )
            throw new IllegalStateException(strings[3] + id + strings[4]);
    }

    public IndexedBlockDescriptor getBlock(long blockId)
            throws BlockStoreException
    {
        checkOpen();
        return store.getBlock(id, blockId);
    }

    public byte[] getBlockBytes(long blockId)
            throws BlockStoreException
    {
        checkOpen();
        return store.readBytes(id, blockId);
    }

    /**
     * Runs the store's query for this sequence on the first call, then returns one record per row,
     * reading the checksum from column 1 and the data from column 2.
     */
    public BlockRecord nextRecord()
            throws BlockStoreException
    {
        try
        {
            if(cursor==null)
            {
                cursor = store.queryBlock(id);
                cursorPosition=-1;
            }
            if(cursor.next()){
                long checksum = cursor.getLong(1);
                byte[] data = cursor.getBytes(2);
                return new BlockRecord(checksum,data);
            }else{
                // After the last row it returns null and drops the cursor, so the next call
                // queries again and starts over from the first row.
                cursor = null;
            }
            return null;
        }
        catch (SQLException e)
        {
            throw new BlockStoreException(strings[0] + id);
        }
    }


    public long getBlockCount()
    {
        return blockCount;
    }

    public int getBlockSize()
    {
        return store.getBlockSize();
    }

    public long getSequenceId()
    {
        return id;
    }

    public void putBlock(BlockDescriptor descriptor)
            throws BlockStoreException
    {
        checkOpen();
        // For example, with blockCount 100, ids up to 99 are written and id 100 throws
        // IndexOutOfBoundsException.
        if ( descriptor.getBlockId() >= blockCount )
            throw new IndexOutOfBoundsException(strings[2] + descriptor.getBlockId() + strings[1] + blockCount);
        store.writeBlock(id, descriptor);
    }

    /**
     * With complete true the store commits, and it also rolls back if
     * BlockStoreException.errorCount is non-zero afterwards; with complete false it only rolls
     * back.
     */
    public void finish(boolean complete)
            throws BlockStoreException
    {
        checkOpen();
        if ( complete )
        {
            store.commit();

            if ( BlockStoreException.errorCount == 0 )
                return;
        }

        store.rollback();
    }

    /**
     * The read lock is released before the flag is cleared, so a second discard throws at
     * checkOpen and leaves the lock untouched.
     */
    public void discard()
    {
        checkOpen();
        store.unlockRead(id);
        this.open = false;
    }

}
