/*
 * Holds one fixed-layout header entry and fills it from a byte buffer through a ByteCodec.
 * readFields decodes three unsigned 32-bit fields and two unsigned 16-bit fields from a 16-byte
 * slot. It then decodes a name from the bytes that follow the header length and cuts that name at
 * its first NUL character.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

/**
 * Fixed-size header entry: magic, version, size, header length and flags,
 * followed by a name.
 */
public class Header {

    protected long    magic;

    protected long    version;

    protected long    size;

    protected int     headerLength;

    protected int     flags;

    protected String  name;

    /**
     * Width in bytes of one entry slot: readFields places entry i at baseOffset plus i times this
     * value, so entry 2 with base 0 starts at byte 32.
     */
    private int       entrySize = 16;

    public long getMagic() {
        return magic;
    }

    public void setMagic(long string) {
        this.magic = string;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long i) {
        this.version = i;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long n) {
        this.size = n;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int n) {
        this.headerLength = n;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int n) {
        this.flags = n;
    }

    public String getName() {
        return name;
    }

    public void setName(String string) {
        this.name = string;
    }

    public void readFields(ByteCodec reader, byte[] read, int baseOffset, int i, int available)
            throws FsException {
        // Slot layout: magic at 0, version at 4 and size at 8 as 32-bit values, then header length
        // at 12 and flags at 14 as 16-bit values.
        this.setMagic(reader.readUInt32(read, baseOffset + i * entrySize + 0));
        this.setVersion(reader.readUInt32(read, baseOffset + i * entrySize + 4));
        this.setSize(reader.readUInt32(read, baseOffset + i * entrySize + 8));
        this.setHeaderLength(reader.readUInt16(read, baseOffset + i * entrySize + 12));
        this.setFlags(reader.readUInt16(read, baseOffset + i * entrySize + 14));
        try {
            // The name starts headerLength bytes past baseOffset rather than past the entry's
            // slot, spans available minus headerLength bytes, and is decoded with the charset
            // named in the messages table.
            name = new String(read,
                                                        baseOffset + this.getHeaderLength(),
                                                        available - this.getHeaderLength(),
                                                        messages[0]);
            int nullOffset = name.indexOf(0);
            // Only a positive offset trims the name, so a NUL at index zero leaves the string
            // unchanged, and a name without any NUL keeps its full decoded length.
            if (nullOffset > 0) {
                name = name.substring(0, nullOffset);
            }
        } catch (Exception nf) {
            FsException error = new FsException(messages[1]);
            error.initCause(nf);
            throw error;
        }
    }

    private static final String messages[] = { "".intern(), "".intern(), };

}
