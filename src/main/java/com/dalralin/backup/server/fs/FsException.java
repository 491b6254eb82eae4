package com.dalralin.backup.server.fs;

import java.io.IOException;

/**
 * Describes errors involving the current file system
 */
public class FsException extends IOException {

	private static final long serialVersionUID = 1L;

	public FsException(String message) {
		super(message);
	}
}
