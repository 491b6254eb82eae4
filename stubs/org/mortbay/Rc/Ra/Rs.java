package org.mortbay.Rc.Ra;

import org.mortbay.jetty.servlet.ServletHandler;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.servlet.SessionManager;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link ServletHandler}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rs
	extends ServletHandler
{
	private static final long serialVersionUID = 1L;

	/** setSessionManager */
	public void Ra(final SessionManager sessionManager) { setSessionManager(sessionManager); }

	/** setSessionInactiveInterval */
	public void Ra(final int seconds) { setSessionInactiveInterval(seconds); }

	/** setServeDynamicSystemServlets */
	public void Rb(final boolean serve) { setServeDynamicSystemServlets(serve); }

	/** setAutoInitializeServlets */
	public void Rc(final boolean autoInitialize) { setAutoInitializeServlets(autoInitialize); }

	/** addServlet(name, pathSpec, className) */
	public ServletHolder Rb(final String name, final String pathSpec, final String className) { return addServlet(name, pathSpec, className); }
}
