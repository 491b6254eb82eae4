package com.dalralin.util;

/**
 * A web page or action that is kept and reused between requests.
 */
public interface WebComponent
{
	/**
	 * Drops the state of the last request before the component is reused.
	 */
	void recycle()
		throws Exception;
}
