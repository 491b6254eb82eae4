package com.dalralin.util.web;

import com.dalralin.util.WebComponent;

/** A named web component that can process a web request.
 */
public abstract class NamedWebAction
	implements WebComponent
{
	/** Do processing as necessary given the request context.
	 */
	public abstract void process(RequestContext rc)
		throws WebException, InvalidUserException;

	public abstract String getName();
	public abstract String getDescription();
}
