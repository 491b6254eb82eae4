/*
 * An unchecked exception, so it can be thrown without a throws clause, carrying a message and
 * optionally its cause.
 */
package com.dalralin.backup.server.task;

public class GlobalTaskSignalInterruptedException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public GlobalTaskSignalInterruptedException(String message, Throwable cause) {
		super(message, cause);
	}

	public GlobalTaskSignalInterruptedException(String message) {
		super(message);
	}
}
