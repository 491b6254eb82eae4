/*
 * Decodes one 12-byte index entry of an extent tree: a 32-bit start block and a 48-bit block
 * address split across two fields. ExtentList reads these entries after an index-level
 * ArchiveHeader, checks start against its current position, and fetches the child block at
 * blockAddress from the device.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;

public class BlockPointer implements DataSource
{
    private long start;
    private long blockAddress;
    private static final String strings;
    
    public long getStart() {
        return this.start;
    }
    
    public void setStart(final long start) {
        this.start = start;
    }
    
    public long getBlockAddress() {
        return this.blockAddress;
    }
    
    public void setBlockAddress(final long blockAddress) {
        this.blockAddress = blockAddress;
    }
    
    @Override
    public int size() {
        return 12;
    }
    
    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        // The output is the prefix text, then start, a comma, the address and a closing
        // parenthesis.
        buffer.append(BlockPointer.strings).append(this.start).append(",").append(this.blockAddress).append(")");
        return buffer.toString();
    }
    
    @Override
    public void readBlock(final byte[] data, final int offset) throws FsException {
        this.setStart(ByteCodec.readUInt32(data, offset + 0));
        // The high 16 bits of the address are at offset 8 and the low 32 bits at offset 4, and
        // bytes 10-11 are not read. For example, high 0x0001 and low 0x00000010 give 0x100000010.
        final long addr = ByteCodec.readUInt16(data, offset + 8);
        final long page = ByteCodec.readUInt32(data, offset + 4);
        final long outaddr = addr << 32 | page;
        this.setBlockAddress(outaddr);
    }
    
    // decodes the message text
    static {
        final char[] data = "".toCharArray();
        final int length = data.length;
        int magic = 0;
        while (magic < length) {
            data[magic] ^= (char)(switch (magic % 5) {
                case 0 -> 34;
                case 1 -> 27;
                case 2 -> 103;
                case 3 -> 29;
                default -> 73;
            });
            ++magic;
        }
        strings = new String(data).intern();
    }
}
