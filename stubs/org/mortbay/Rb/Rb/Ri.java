package org.mortbay.Rb.Rb;

import org.mortbay.http.handler.NotFoundHandler;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link NotFoundHandler}
 * (jetty:org.mortbay.jetty:5.1.10).
 */
public class Ri
	extends NotFoundHandler
{
}
