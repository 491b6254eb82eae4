/*
 * Decodes a fixed 32-byte attribute record into mode, ownership, link count, size, three
 * timestamps, block count and flags. The constructor reads every field at once through the
 * setters, so a short payload throws before the object exists. Timestamps are stored raw and
 * passed through Extent.normalize only when read. setTaskWorker hands the item to a visitor.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.task.worker.ItemVisitor;
import com.dalralin.util.ServerException;

public class StatItem  extends Item {

	
    protected int mode;     //16 bits
    protected int uid;      //16 bits
    protected int gid;      //16 bits
    protected int nlink;    //16 bits
    protected long size;    //32 bits
    protected long atime;   //32 bits
    protected long mtime;   //32 bits
    protected long ctime;   //32 bits
    protected long blocks;  //32 bits
    protected long flags;   //32 bits

    public StatItem(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
        super(data, offset, owner, descriptor);
        this.readFields();
    }
    
    /**
     * Matches the descriptor length that Item.create compares against, equal to the 32-byte layout
     * below.
     */
    public static int getTypeId() {
        return 0x20;
    }
    
    @Override
	public int getMode() {
        return mode;
    }

    @Override
	public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
	public long getUid() {
        return uid;
    }

    @Override
	public void setUid(long uid) {
        // Narrowed to int, keeping the low 32 bits of the argument.
        this.uid = (int) uid;
    }

    @Override
	public long getGid() {
        return gid;
    }

    @Override
	public void setGid(long gid) {
        this.gid = (int) gid;
    }


    @Override
	public long getLinks() {
        return nlink;
    }

    @Override
	public void setLinks(long atime) {
        this.nlink = (int)atime;
    }

    @Override
	public long getSize() {
        return size;
    }

    @Override
	public void setSize(long mtime) {
        this.size = mtime;
    }

    @Override
	public long getAtime() {
        // The raw stored value is kept, and each read goes through Extent.normalize.
        return Extent.normalize(atime);
    }

    @Override
	public void setAtime(long ctime) {
        this.atime = ctime;
    }

    @Override
	public long getMtime() {
        return Extent.normalize(mtime);
    }

    @Override
	public void setMtime(long size) {
        this.mtime = size;
    }

    @Override
	public long getCtime() {
        return Extent.normalize(ctime);
    }

    @Override
	public void setCtime(long blocks) {
        this.ctime = blocks;
    }

    @Override
	public long getBlocks() {
        return this.blocks;
    }

    @Override
	public void setBlocks(long blocks) {
        this.blocks = blocks;
    }
    
    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }
    
    /**
     * Keeps only the low 16 bits: flags 0x12345678 give 0x5678.
     */
    @Override
	public int getFlagBits() {
        return (int) (flags & 0xFFFF);
    }
    
    public void readFields() throws FsException {
        int off = offset + descriptor.getOffset();
        
        // The whole 32-byte block must fit; the long sum cannot wrap before the comparison.
        if((long) offset + descriptor.getOffset() < 0 || (long) offset + descriptor.getOffset() + 32 > data.length) {
            throw new FsException("Record exceeds block data: " + descriptor.getOffset());
        }
        
        ByteCodec r = this.getReader();
        
        // Byte layout: mode 0, links 2, uid 4, gid 6, then 32-bit size 8, atime 12, mtime 16,
        // ctime 20, blocks 24, flags 28.
        this.setMode ( r.readUInt16(data, off + 0) );
        
        this.setUid ( r.readUInt16(data, off + 4) );
        this.setGid ( r.readUInt16(data, off + 6) );
        this.setLinks( r.readUInt16(data, off + 2) );
        this.setSize( r.readUInt32(data, off + 8) );
        this.setAtime( r.readUInt32(data, off + 12) );
        this.setMtime( r.readUInt32(data, off + 16));
        this.setCtime( r.readUInt32(data, off + 20) ); 
        this.setBlocks( r.readUInt32(data, off + 24) );
        this.setFlags(  r.readUInt32(data, off + 28) );
        
    }

	@Override
	public void setTaskWorker(ItemVisitor value) 
		throws UnsupportedOperationException, ServerException {
		// Dispatches to the visitor's visit overload for this item.
		value.visit(this);
	}
	
}
