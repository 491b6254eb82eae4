package com.dalralin.util.key;

import com.dalralin.util.UtilException;

/** Thrown when a key or licence key can't be read or is not valid. */
public class KeyException
	extends UtilException
{
	private static final long serialVersionUID = 1L;

	public KeyException()
	{
	}

	public KeyException(String message)
	{
		super(message);
	}

	public KeyException(Throwable cause)
	{
		super(cause);
	}

	public KeyException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
