/*
 * Answers whether a block is allocated by testing one bit in a bitmap that is read from the device
 * one block at a time, and walks block numbers upward until the header's data offset. The
 * constructor takes the header's flags value as bytes per block and keeps the header's codec for
 * reading 32-bit words. isAllocated uses alignToBlock to find the bitmap block, reads it, and then
 * picks a 32-bit word and a bit within that word.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.AbstractBlockNavigator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.EOFException;
import java.io.IOException;

public class BitmapReader extends AbstractBlockNavigator {

    /**
     * Supplies the codec, the bytes-per-block value, the data offset that ends iteration, and the
     * context used for the first bitmap group.
     */
    protected EntryHeader    header;

    /**
     * A byte level reader with correct endian formatting.
     */
    protected ByteCodec        codec;

    /**
     * The block source.
     */
    protected BlockDevice    device;

    /**
     * The number of bits per block.
     */
    protected int            bitsPerBlock;

    public BitmapReader(EntryHeader header, BlockDevice device) {
        this.header = header;
        this.device = device;
        this.codec = header.getReader();
        // The flags value is taken as bytes per block, and shifting left by three multiplies it by
        // eight, so 4096 bytes per block gives 32768 bits per block.
        int bytesPerBlock = header.getFlags();
        bitsPerBlock = bytesPerBlock << 3;
    }

    /**
     * @see com.dalralin.backup.server.fs.AbstractBlockNavigator#isAllocated(long)
     */
    @Override
    public boolean isAllocated(long block) throws IOException {
        long alignedBlock = this.alignToBlock(block);
        if (alignedBlock == -1) {
            throw new EOFException(messages[0]);
        }
        byte[] buffer = this.device.readBlock(alignedBlock);
        // Position of the bit inside its bitmap block: with 32768 bits per block, block 40000
        // gives residual 7232, which is word 226 at byte offset 904, bit 0.
        int residualOffset = (int) (block % bitsPerBlock);
        int regionOffset = residualOffset / 32;
        // Locate the bit
        long entry = codec.readUInt32(buffer, regionOffset * 4);
        int index = residualOffset % 32;
        long mask = 1 << index;
        return (entry & mask) != 0L;
    }

    /**
     * Takes the block that was previously read and returns the next block,
     * or -1 at the end.
     */
    @Override
    public long next(long block) {
        // Moves forward one block, and reaching the header's data offset ends iteration with -1,
        // so that offset itself is never returned.
        block++;
        if (block == header.getDataOffset()) {
            block = -1L;
        }
        return block;
    }

    /**
     * Returns the last block.
     */
    @Override
    public long last() throws IOException {
        return header.getDataOffset();
    }

    /**
     * Rounds the block down to a multiple of bits per block, and the first group, which rounds to
     * zero, is redirected to the context's physical offset plus one.
     */
    private long alignToBlock(long block) {
        long n = bitsPerBlock;

        long A = (block / n);

        long position = A * n;
        if (position == 0) {
            position = header.getContext().getPhysicalOffset() + 1;
        }

        return position;
    }

    private static final String   messages[]       = {
                                                           "".intern(),
                                                   };

}
