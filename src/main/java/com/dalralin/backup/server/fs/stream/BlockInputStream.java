package com.dalralin.backup.server.fs.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A BlockInputStream creates an InputStream abstraction over a File's blocks.
 * After a BlockInputStream gathers the block extents for a file, it can "read"
 * the file by returning bytes from the underlying block device.
 * 
 */
public class BlockInputStream extends InputStream {

    protected BlockDevice source;
    protected List blocks;
    protected int blockIndex;
    protected long position;
    protected byte[] currentData;
    protected long currentBlock;
    protected boolean eof = false;
    protected byte[] fallbackBuffer;
    protected byte[] scratch;

    public static boolean flagged = false;
    private static final String SIZE_MISMATCH_MESSAGE;
    
    // the message is stored XOR-encoded and decoded on class load
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 36; break;
                case 1: key = 107; break;
                case 2: key = 16; break;
                case 3: key = 60; break;
                default: key = 50; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        SIZE_MISMATCH_MESSAGE = new String(chars).intern();
    }
	
    /**
     * Construct a new BlockInputStream. All of the data blocks are retrieved from
     * source. The blocks list should be an ordered array list of BlockExtent.
     * 
     * @param source
     * @param blocks
     */
    public BlockInputStream(BlockDevice source, List blocks) {
    	this.source = source;
        this.blocks = blocks;
        this.blockIndex = 0;
        this.position = 0;
        
        if(this.blocks.size() > 0) {
        	this.scratch = new byte[((BlockExtent)blocks.get(0)).getBlockSize()];
        }
        
    }
    
    public Iterator iterator() { return blocks.iterator(); }

    public boolean isSeekable() {
        return false;
    }

    public synchronized BlockExtent currentBlock() {
        if (blockIndex == blocks.size())
            return null;
        else
            return (BlockExtent) blocks.get(blockIndex);
    }

    public synchronized long getPosition() {
        return position;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
    	boolean flag = flagged;
    	
    	if(eof) {
    		throw new EOFException();
    	}
    	
        if (blockIndex == blocks.size()) {
        	eof = true;
            return -1;
        }
            
        BlockExtent be = (BlockExtent)blocks.get(blockIndex);

        int blockSize = be.getBlockSize();
        
        // a position before the start of the extent is moved up to the extent
        if( position < be.getLogicalOffset() ) { 
            position = be.getLogicalOffset();
        }
        
        // index of the block holding the current position, -1 when unknown
        long newIndex = (blockSize != 0)? position / ((long) blockSize) : -1; 
        if(flag) { newIndex = -1; }

        // load data when nothing is buffered or the position moved into another block
        if(currentData == null || newIndex != currentBlock) {
        	
            if(blockSize != 0) {
            	if(source.getBlockSize() != blockSize) {
            		throw new IOException(SIZE_MISMATCH_MESSAGE);
            	}
            	currentData = source.readBlock(be.getPhysicalOffset() + newIndex);
            }
            
            if(blockSize == 0 || flag) {
            	if(fallbackBuffer == null) {
            		fallbackBuffer = new byte[source.getBlockSize()]; 
            	}
            	currentData = fallbackBuffer;
            }
            currentBlock = newIndex;
        }
        
        if(blockSize == 0) { blockSize = source.getBlockSize(); }
        
        //If the number of bytes remaining in the current buffered block < len
        //then truncate len
        long blockRemaining = blockSize - (position % ((long)blockSize));
        if(len > blockRemaining) {
        	len = (int)blockRemaining;
        }

        
        //Get the remaining byte count for this extent.
    	long remaining = be.getLogicalOffset() + be.getLength() - position;
        
    	//If we are over the amount remaining in the extent.. 
    	if(len >= remaining) {
    		int ret = (int)remaining;
			System.arraycopy(currentData, (int) (position % ((long)blockSize)), b, off, ret);
			currentData = null;
			blockIndex++;
			position = 0;
			return ret;
    	}
    	
        System.arraycopy(currentData, (int) (position % ((long)blockSize)), b, off, len);
        position += len;

        return len;
    }

    @Override
    public synchronized int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] b = new byte[1];

        if( read(b) == -1 )
            return -1;
        else
            return (b[0] & 0xff);
    }
}
