/*
 * Record for raw byte payloads; it adds nothing to Record, so callers use copyPayload or getData.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsException;

public class ByteRecord extends Record {
	public ByteRecord(byte[] data, int offset, LeafNode owner, EntryHeader2 descriptor) throws FsException {
		super(data, offset, owner, descriptor);
	}
}
