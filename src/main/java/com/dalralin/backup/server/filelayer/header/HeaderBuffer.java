/*
 * Holds a fixed-size byte array and a ByteBuffer over the same array, used as a block payload.
 */
package com.dalralin.backup.server.filelayer.header;

import java.nio.ByteBuffer;

public class HeaderBuffer {
	private int size;

	byte[] bytes;
	ByteBuffer buffer;

	public int getSize() {
		return this.size;
	}

	protected void setSize(int size) {
		this.size = size;
	}

	public HeaderBuffer(int size) {
		this.size = size;
		this.bytes = new byte[this.size];
		this.buffer = ByteBuffer.wrap(this.bytes);
	}

	public byte[] getBytes() {
		return this.bytes;
	}

	public ByteBuffer getBuffer() {
		// Rewinds so each caller starts at index 0.
		this.buffer.rewind();
		return this.buffer;
	}
}
