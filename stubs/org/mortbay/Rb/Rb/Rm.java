package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.ResourceHandler;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link ResourceHandler}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rm
	extends ResourceHandler
{
	/** setDirAllowed */
	public void Ra(final boolean dirAllowed) { setDirAllowed(dirAllowed); }
}
