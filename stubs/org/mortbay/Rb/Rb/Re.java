package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ForwardHandler;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link ForwardHandler}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Re
	extends ForwardHandler
{
	/** addForward */
	public void Ra(final String pathSpec, final String newPath) { addForward(pathSpec, newPath); }

	/** setRootForward */
	public void Rb_4(final String newPath) { setRootForward(newPath); }

	/** setHandleQueries */
	public void Ra(final boolean handleQueries) { setHandleQueries(handleQueries); }
}
