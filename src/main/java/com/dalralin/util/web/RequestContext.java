package com.dalralin.util.web;

import com.dalralin.util.web.util.Parameters;

/** The state of one web request, as seen by the web actions.
 */
public interface RequestContext
{
	/** The values kept in the session from one request to the next. */
	public Parameters getStoredValues();
}
