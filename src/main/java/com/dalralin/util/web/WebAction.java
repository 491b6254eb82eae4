package com.dalralin.util.web;

import com.dalralin.util.WebComponent;

public abstract class WebAction
	implements WebComponent
{
	/** Do processing as necessary given the request context.
	 */
	public abstract void process(RequestContext rc)
		throws WebException, InvalidUserException;

	public abstract String getDescription();
}
