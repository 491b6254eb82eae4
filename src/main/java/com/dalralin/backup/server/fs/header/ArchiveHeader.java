/*
 * Parses and checks the fixed 12-byte header at the start of each extent-tree block: four unsigned
 * 16-bit fields and one unsigned 32-bit field, read through ByteCodec at fixed offsets. readBlock
 * fills every field first and then throws FsException if the signature differs from
 * expectedSignature, which the static initializer sets once when the class loads. ExtentList uses
 * count as the number of 12-byte entries after the header, and treats a nonzero kind as an index
 * level whose child blocks must have a smaller kind.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;

public class ArchiveHeader implements DataSource
{
    private int signature;
    private int count;
    private int reserved;
    private int kind;
    private long checksum;
    /**
     * Public, static and not final, so every instance shares it, and any assignment changes the
     * check in readBlock for all headers read afterwards.
     */
    public static int expectedSignature;
    private static final String strings;
    
    public int getSignature() {
        return this.signature;
    }
    
    public void setSignature(final int signature) {
        this.signature = signature;
    }
    
    public int getCount() {
        return this.count;
    }
    
    public void setCount(final int count) {
        this.count = count;
    }
    
    public int getReserved() {
        return this.reserved;
    }
    
    public void setReserved(final int reserved) {
        this.reserved = reserved;
    }
    
    public int getKind() {
        return this.kind;
    }
    
    public void setKind(final int kind) {
        this.kind = kind;
    }
    
    public long getChecksum() {
        return this.checksum;
    }
    
    public void setChecksum(final long checksum) {
        this.checksum = checksum;
    }
    
    @Override
    public int size() {
        // The layout is 2+2+2+2+4 bytes. ExtentList also steps by this value between the entries
        // that follow the header.
        return 12;
    }
    
    @Override
    public void readBlock(final byte[] data, final int offset) throws FsException {
        this.setSignature(ByteCodec.readUInt16(data, offset + 0));
        this.setCount(ByteCodec.readUInt16(data, offset + 2));
        this.setReserved(ByteCodec.readUInt16(data, offset + 4));
        this.setKind(ByteCodec.readUInt16(data, offset + 6));
        this.setChecksum(ByteCodec.readUInt32(data, offset + 8));
        // The fields are set before this check, so a rejected block still leaves its values in the
        // object. The exception message ends with the signature that was found.
        if (this.getSignature() != ArchiveHeader.expectedSignature) {
            throw new FsException(ArchiveHeader.strings + this.getSignature() + "");
        }
    }
    
    // decodes the message text
    static {
        final char[] data = "".toCharArray();
        final int length = data.length;
        int magic = 0;
        while (magic < length) {
            data[magic] ^= (char)(switch (magic % 5) {
                case 0 -> 4;
                case 1 -> 9;
                case 2 -> 53;
                case 3 -> 50;
                default -> 62;
            });
            ++magic;
        }
        strings = new String(data).intern();
        ArchiveHeader.expectedSignature = 62218;
    }
}
