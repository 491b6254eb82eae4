/*
 * Reads a record's payload as consecutive 32-bit values, eagerly in the constructor, so an extent
 * outside the block fails at construction time.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;

public class IntArrayRecord  extends Record {

	protected int[] values;
	public IntArrayRecord(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
		super(data, offset, owner, descriptor);
		
		loadValues();
	}
	
	public int getCount() {
        // Integer division drops trailing bytes: a 10-byte payload gives 2 values.
        return descriptor.getLength() / 4;
    }

    public int[] getValues() {
        return values;
    }
    
    protected void loadValues() throws FsException {
        
        long start = (long) offset + descriptor.getOffset();
        // Computed in long so the sum cannot overflow before the comparison.
        if(getCount() < 0 || start < 0 || start + (long) getCount() * 4 > data.length) {
            throw new FsException("Record exceeds block data: " + descriptor.getOffset() + "+" + descriptor.getLength());
        }
        values = new int[getCount()];
        for(int i = 0; i < getCount(); i++) {
            
            // Stored in a signed int, so values of 2^31 and above come out negative.
            values[i] = (int) this.getReader().readUInt32(data, offset + descriptor.getOffset() + (i * 4));
        }
    }

}
