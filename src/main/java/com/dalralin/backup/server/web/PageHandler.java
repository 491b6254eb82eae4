package com.dalralin.backup.server.web;

import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.RequestContext;
import com.dalralin.util.web.WebException;

/** A screen or page that R1Servlet hands a request to. */
public interface PageHandler
{
	/** Handles the request: reads it and fills the values of its template. */
	public void handle(RequestContext rc) throws WebException, InvalidUserException;

	/** The name the handler is registered under; it also names its Velocity template. */
	public String getPageName();
}
