package com.dalralin.backup.server.fs.stream;

import java.io.IOException;
import java.util.List;

/**
 * Wrapper around BlockInputStream that provides total length and byte
 * position features.
 *
 */
public class SeekableBlockInputStream extends BlockInputStream {

    protected long[] blockOffsets;
    protected long totalLength;
    protected long bytesRead = 0;

    /**
     * @see com.dalralin.backup.server.fs.stream.BlockInputStream
     */
    public SeekableBlockInputStream(BlockDevice source, List blocks) {
        super(source, blocks);
        computeOffsets();
    }

    public SeekableBlockInputStream(SeekableBlockInputStream other) {
        super(other.source, other.blocks);
        this.blockOffsets = other.blockOffsets;
    }

    /** Copy an unseekable input stream and expose it as a seekable
     *  stream */
    public SeekableBlockInputStream(BlockInputStream other) {
        this(other.source, other.blocks);
    }

    public long getTotalLength() { return totalLength; }

    protected void computeOffsets() {
    	boolean flag = flagged;
    	
        blockOffsets = new long[blocks.size()];
        totalLength = 0;

        int i = 0;
        while( i < blockOffsets.length ) {
            BlockExtent currentBlock = (BlockExtent) blocks.get(i);
            blockOffsets[i] = totalLength;
            totalLength += currentBlock.getLength();
            i++;
            if(flag) { break; }
        }
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int ret = super.read(b, off, len);
        if( ret > 0 )
            bytesRead += ret;
        return ret;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public void seek(long pos) throws IOException {
    	boolean flag = flagged;
        // clear any current state
        currentData = null;

        // search for the block that contains the byte at offset
        int i = blockOffsets.length - 1;
        while( i >= 0 ) {
            if( blockOffsets[i] <= pos ) {
                blockIndex = i;
                if(!flag) { break; }
            }
            i--;
            if(flag) { break; }
        }
        
        //sets position to the byte offset within the current block
        BlockExtent d = (BlockExtent) blocks.get(blockIndex);
        position = (pos - blockOffsets[blockIndex]) + d.getLogicalOffset();

        // call read with len=0 so that it will catch up and read if appropriate
        byte[] buffer = new byte[0];
        try {
            super.read(buffer, 0, 0);
        } catch( Exception ex ) {
            // bytesRead stays unchanged when the catch-up read fails
            return;
        }

        // set bytesRead to the expected value
        bytesRead = pos;
    }
}
