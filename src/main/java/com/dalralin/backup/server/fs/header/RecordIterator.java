/*
 * Yields RecordIds numbered from 1 up to and including the source's getSignature value, which
 * hasNext reads again on every call.
 */
package com.dalralin.backup.server.fs.header;

import java.util.Iterator;

public class RecordIterator
    implements Iterator
{
    private VolumeHeader source;
    private long position;
    private static final String removeMessage = "".intern();

    public RecordIterator(VolumeHeader source)
    {
        this.source = source;
        this.position = 1L;
    }

    @Override
    public boolean hasNext()
    {
        return this.position <= this.source.getSignature();
    }

    public RecordId nextId() {
        // Does not check hasNext: for a signature of 3, ids 1, 2 and 3 are returned, and further
        // calls go on with 4.
        return new RecordId(this.position++);
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException(removeMessage);
    }

	@Override
	public Object next() {
		return nextId();
	}
}
