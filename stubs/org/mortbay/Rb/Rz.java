package org.mortbay.Rb;

import org.mortbay.http.NCSARequestLog;

/**
 * Stub: obfuscated name of Jetty 5.1.10's {@link NCSARequestLog}
 * (jetty:org.mortbay.jetty:5.1.10); the R* members are aliases of the real ones.
 */
public class Rz
	extends NCSARequestLog
{
	/** setFilename */
	public void Ra(final String filename) { setFilename(filename); }

	/** setRetainDays */
	public void Ra(final int retainDays) { setRetainDays(retainDays); }
}
