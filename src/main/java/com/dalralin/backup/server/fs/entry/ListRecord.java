/*
 * Reads a record payload as a sequence of headers, as many as the descriptor's count, eagerly in
 * the constructor.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;

public class ListRecord  extends Record {
	protected Header[] items;
	public ListRecord(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
		super(data, offset, owner, descriptor);
		
		loadItems();
	}
	
	public int getCount() {
        return descriptor.getCount();
    }

    public Header[] getItems() {
        return items;
    }
	
	protected void loadItems() throws FsException {
        items = new Header[getCount()];
        // Each header is given the length reported by the one before it, starting with the
        // descriptor length for the first, so items must be read in order.
        int next = descriptor.getLength();
        for(int i = 0; i < getCount(); i++) {
            items[i] = new Header();
            items[i].readFields(this.getReader(), data, offset + descriptor.getOffset(), i, next);
            next = items[i].getHeaderLength();
        }
    }
}
