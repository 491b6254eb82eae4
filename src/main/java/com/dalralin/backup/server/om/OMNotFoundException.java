package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/** Thrown by the object model when a record is not found. */
public class OMNotFoundException
	extends ServerException
{
	private static final long serialVersionUID = 1L;

	public OMNotFoundException()
	{
	}

	public OMNotFoundException(String message)
	{
		super(message);
	}

	public OMNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
