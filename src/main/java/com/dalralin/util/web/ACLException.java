/*
 * Checked exception that callers must catch or declare; each constructor passes its optional
 * message and cause straight to Exception.
 */
package com.dalralin.util.web;

/** May be thrown if authentication fails. */
public class ACLException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public ACLException()
	{
	}

	public ACLException(String message)
	{
		super(message);
	}

	public ACLException(Throwable cause)
	{
		super(cause);
	}

	public ACLException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
