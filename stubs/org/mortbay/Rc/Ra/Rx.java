package org.mortbay.Rc.Ra;

import org.mortbay.jetty.servlet.Default;

/**
 * Stub: obfuscated name of Jetty 5.1.10's default servlet {@link Default}
 * (jetty:org.mortbay.jetty:5.1.10).
 */
public class Rx
	extends Default
{
	private static final long serialVersionUID = 1L;
}
