package com.dalralin.util;

/** Thrown when an argument is not valid. */
public class InvalidArgumentException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException()
	{
	}

	public InvalidArgumentException(String message)
	{
		super(message);
	}

	public InvalidArgumentException(Throwable cause)
	{
		super(cause);
	}

	public InvalidArgumentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
