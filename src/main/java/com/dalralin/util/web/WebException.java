package com.dalralin.util.web;

import com.dalralin.util.ServerException;

/** Thrown by the web layer. */
public class WebException
	extends ServerException
{
	private static final long serialVersionUID = 1L;

	public WebException()
	{
	}

	public WebException(String message)
	{
		super(message);
	}

	public WebException(Throwable cause)
	{
		super(cause);
	}

	public WebException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
