/*
 * Checked exception that adds no fields or behavior beyond the four standard Exception
 * constructors.
 */
package com.dalralin.backup.server.om;

public class InvalidDateRangeException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDateRangeException() {
		super();
	}

	public InvalidDateRangeException(String s) {
		super(s);
	}

	public InvalidDateRangeException(Throwable t) {
		super(t);
	}

	public InvalidDateRangeException(String s, Throwable t) {
		super(s, t);
	}
}
