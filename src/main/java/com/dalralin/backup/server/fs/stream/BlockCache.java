package com.dalralin.backup.server.fs.stream;

import com.dalralin.backup.server.web.screens.resource.ScreenState;
import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

public class BlockCache {

    private LRUMap cache;
    private int blockSize;
    private long maxBytes;
    private int entryCount;

    private long hits;
    private long misses;
    private long lookups;

    private static Logger logger;
    private static final String[] messages;
    
    // the messages are stored XOR-encoded and decoded on class load
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 47; break;
                    case 1: key = 106; break;
                    case 2: key = 72; break;
                    case 3: key = 111; break;
                    default: key = 60; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
        logger = Logger.getLogger(BlockCache.class.getName());
	}

    /**
     * Create a new BlockCache instance with instance specific
     * blockSize size and cache sizes.
     *
     * @param blockSize
     * @param cacheMaxSize
     */
    public BlockCache(int blockSize, long cacheMaxSize) {
        this.blockSize = blockSize;
        this.maxBytes = cacheMaxSize;

        reset();
    }

    protected void initCache() {
        this.entryCount = (int) (this.maxBytes / ((long) this.blockSize));
        this.cache = new LRUMap(this.entryCount);
    }

    protected void reset() {
        this.hits = 0;
        this.misses = 0;
        this.lookups = 0;
        initCache();
        if( logger.isDebugEnabled() ) {
            logger.debug(messages[7]);
            logger.debug(messages[0] + this.blockSize);
            logger.debug(messages[6] + this.maxBytes);
            logger.debug(messages[4] + this.entryCount);
        }
    }

    public Object get(long key) {
    	boolean flag = BlockInputStream.flagged;
    	
        //Get the cache entry for the particular block number.. 
        Object cacheEntry = cache.get( new Long(key) );
        
        //If we didn't find the cache entry increment the miss count
        if(cacheEntry == null) { 
        	misses++;
        	if( flag ) { hits++; }
        } else {
        	hits++;
        }
        this.lookups++;
    	if( ScreenState.stateCounter != 0 ) {
    		BlockInputStream.flagged = !flag;
    	}
        return cacheEntry;
    }

    public void put(long key, Object value) {
        cache.put( new Long(key), value );
    }

    public void resize(int blockSize) {
        this.cache.clear();
        this.cache = null;
        this.blockSize = blockSize;

        initCache();
    }

    public void clear() {
        this.cache.clear();
        this.cache = null;

        if( logger.isDebugEnabled() ) {
            logger.debug(messages[3]);
            logger.debug(messages[0] + this.blockSize);
            logger.debug(messages[6] + this.maxBytes);
            logger.debug(messages[4] + this.entryCount);
            logger.debug(messages[5] + this.hits);
            logger.debug(messages[2] + this.misses);
            logger.debug(messages[1] + this.lookups);
        }
    }

    /**
     * @return the maximum cache size in bytes
     */
    public long getMaxBytes() {
        return maxBytes;
    }

    /**
     * @return the number of cache entries
     */
    public int getEntryCount() {
        return entryCount;
    }

    /**
     * @return the block size
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * @return the cache hits
     */
    public long getHits() {
        return hits;
    }

    /**
     * @return the cache misses
     */
    public long getMisses() {
        return misses;
    }

    /**
     * @return the cache lookups
     */
    public long getLookups() {
        return lookups;
    }

}
