/*
 * Shared base for tree nodes: it holds the header fields, the block context and a derived extent
 * for positions inside the node. parse reads the version field to choose between a leaf and a
 * branch, gives the new node an extent covering the whole block, then calls readBlock, which
 * subclasses extend after decoding this common header. headerAt depends on that extent, so nodes
 * built other than through parse need setHeader before reading.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

@SuppressWarnings("unused")
public class TreeNode implements DataSource
{
	protected int version; 
	protected int depth;   
	protected int keyCount;          
	protected int freeSpace;  
	protected EntryHeader context;
	protected int index;
	protected TreeNode parent;
	protected ByteCodec reader;
	private BlockExtent header;
	protected EntryId key;
	
	/**
	 * Totals 24 bytes; readBlock here decodes only the first 8, and subclasses start their own
	 * data after all 24.
	 */
	public int headerSize() {
		return 	2 +  //version
				2 +  //depth
				2 +  //keyCount
				2 +  //freespace
				9 +
				7;
    	
    }
    @Override
	public int size() {
        // The node size is the context's flags value, used here as the block size.
        return context.getFlags();
    }
    
    public BlockExtent getHeader() {
        return header;
    }

    public void setHeader(BlockExtent header) {
        this.header = header;
    }
    
    /**
     * Builds an extent shifted by offset within this node's extent, keeping its physical position
     * and block size; getHeader must not be null.
     */
    public BlockExtent headerAt(int offset, int length) {
        
    	BlockExtent extent = new BlockExtent();
    	extent.setPhysicalOffset(getHeader().getPhysicalOffset());
    	extent.setLogicalOffset(getHeader().getLogicalOffset() + offset);
    	extent.setLength(length);
    	extent.setBlockSize(getHeader().getBlockSize());
    	return extent;
    }
    
    public TreeNode(EntryHeader context, int index) {
        this.context = context;
        this.index = index;
        // All nodes of one context share its codec.
        this.reader = context.getReader();
    }

    
    public EntryHeader getContext() {
        return context;
    }

    public int getIndex() {
        return index;
    }

    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public void setKeyCount(int keyCount) {
        this.keyCount = keyCount;
    }

    public int getFreeSpace() {
        return freeSpace;
    }

    public void setFreeSpace(int freeSpace) {
        this.freeSpace = freeSpace;
    }

    public EntryId getKey() {
        return key;
    }

    public void setKey(EntryId key) {
        this.key = key;
    }
    
    /**
     * Peeks at the version before building anything: 1 selects LeafNode and every other value
     * BranchNode.
     */
    public static TreeNode parse(EntryHeader context, int index, byte[] data, int offset) throws FsException{
        ByteCodec reader = context.getReader();
        TreeNode base = null;
        
        int version = reader.readUInt16(data, offset + 0);
        
        if(version == 1) {
            base = new LeafNode(context, index);
        }else{
            base = new BranchNode(context, index);
        }
        
        // The extent covers the whole block: logical 0, with length and block size both from the
        // context flags.
        BlockExtent extent = new BlockExtent();
        extent.setPhysicalOffset(index);
        extent.setLogicalOffset(0);
        extent.setLength(context.getFlags());
        extent.setBlockSize(context.getFlags());
        base.setHeader(extent);
        // Dispatches to the subclass readBlock, which decodes this header again and then its own
        // contents.
        base.readBlock(data, offset);
        
        
        return base;
    }

    // The node header holds four 16-bit values at offsets 0, 2, 4 and 6.
    @Override
    public void readBlock(byte[] data, int offset) throws FsException {
        setVersion ( reader.readUInt16(data, offset + 0) );
        setDepth ( reader.readUInt16(data, offset + 2) );
        setKeyCount ( reader.readUInt16(data, offset + 4) );
        setFreeSpace ( reader.readUInt16(data, offset + 6) );
        
    }
    
}
