package com.dalralin.backup.server.web.restore;

import com.dalralin.util.web.WebException;

/** A form value that does not validate. */
public class WebValidationException
	extends WebException
{
	private static final long serialVersionUID = 1L;

	public WebValidationException(String message)
	{
		super(message);
	}
}
