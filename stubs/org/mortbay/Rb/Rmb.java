package org.mortbay.Rb;

import org.mortbay.http.SslListener;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link SslListener}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 * setPassword and setKeyPassword keep their real names.
 */
public class Rmb
	extends SslListener
{
	/** setPort */
	public void Ra(final int port) { setPort(port); }

	/** setMinThreads */
	public void Rb(final int minThreads) { setMinThreads(minThreads); }

	/** setMaxThreads */
	public void Rc(final int maxThreads) { setMaxThreads(maxThreads); }

	/** setName (the thread pool's name) */
	public void Rb(final String name) { setName(name); }

	/** setCipherSuites */
	public void Ra(final String[] cipherSuites) { setCipherSuites(cipherSuites); }

	/** setKeystore */
	public void Ri(final String keystore) { setKeystore(keystore); }

	/** setKeystoreType */
	public void Rj(final String keystoreType) { setKeystoreType(keystoreType); }

	/** start */
	public void Ra() throws Exception { start(); }

	/** stop */
	public void Rb_3() throws InterruptedException { stop(); }

	/** getPort */
	public int Rc_3() { return getPort(); }
}
