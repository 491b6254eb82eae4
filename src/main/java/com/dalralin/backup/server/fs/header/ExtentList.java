/*
 * Builds the ordered BlockExtent list for a file from an extent tree. readTable parses the header
 * at the start of a block. If kind is nonzero, it reads each child block from the BlockDevice and
 * recurses, requiring a smaller kind at each level. Otherwise it passes each leaf entry to
 * addExtent, which fills gaps with blank extents and trims lengths to the bytes remaining. getData
 * streams the extents. getMeta streams pending, which nothing in this class adds to.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExtentList implements FsDataEntry
{
    protected List extents;
    protected List pending;
    /**
     * The total byte length passed in. remaining starts from it and drops by each extent length
     * added.
     */
    protected long start;
    protected long remaining;
    protected BlockDevice blockSource;
    protected VolumeHeader superblock;
    /**
     * The next logical block the list expects. It starts at 0, and each addExtent moves it past
     * the extent just added.
     */
    protected long position;
    private static final String[] strings;
    
    public ExtentList(final VolumeHeader superblock, final long start, final BlockDevice source) {
        this.extents = new ArrayList();
        this.pending = new ArrayList();
        this.start = start;
        this.blockSource = source;
        this.superblock = superblock;
        this.remaining = this.start;
    }
    
    public void addExtent(final long logicalOffset, final long physicalOffset, final int blockLength) throws FsException {
        // Extents must arrive in increasing logical order without overlap. An offset behind
        // position is rejected with both numbers in the message.
        if (logicalOffset < this.position) {
            throw new FsException(ExtentList.strings[1] + this.position + ExtentList.strings[0] + logicalOffset + "");
        }
        final int blockSize = (int)this.superblock.getBlockLength();
        if (logicalOffset > this.position) {
            // fill the gap before this extent with an empty extent
            final BlockExtent blank = new BlockExtent();
            blank.setPhysicalOffset(physicalOffset);
            blank.setLogicalOffset(0L);
            // The gap is measured in blocks and turned into bytes. For example, position 2,
            // logicalOffset 5 and block size 4096 give 3*4096 = 12288 bytes, cut down to remaining
            // if that is smaller. The blank extent is given block size 0.
            blank.setLength(Math.min((logicalOffset - this.position) * blockSize, this.remaining));
            blank.setBlockSize(0);
            this.extents.add(blank);
            this.remaining -= blank.getLength();
        }
        int lengthToRead = blockSize * blockLength;
        // The last extent is trimmed to the bytes left. For example, blockLength 2 and block size
        // 4096 ask for 8192 bytes, but remaining 5000 keeps only 5000.
        if (this.remaining < lengthToRead) {
            lengthToRead = (int)this.remaining;
        }
        final BlockExtent extent = new BlockExtent();
        extent.setPhysicalOffset(physicalOffset);
        extent.setLogicalOffset(0L);
        extent.setLength(lengthToRead);
        extent.setBlockSize(blockSize);
        this.extents.add(extent);
        this.remaining -= lengthToRead;
        // position is counted in blocks, not bytes, so the next extent's logicalOffset is compared
        // in blocks too.
        this.position = logicalOffset + blockLength;
    }
    
    public void readTable(final byte[] data) throws FsException, IOException {
        int readcount = InodeRecord.readCount;
        final ArchiveHeader header = new ArchiveHeader();
        header.readBlock(data, 0);
        if (header.getKind() != 0) {
            // index node: descend into each referenced table
            int n = 0;
            while (n < header.getCount()) {
                final BlockPointer block = new BlockPointer();
                // Index entries follow the 12-byte header back to back, so entry n starts at 12 +
                // 12*n.
                block.readBlock(data, header.size() + n * header.size());
                if (block.getStart() < this.position) {
                    throw new FsException(ExtentList.strings[1] + this.position + ExtentList.strings[0] + block.getStart() + "");
                }
                final byte[] nesteddata = this.blockSource.readBlock(block.getBlockAddress());
                final ArchiveHeader nested = new ArchiveHeader();
                nested.readBlock(nesteddata, 0);
                // kind is an unsigned 16-bit value, and it must fall at each level. This bounds
                // the recursion depth by the root's kind and stops a block from leading back to
                // itself.
                if (nested.getKind() >= header.getKind()) {
                    throw new FsException("Invalid extent tree depth " + nested.getKind() + " below depth " + header.getKind());
                }
                // The recursive call parses the child header again from nesteddata before reading
                // its entries.
                this.readTable(nesteddata);
                ++n;
                // With readCount zero every entry is processed; otherwise only the first one is.
                if (readcount == 0) {
                    continue;
                }
                break;
            }
            return;
        }
        int n = 0;
        while (n < header.getCount()) {
            final ExtentRecord rec = new ExtentRecord();
            rec.readBlock(data, header.size() + n * rec.size());
            // Each leaf entry gives logical start, physical block and length in blocks, and is
            // added in the order it appears in the block.
            this.addExtent(rec.getStart(), rec.getBlockId(), rec.getLength());
            ++n;
            if (readcount == 0) {
                continue;
            }
            break;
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
    
    // decodes the message table
    static {
        final String[] table = new String[2];
        String[] target = table;
        int n = 0;
        String str = "";
        int n2 = -1;
        while (true) {
            final int clinit = n2;
            final char[] data = str.toCharArray();
            final int length = data.length;
            int magic = 0;
            while (magic < length) {
                data[magic] ^= (char)(switch (magic % 5) {
                    case 0 -> 69;
                    case 1 -> 5;
                    case 2 -> 75;
                    case 3 -> 113;
                    default -> 48;
                });
                ++magic;
            }
            str = new String(data).intern();
            switch (clinit) {
                default: {
                    target[n] = str;
                    str = "";
                    n = 1;
                    target = table;
                    n2 = 0;
                    continue;
                }
                case 0: {
                    target[n] = str;
                    strings = table;
                    break;
                }
            }
            break;
        }
    }
}
