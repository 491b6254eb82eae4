/*
 * Declares a buffer that accepts DataBlock writes one at a time and exposes its position, limit,
 * remaining space, and its contents as both a byte array and a ByteBuffer.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.nio.ByteBuffer;

public interface BlockBuffer2 {

    public void reset();

    public int writeBlock(DataBlock block)
            throws FileLayerException,BufferFullException;

    public int getPosition();
    
    public int getLimit();
    
    public int getRemaining();

    public byte[] getBytes();

    public ByteBuffer getByteBuffer();

}
