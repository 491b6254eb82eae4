/*
 * Builds a file's BlockExtent list by walking a tree of block pointers. readBlock with depth 0
 * passes a block to allocate; a higher depth reads the block as a list of 4-byte addresses and
 * recurses on each with depth minus one. allocate merges a block that directly follows the last
 * extent into it and trims the final block to the bytes remaining. The unused tail of a partly
 * used block goes into pending, which getMeta streams. remaining, set from the byte length passed
 * to the constructor, is shared by all calls and decides when the walk stops.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExtentSequence implements FsDataEntry
{
    protected List extents;
    protected List pending;
    protected long start;
    protected long remaining;
    protected BlockDevice blockSource;
    protected VolumeHeader superblock;
    
    public ExtentSequence(final VolumeHeader superblock, final long start, final BlockDevice handle) {
        this.extents = new ArrayList();
        this.pending = new ArrayList();
        this.start = start;
        this.blockSource = handle;
        this.superblock = superblock;
        this.remaining = this.start;
    }
    
    public void allocate(final long block) {
        long lastlogical = 0L;
        long lastoffset = 0L;
        final int blockLength = (int)this.superblock.getBlockLength();
        // used is the part of this block that belongs to the file: a whole block, or whatever is
        // left if less. Once remaining reaches 0, used is 0.
        int used = blockLength;
        if (this.remaining < used) {
            used = (int)this.remaining;
        }
        BlockExtent last = null;
        if (this.extents.size() != 0) {
            last = (BlockExtent)this.extents.get(this.extents.size() - 1);
            // lastlogical is the physical block just after the last extent, and lastoffset is how
            // far into a partial block it ends. For example, physical offset 100, logical offset
            // 0, length 8192 and block size 4096 give 102 and 0, so allocate(102) grows that
            // extent to 12288.
            lastlogical = last.getPhysicalOffset() + (last.getLogicalOffset() + last.getLength()) / blockLength;
            lastoffset = (last.getLogicalOffset() + last.getLength()) % blockLength;
        }
        // extend the last extent when this block directly follows it
        if (last == null || lastlogical != block || lastoffset != 0L) {
            final BlockExtent Extent = new BlockExtent();
            Extent.setPhysicalOffset(block);
            Extent.setLogicalOffset(0L);
            Extent.setLength(used);
            Extent.setBlockSize(blockLength);
            // An extent for block 0 gets block size 0 and is not read from the device.
            if (block == 0L) {
                Extent.setBlockSize(0);
            }
            this.extents.add(Extent);
        }
        else {
            last.setLength(last.getLength() + used);
        }
        // A partly used block leaves a tail in pending. For example, remaining 1000 and block size
        // 4096 give an extent of 1000 bytes plus a pending piece at offset 1000 of length 3096.
        // With used 0, the whole block goes to pending.
        if (used != blockLength) {
            final BlockExtent Extent = new BlockExtent();
            Extent.setPhysicalOffset(block);
            Extent.setLogicalOffset(used);
            Extent.setLength(blockLength - used);
            Extent.setBlockSize(blockLength);
            this.pending.add(Extent);
        }
        this.remaining -= used;
    }
    
    public void readBlock(final long block, final int depth) throws IOException {
        int readcount = InodeRecord.readCount;
        final int blocklen = (int)this.superblock.getBlockLength();
        if (depth == 0) {
            this.allocate(block);
            return;
        }
        byte[] data = null;
        // At an index level, block 0 gives a zero-filled buffer when readCount is zero. Every
        // child address then reads as 0 and leads to block-0 extents.
        if (block == 0L) {
            data = new byte[blocklen];
            if (readcount != 0) {
                data = this.blockSource.readBlock(block);
            }
        }
        else {
            data = this.blockSource.readBlock(block);
        }
        int n2 = 0;
        // Each index block holds blocklen/4 addresses, for example 1024 for 4096-byte blocks. With
        // readCount zero the loop stops as soon as remaining reaches 0; otherwise it stops after
        // the first address.
        while (n2 < blocklen / 4) {
            if (this.remaining == 0L && readcount == 0) {
                break;
            }
            final long addr = ByteCodec.readUInt32(data, n2 * 4);
            this.readBlock(addr, depth - 1);
            ++n2;
            if (readcount != 0) {
                break;
            }
        }
    }
    
    @Override
    public BlockInputStream getData() {
        return new BlockInputStream(this.blockSource, this.extents);
    }
    
    @Override
    public BlockInputStream getMeta() {
        return new BlockInputStream(this.blockSource, this.pending);
    }
    
    public long getRemaining() {
        return this.remaining;
    }
}
