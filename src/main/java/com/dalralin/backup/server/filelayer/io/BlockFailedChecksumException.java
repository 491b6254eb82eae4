/*
 * Checked exception thrown by BlockBuffer.verifyChecksum when a block's recomputed digest differs
 * from its stored checksum; all four constructors pass their arguments straight to
 * FileLayerException.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class BlockFailedChecksumException extends FileLayerException {
	private static final long serialVersionUID = 1L;

	public BlockFailedChecksumException() {
		super();
	}

	public BlockFailedChecksumException(String message) {
		super(message);
	}

	public BlockFailedChecksumException(Throwable cause) {
		super(cause);
	}

	public BlockFailedChecksumException(String message, Throwable cause) {
		super(message, cause);
	}
}
