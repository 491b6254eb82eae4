package com.dalralin.backup.server.fs.stream;

import com.dalralin.backup.server.web.screens.resource.ScreenState;

/**
 * Simple data structure to represent a block extent. It can be parsed from a
 * parenthesized, comma separated list of its four fields.
 * 
 * All extents of a file have the same block size, which is why blockSize is
 * in the extent, and logicalOffset is the actual byte offset of the extent.
 * 
 */
public class BlockExtent {

    protected long physicalOffset;
    protected long logicalOffset;
    protected long length;
    protected int blockSize;

    private static final String[] messages;

    // the messages are stored XOR-encoded and decoded on class load
    static {
        String[] encoded = { "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: key = 14; break;
                    case 1: key = 106; break;
                    case 2: key = 53; break;
                    case 3: key = 96; break;
                    default: key = 66; break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
	}

    public BlockExtent() {
        
    }
    
    public BlockExtent(String src) {
    	boolean flag = BlockInputStream.flagged;
    	int len = src.indexOf(")");
    	int offset = src.indexOf("(") + 1;
    	String truncated = src.substring(offset, len);
    	String fields[] = truncated.split(",");
    	physicalOffset = Integer.parseInt(fields[0].trim());
    	logicalOffset = Integer.parseInt(fields[1].trim());
    	length = Integer.parseInt(fields[2].trim());
    	blockSize = Integer.parseInt(fields[3].trim());
    	if(flag) { ScreenState.stateCounter++; }
    }
    
    /**
     * Return the absolute offset of the extent within the original disk.
	 *
     * @return the block offset
     */
    public long getPhysicalOffset() { return physicalOffset; }

    /** 
     * Set the offset of the extent.
     */
    public void setPhysicalOffset(long offset) { physicalOffset = offset; }

    /**
     * Return the logical offset of the extent within the block device
	 * (This is the actual byte offset)
	 *
     * @return the block offset
     */
    public long getLogicalOffset() { return logicalOffset; }

    /** 
     * Set the offset of the extent.
     */
    public void setLogicalOffset(long offset) { logicalOffset = offset; }
    
    /**
     * @return the length
     */
    public long getLength() {
        return length;
    }

    /**
     * @param length
     *            the length to set
     */
    public void setLength(long length) {
        this.length = length;
    }

    /**
     * @return the blockSize
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * @param blockSize
     *            the blockSize to set
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public String toString() {
        return messages[1] + physicalOffset + messages[0] + logicalOffset + messages[0] + length
                + messages[0] + blockSize + ")";
    }
}
