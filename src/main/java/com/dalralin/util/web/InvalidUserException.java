/*
 * Checked exception declared by the process methods of both web action classes; its constructors
 * just forward message and cause to Exception.
 */
package com.dalralin.util.web;

/** May be thrown if authentication fails. */
public class InvalidUserException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidUserException()
	{
	}

	public InvalidUserException(String message)
	{
		super(message);
	}

	public InvalidUserException(Throwable cause)
	{
		super(cause);
	}

	public InvalidUserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
