package com.dalralin.util;

/** Thrown by the utility classes (byte codecs, key files). */
public class UtilException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public UtilException()
	{
	}

	public UtilException(String message)
	{
		super(message);
	}

	public UtilException(Throwable cause)
	{
		super(cause);
	}

	public UtilException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
