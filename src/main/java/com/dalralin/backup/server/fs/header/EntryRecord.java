package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;

import java.nio.charset.StandardCharsets;

/**
 * One entry of an ext2/3/4 directory: the inode number, the length of the
 * record, the length of the name and the name itself.
 */
public class EntryRecord
{
    private long inode;
    private int recordLength;
    private int nameLength;
    private String name;

    /**
     * Reads the entry that starts at the given offset.
     * 
     * @param data
     *            The directory data.
     * @param offset
     *            The offset of the entry.
     */
    public void parse(final byte[] data, final int offset) {
        this.inode = ByteCodec.readUInt32(data, offset + 0);
        this.recordLength = ByteCodec.readUInt16(data, offset + 4);
        this.nameLength = ByteCodec.readUInt8(data, offset + 6);
        final int length = Math.min(this.nameLength, Math.max(0, data.length - offset - 8));
        this.name = new String(data, offset + 8, length, StandardCharsets.UTF_8);
    }

    public long getInode() {
        return this.inode;
    }

    public int getRecordLength() {
        return this.recordLength;
    }

    public int getNameLength() {
        return this.nameLength;
    }

    public String getName() {
        return this.name;
    }
}
