package org.mortbay.Rb;

import org.mortbay.http.HttpFields;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HttpFields}
 * (jetty:org.mortbay.jetty:5.1.10); RBb is the 80th field of the real class,
 * {@link HttpFields#__01Jan1970}.
 */
public class Rq
	extends HttpFields
{
	/** __01Jan1970 */
	public static final String RBb = __01Jan1970;
}
