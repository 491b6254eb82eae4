package org.mortbay.Rb;

import org.mortbay.http.HttpResponse;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpResponse}
 * (jetty:org.mortbay.jetty:5.1.10). Jetty makes the response objects itself, so
 * this is a wrapper around the real response (see org.mortbay.Rb.Rb.Ra_2);
 * the R* members are aliases of the real ones.
 */
public class Rv
{
	private final HttpResponse response;

	public Rv(final HttpResponse response)
	{
		this.response = response;
	}

	/** setField */
	public String Rb(final String name, final String value) { return response.setField(name, value); }

	/** The wrapped response. */
	public HttpResponse getHttpResponse() { return response; }
}
