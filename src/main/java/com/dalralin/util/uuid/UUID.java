package com.dalralin.util.uuid;

import java.io.Serializable;

/**
 * A 128-bit identifier, kept as its two 64-bit halves (the form the database
 * stores). Text form is the standard 8-4-4-4-12 hex form.
 */
public class UUID
	implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;

	private final long mostSigBits;
	private final long leastSigBits;

	/** The nil UUID (all zero bits). */
	public UUID()
	{
		this(0L, 0L);
	}

	public UUID(long mostSigBits, long leastSigBits)
	{
		this.mostSigBits = mostSigBits;
		this.leastSigBits = leastSigBits;
	}

	/**
	 * Parses the text form.
	 * @throws UUIDFormatException if the string is not a UUID.
	 */
	public UUID(String s)
	{
		this(parse(s));
	}

	private UUID(java.util.UUID uuid)
	{
		this(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public static UUID fromString(String s)
	{
		return new UUID(s);
	}

	private static java.util.UUID parse(String s)
	{
		if (s == null || s.length() != 36)
		{
			throw new UUIDFormatException("Not a UUID: " + s);
		}
		try
		{
			return java.util.UUID.fromString(s);
		}
		catch (IllegalArgumentException e)
		{
			throw new UUIDFormatException("Not a UUID: " + s, e);
		}
	}

	public long getMostSignificantBits()
	{
		return mostSigBits;
	}

	public long getLeastSignificantBits()
	{
		return leastSigBits;
	}

	/**
	 * @return the 16 bytes of the UUID, most significant byte first.
	 */
	public byte[] getRawBytes()
	{
		byte[] raw = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			raw[i] = (byte) (mostSigBits >>> (56 - 8 * i));
			raw[8 + i] = (byte) (leastSigBits >>> (56 - 8 * i));
		}
		return raw;
	}

	public int compareTo(Object o)
	{
		UUID other = (UUID) o;
		int c = Long.compare(mostSigBits, other.mostSigBits);
		return c != 0 ? c : Long.compare(leastSigBits, other.leastSigBits);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof UUID))
		{
			return false;
		}
		UUID other = (UUID) o;
		return mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits;
	}

	public int hashCode()
	{
		long x = mostSigBits ^ leastSigBits;
		return (int) (x >> 32) ^ (int) x;
	}

	public String toString()
	{
		return new java.util.UUID(mostSigBits, leastSigBits).toString();
	}
}
