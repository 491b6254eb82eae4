package com.dalralin.backup.server.om;

import com.dalralin.util.ServerException;

/** Thrown by the object model when a database operation fails. */
public class OMException
	extends ServerException
{
	private static final long serialVersionUID = 1L;

	public OMException()
	{
	}

	public OMException(String message)
	{
		super(message);
	}

	public OMException(Throwable cause)
	{
		super(cause);
	}

	public OMException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
