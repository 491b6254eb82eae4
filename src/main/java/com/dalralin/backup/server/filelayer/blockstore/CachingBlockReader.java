/*
 * Serves the blocks of a BlockSequence as a BlockDevice and keeps loaded blocks in a BlockCache
 * keyed by device block id. The device block size starts out as the source's and can be changed
 * with setBlockSize. loadBlock then either joins several consecutive source blocks into one larger
 * block or cuts one source block into smaller pieces. readBlock, setBlockSize, printStats and
 * close are synchronized, so the cache and counters change under one lock. close clears the cache
 * and discards the source.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.stream.BlockCache;
import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.IOException;

public class CachingBlockReader implements BlockDevice
{
    BlockSequence source;
    /**
     * Device block size, which may differ from the source's block size after setBlockSize.
     */
    int blockSize;
    BlockCache cache;
    private static final long CACHE_SIZE = 1048576;

    /**
     * Counters reported by printStats.
     */
    long hits;
    long misses;
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "" };
        int[] mask = { 70, 91, 95, 81, 85 };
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

    public CachingBlockReader(BlockSequence source)
    {
        this.source = source;
        this.blockSize = source.getBlockSize();
        this.cache = new BlockCache(blockSize, CACHE_SIZE);
    }

    /**
     * Looks in the cache first and counts a hit, otherwise counts a miss and loads through
     * loadBlock, which also caches the result; a freshly loaded array is the same one put into the
     * cache.
     */
    public synchronized byte[] readBlock(long blockId)
            throws IOException
    {
        byte key[] = getCached(blockId);

        if ( key != null )
        {
            hits++;

            if ( BlockStoreException.errorCount != 0 )
                misses++;
        }
        else
            misses++;

        if ( key == null )
        {
            try
            {
                key = loadBlock(blockId);
            }
            catch ( BlockStoreException e )
            {
                // Load failures leave as IOException to fit the BlockDevice signature, with the
                // block id in the message and the store error as cause.
                throw new IOException(strings[2] + blockId, e);
            }
        }

        return key;
    }

    private byte[] getCached(long blockId)
    {
        return (byte[]) cache.get(blockId);
    }

    /**
     * Compares the device size with the source size to choose a path: equal sizes return the
     * descriptor's key bytes directly, a larger size joins several source blocks, and a smaller
     * size copies one slice of a source block. Sizes are treated as whole multiples of each other,
     * since integer division drops any remainder. Each result is cached under the device block id.
     */
    private byte[] loadBlock(long blockId)
            throws BlockStoreException
    {
        int errorCount = BlockStoreException.errorCount;
        byte key[];
        byte block[];
        if ( blockSize == source.getBlockSize() )
        {
            IndexedBlockDescriptor descriptor = null;
            descriptor = source.getBlock(blockId);

            // A block the source does not have is reported with its id.
            if ( descriptor == null )
                throw new BlockStoreException(strings[2] + blockId);

            key = descriptor.getKey();

            if ( errorCount == 0)
            {
                cache.put(blockId, key);

                return key;
            }
        }

        if ( blockSize > source.getBlockSize() )
        {
            key = new byte[blockSize];
            // For example, with a source size of 4096 and a device size of 16384 the ratio is 4,
            // so device block 2 copies source blocks 8 to 11 to offsets 0, 4096, 8192 and 12288.
            for ( int i = 0; i < blockSize / source.getBlockSize(); i++ )
            {
                System.arraycopy(source.getBlock(blockId * (blockSize / source.getBlockSize()) + i)
                        .getKey(), 0, key, i * source.getBlockSize(), source.getBlockSize());
                if ( errorCount != 0 )
                    break;
            }
            if ( errorCount !=0)
            {
                block = source.getBlock(blockId / (source.getBlockSize() / blockSize)).getKey();
                key = new byte[blockSize];
                System.arraycopy(block, (int) (blockId % (source.getBlockSize() / blockSize)) * blockSize, key, 0,
                        blockSize);
            }
        } else
        {
            // For example, with a source size of 4096 and a device size of 1024 the ratio is 4, so
            // device block 10 reads source block 2 and copies 1024 bytes from offset (10 % 4) *
            // 1024 = 2048.
            block = source.getBlock(blockId / (source.getBlockSize() / blockSize)).getKey();
            key = new byte[blockSize];
            System.arraycopy(block, (int) (blockId % (source.getBlockSize() / blockSize)) * blockSize, key, 0,
                    blockSize);
        }

        cache.put(blockId, key);
        return key;
    }

    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * The cache is resized before the new size is stored, and later loads compare this size with
     * the source's to choose their path.
     */
    public synchronized void setBlockSize(int blockSize)
    {
        cache.resize(blockSize);
        this.blockSize = blockSize;
    }

	public synchronized void printStats() {
		// Clearing the cache first means every later read counts as a miss until blocks are loaded
		// again.
		cache.clear();

		System.out.println(strings[0] + hits);
		System.out.println(strings[1] + misses);
	}

    /**
     * Drop the cached blocks and let go of the sequence read.
     */
    public synchronized void close()
    {
        // For a SqliteBlockSequence source, discard releases the store's read lock and marks the
        // sequence closed, so a second close throws IllegalStateException.
        cache.clear();
        source.discard();
    }
}
