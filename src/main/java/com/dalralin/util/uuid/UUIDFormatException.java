package com.dalralin.util.uuid;

/** Thrown when a string is not a UUID. */
public class UUIDFormatException
	extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	public UUIDFormatException(String message)
	{
		super(message);
	}

	public UUIDFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
