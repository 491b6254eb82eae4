package com.dalralin.util.web;

import com.dalralin.util.ServerException;

/** May be thrown if a non-critical error occured and
 * 	we'd like to redirect the user to a web page in
 * 	order to report the error.
 */
public class WebDisplayErrorException
	extends ServerException
{
	private static final long serialVersionUID = 1L;
	public static int errorState;

	public WebDisplayErrorException()
	{
	}

	public WebDisplayErrorException(String message)
	{
		super(message);
	}

	public WebDisplayErrorException(Throwable cause)
	{
		super(cause);
	}

	public WebDisplayErrorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
