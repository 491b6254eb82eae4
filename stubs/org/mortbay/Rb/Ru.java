package org.mortbay.Rb;

import org.mortbay.http.HttpRequest;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpRequest}
 * (jetty:org.mortbay.jetty:5.1.10). Jetty makes the request objects itself, so
 * this is a wrapper around the real request (see org.mortbay.Rb.Rb.Ra_2).
 */
public class Ru
{
	private final HttpRequest request;

	public Ru(final HttpRequest request)
	{
		this.request = request;
	}
}
