package org.mortbay.Rc.Ra;

import java.util.Random;

import org.mortbay.jetty.servlet.HashSessionManager;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link HashSessionManager}
 * (jetty:org.mortbay.jetty:5.1.10).
 */
public class Re
	extends HashSessionManager
{
	public Re(final Random random)
	{
		super(random);
	}
}
