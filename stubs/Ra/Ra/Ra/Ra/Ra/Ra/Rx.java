package Ra.Ra.Ra.Ra.Ra.Ra;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

/**
 * Stub: obfuscated name of Doug Lea's {@link LinkedQueue}
 * (concurrent:concurrent:1.3.4); the R* members are aliases of the real ones.
 */
public class Rx
	extends LinkedQueue
{
	/** put */
	public void Ra(final Object x) throws InterruptedException { put(x); }

	/** poll */
	public Object Ra(final long msecs) throws InterruptedException { return poll(msecs); }

	/** peek */
	public Object Rb() { return peek(); }
}
