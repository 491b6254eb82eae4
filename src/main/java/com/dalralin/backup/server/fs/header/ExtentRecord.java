/*
 * Decodes one 12-byte leaf entry of an extent tree: a 32-bit logical start block, a 16-bit length
 * in blocks, and a 48-bit physical block number split across two fields. ExtentList reads these
 * after a kind-0 ArchiveHeader and passes the three values to addExtent.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;

public class ExtentRecord implements DataSource
{
    private long start;
    private int length;
    private long blockId;
    private static final String strings;
    
    public long getStart() {
        return this.start;
    }
    
    public void setStart(final long start) {
        this.start = start;
    }
    
    public int getLength() {
        return this.length;
    }
    
    public void setLength(final int length) {
        this.length = length;
    }
    
    public long getBlockId() {
        return this.blockId;
    }
    
    public void setBlockId(final long blockId) {
        this.blockId = blockId;
    }
    
    @Override
    public int size() {
        // The layout is 4+2+2+4 bytes, the same stride ExtentList uses for the entries after the
        // header.
        return 12;
    }
    
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(ExtentRecord.strings).append(this.start).append("").append(this.length).append("").append(this.blockId).append("");
        return buffer.toString();
    }
    
    @Override
    public void readBlock(final byte[] data, final int offset) throws FsException {
        this.setStart(ByteCodec.readUInt32(data, offset + 0));
        this.setLength(ByteCodec.readUInt16(data, offset + 4));
        // Here the high 16 bits are at offset 6 and the low 32 bits at offset 8, the reverse of
        // BlockPointer's order. For example, high 2 and low 0x100 give block 0x200000100.
        final long addr = ByteCodec.readUInt16(data, offset + 6);
        final long page = ByteCodec.readUInt32(data, offset + 8);
        final long outaddr = addr << 32 | page;
        this.setBlockId(outaddr);
    }
    
    // decodes the message text
    static {
        final char[] data = "".toCharArray();
        final int length = data.length;
        int magic = 0;
        while (magic < length) {
            data[magic] ^= (char)(switch (magic % 5) {
                case 0 -> 64;
                case 1 -> 46;
                case 2 -> 29;
                case 3 -> 100;
                default -> 60;
            });
            ++magic;
        }
        strings = new String(data).intern();
    }
}
