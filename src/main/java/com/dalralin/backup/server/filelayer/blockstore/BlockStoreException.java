/*
 * Checked exception for block-store failures, carrying a message and optionally a cause; also has
 * a shared static error counter.
 */
package com.dalralin.backup.server.filelayer.blockstore;

public class BlockStoreException extends java.lang.Exception {
	static final long serialVersionUID = 1L;

	public static int errorCount ;

	public BlockStoreException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public BlockStoreException(String message){
		super(message);	
	}
	
}
