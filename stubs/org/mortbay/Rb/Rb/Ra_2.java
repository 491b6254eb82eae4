package org.mortbay.Rb.Rb;

import java.io.IOException;

import org.mortbay.Rb.Rg;
import org.mortbay.Rb.Ru;
import org.mortbay.Rb.Rv;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link AbstractHttpHandler}
 * (jetty:org.mortbay.jetty:5.1.10). Subclasses implement handle() on the
 * obfuscated request and response types; Jetty's own handle() wraps its
 * request and response and hands them on.
 */
public abstract class Ra_2
	extends AbstractHttpHandler
{
	/** Handle a request, given as the obfuscated request and response types. */
	public abstract void handle(String pathInContext, String pathParams, Ru request, Rv response)
		throws Rg, IOException;

	@Override
	public void handle(final String pathInContext, final String pathParams,
		final HttpRequest request, final HttpResponse response)
		throws HttpException, IOException
	{
		handle(pathInContext, pathParams, new Ru(request), new Rv(response));
	}
}
