package org.mortbay.Rb;

import org.mortbay.http.SocketListener;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link SocketListener}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rib
	extends SocketListener
{
	/** setPort */
	public void Ra(final int port) { setPort(port); }

	/** setMinThreads */
	public void Rb(final int minThreads) { setMinThreads(minThreads); }

	/** setMaxThreads */
	public void Rc(final int maxThreads) { setMaxThreads(maxThreads); }

	/** setName (the thread pool's name) */
	public void Rb(final String name) { setName(name); }

	/** start */
	public void Ra() throws Exception { start(); }

	/** stop */
	public void Rb_3() throws InterruptedException { stop(); }

	/** getPort */
	public int Rc_3() { return getPort(); }
}
