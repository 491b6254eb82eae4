package org.mortbay.Rb;

import org.mortbay.http.HttpException;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpException}
 * (jetty:org.mortbay.jetty:5.1.10).
 */
public class Rg
	extends HttpException
{
	private static final long serialVersionUID = 1L;
}
