package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

/**
 * Eight-byte tree pointer: a block number followed by a type and a mode.
 */
public class Node2 implements DataSource {

    /**
     * This is the low level reader for all block orientated data.
     */
    private ByteCodec       reader;

    private BlockExtent  extent;

    protected long       block;

    protected int        type;

    protected int        mode;

    /**
     * Sets the codec used to read the fields.
     */
    public void setReader(ByteCodec f) {
        this.reader = f;
    }

    /**
     * @return the reader
     */
    public ByteCodec getReader() {
        return reader;
    }

    public BlockExtent getExtent() {
        return extent;
    }

    public void setExtent(BlockExtent extent) {
        this.extent = extent;
    }

    @Override
    public int size() {
        return 8;
    }

    public long getBlock() {
        return block;
    }

    public void setBlock(long l) {
        this.block = l;
    }

    public int getType() {
        return type;
    }

    public void setType(int i) {
        this.type = i;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int s) {
        this.mode = s;
    }

    @Override
    public void readBlock(byte[] b, int i) throws FsException {
        this.setBlock(reader.readUInt32(b, i + 0));
        this.setType(reader.readUInt16(b, i + 4));
        this.setMode(reader.readUInt16(b, i + 6));
    }

}
