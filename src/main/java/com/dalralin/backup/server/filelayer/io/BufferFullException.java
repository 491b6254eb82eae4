/*
 * Checked exception thrown by BlockBuffer.writeBlock once every slot has been written; all four
 * constructors pass their arguments straight to FileLayerException.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class BufferFullException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	public BufferFullException() {
		super();
	}

	public BufferFullException(String message) {
		super(message);
	}

	public BufferFullException(Throwable cause) {
		super(cause);
	}

	public BufferFullException(String message, Throwable cause) {
		super(message, cause);
	}
}
