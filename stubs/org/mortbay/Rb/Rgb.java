package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.RequestLog;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpContext}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rgb
	extends HttpContext
{
	private static final long serialVersionUID = 1L;

	/** setContextPath */
	public void Rb(final String contextPath) { setContextPath(contextPath); }

	/** setResourceBase */
	public void Rr(final String resourceBase) { setResourceBase(resourceBase); }

	/** addHandler */
	public void Ra(final HttpHandler handler) { addHandler(handler); }

	/** setRequestLog */
	public void Ra(final RequestLog log) { setRequestLog(log); }

	/** setAttribute */
	public void Ra(final String name, final Object value) { setAttribute(name, value); }
}
