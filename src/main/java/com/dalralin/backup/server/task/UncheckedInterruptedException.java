package com.dalralin.backup.server.task;

// a RuntimeException - which doesn't force each method in the call chain to catch/rethrow it.
public class UncheckedInterruptedException extends RuntimeException {
	private static final long serialVersionUID = 1l;

	/**
	 * Constructs an <code>UncheckedInterruptedException</code> with no detail message.
	 */
	public UncheckedInterruptedException() {
		super();
	}

	/**
	 * Constructs an <code>UncheckedInterruptedException</code> with the specified detail
	 * message.
	 * 
	 * @param message
	 *            A detail message.
	 */
	public UncheckedInterruptedException(String message) {
		super(message);
	}

	public UncheckedInterruptedException(Throwable t) {
		super(t);
	}

	public UncheckedInterruptedException(String s, Throwable t) {
		super(s, t);
	}
}
