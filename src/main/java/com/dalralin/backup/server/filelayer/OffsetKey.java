package com.dalralin.backup.server.filelayer;

/**
 * A position in a file (a page offset or number) with a size, ordered by
 * offset; the free-space lists are sorted sets of them.
 */
public class OffsetKey
	implements Comparable
{
	public long offset;
	protected int size;

	public OffsetKey(long offset)
	{
		this(offset, 0);
	}

	public OffsetKey(long offset, int size)
	{
		this.offset = offset;
		this.size = size;
	}

	public long getOffset()
	{
		return this.offset;
	}

	public int getSize()
	{
		return this.size;
	}

	public int compareTo(Object o)
	{
		long other = ((OffsetKey) o).offset;
		return this.offset < other ? -1 : (this.offset == other ? 0 : 1);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof OffsetKey && ((OffsetKey) o).offset == this.offset;
	}

	@Override
	public int hashCode()
	{
		return (int) (this.offset ^ (this.offset >>> 32));
	}

	@Override
	public String toString()
	{
		return this.offset + ":" + this.size;
	}
}
