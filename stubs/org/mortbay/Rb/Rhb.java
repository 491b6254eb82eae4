package org.mortbay.Rb;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpServer}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rhb
	extends HttpServer
{
	private static final long serialVersionUID = 1L;

	/** addListener */
	public HttpListener Ra(final HttpListener listener) { return addListener(listener); }

	/** removeListener */
	public void Rb(final HttpListener listener) { removeListener(listener); }

	/** addContext(String); the context is an {@link Rgb}, see {@link #newHttpContext()} */
	public Rgb Rb(final String contextPath) { return (Rgb) addContext(contextPath); }

	/** addContext(HttpContext) */
	public HttpContext Ra(final HttpContext context) { return addContext(context); }

	/** start */
	public void Ra() throws Exception { start(); }

	/** stop */
	public void Rb_3() throws InterruptedException { stop(); }

	/** Contexts made by {@link #addContext(String)} carry the aliases of {@link Rgb}. */
	@Override
	protected HttpContext newHttpContext() { return new Rgb(); }
}
