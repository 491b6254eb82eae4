package lib.shared.util.concurrent.sync.flags;

/**
 * Stub: a small replacement for a latch flag from a library no registry serves.
 * It holds one boolean that any thread may set and read.
 */
public class Latch
{
	private volatile boolean latched;

	/** Create the latch in the given state. */
	public Latch(final boolean latched)
	{
		this.latched = latched;
	}

	/** Set the latch to the given state. */
	public void latch(final boolean latched)
	{
		this.latched = latched;
	}

	/** True if the latch is set. */
	public boolean isLatched()
	{
		return latched;
	}
}
