/*
 * Base for decoded leaf entries: it keeps the whole block array and the node's offset in it, and
 * the descriptor locates the payload at offset plus descriptor offset. The codec comes from the
 * descriptor, so subclasses read with whatever byte order that descriptor carries.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.stream.BlockExtent;

@SuppressWarnings("unused")
public class Record {

	protected byte[] data;
    protected int offset;
    protected LeafNode owner;
    protected EntryHeader2 descriptor;
    
    public Record(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) {
        this.data = data;
        this.offset = offset;
        this.descriptor = descriptor;
        this.owner = owner;
    }
    public ByteCodec getReader() {
        return descriptor.getReader();
    }
    public byte[] getData() {
        return data;
    }
    public void setData(byte[] data) {
        this.data = data;
    }
    public int getOffset() {
        return offset;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }
    public LeafNode getOwner() {
        return owner;
    }
    public void setOwner(LeafNode owner) {
        this.owner = owner;
    }
    public EntryHeader2 getDescriptor() {
        return descriptor;
    }
    public void setDescriptor(EntryHeader2 descriptor) {
        this.descriptor = descriptor;
    }

    
    /**
     * Describes where the payload lives: the owner node's index as physical position, the
     * descriptor's offset and length inside it, and block size from the owner context flags.
     */
    public BlockExtent buildHeader() {
        BlockExtent extent = new BlockExtent();
        
        extent.setPhysicalOffset(owner.getIndex());
        extent.setLogicalOffset(descriptor.getOffset());
        extent.setLength(descriptor.getLength());
        extent.setBlockSize(owner.getContext().getFlags());
        
        return extent;
    }
    
    /**
     * Returns a new array of descriptor-length bytes; System.arraycopy throws
     * IndexOutOfBoundsException if that span leaves the block array.
     */
    public byte[] copyPayload() {
    	byte[] result = new byte[descriptor.getLength()];
    	System.arraycopy(data, offset + descriptor.getOffset(), result, 0, descriptor.getLength());
    	return result;
    }
    
    public static int loopFlag = 0;
	
}
