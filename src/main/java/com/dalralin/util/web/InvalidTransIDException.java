/*
 * Checked exception whose four constructors hand an optional message and cause unchanged to
 * Exception.
 */
package com.dalralin.util.web;

/** May be thrown if authentication fails. */
public class InvalidTransIDException
	extends Exception
{
	/**
	 * Fixed serialization version for serialized instances of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidTransIDException()
	{
	}

	public InvalidTransIDException(String message)
	{
		super(message);
	}

	public InvalidTransIDException(Throwable cause)
	{
		super(cause);
	}

	public InvalidTransIDException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
