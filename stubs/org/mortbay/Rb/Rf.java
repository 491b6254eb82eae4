package org.mortbay.Rb;

import org.mortbay.http.EOFException;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link EOFException}
 * (jetty:org.mortbay.jetty:5.1.10).
 */
public class Rf
	extends EOFException
{
	private static final long serialVersionUID = 1L;
}
