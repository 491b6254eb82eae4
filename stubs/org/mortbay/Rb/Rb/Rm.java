package org.mortbay.Rb.Rb;

import java.io.IOException;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.util.Resource;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link ResourceHandler}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rm
	extends ResourceHandler
{
	/** setDirAllowed */
	public void Ra(final boolean dirAllowed) { setDirAllowed(dirAllowed); }

	/**
	 * A resource from an overridden getResource() has not passed the context's
	 * cache, whose metadata Jetty 5.1.10's handleGet needs: make it, as Jetty's
	 * Default servlet does, then hand on.
	 */
	@Override
	public void handleGet(final HttpRequest request, final HttpResponse response,
		final String pathInContext, final String pathParams, final Resource resource)
		throws IOException
	{
		if (resource != null && resource.exists())
		{
			getHttpContext().getResourceMetaData(resource);
		}
		super.handleGet(request, response, pathInContext, pathParams, resource);
	}
}
