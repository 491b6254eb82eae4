package Ra.Ra.Ra.Ra.Ra.Ra;

import EDU.oswego.cs.dl.util.concurrent.SynchronizedLong;

/**
 * Stub: obfuscated name of Doug Lea's {@link SynchronizedLong}
 * (concurrent:concurrent:1.3.4); the R* members are aliases of the real ones.
 */
public class Rhc
	extends SynchronizedLong
{
	public Rhc(final long initialValue)
	{
		super(initialValue);
	}

	/** get */
	public long Ra_4() { return get(); }

	/** set; returns the old value */
	public long Ra(final long newValue) { return set(newValue); }

	/** add; returns the new value */
	public long Rb(final long amount) { return add(amount); }
}
