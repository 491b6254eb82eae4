package com.dalralin.util;

import java.io.Serializable;

/**
 * A growable set of bits, one per block, laid out like java.util.BitSet: bit
 * n is bit (n % 64) of the long words[n / 64]. Ranges are inclusive of both
 * ends. Setting a bit past the end grows the bitmap; reading or clearing one
 * there finds or leaves it clear.
 */
public class BlockBitmap
	implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int ADDRESS_BITS_PER_WORD = 6;
	private static final int BITS_PER_WORD = 1 << ADDRESS_BITS_PER_WORD;

	/** The bits. */
	protected long[] words;

	/** The number of bits the bitmap holds. */
	private int nbits;

	/**
	 * An empty bitmap that grows as bits are set.
	 */
	public BlockBitmap()
	{
		this.words = new long[1];
		this.nbits = 0;
	}

	/**
	 * A bitmap of nbits clear bits.
	 */
	public BlockBitmap(int nbits)
	{
		if (nbits < 0)
		{
			throw new NegativeArraySizeException("nbits < 0: " + nbits);
		}
		this.words = new long[bytesFor(nbits)];
		this.nbits = nbits;
	}

	/**
	 * @return the index of the word that holds the given bit.
	 */
	protected static int wordIndex(long bitIndex)
	{
		return (int) (bitIndex >> ADDRESS_BITS_PER_WORD);
	}

	/**
	 * @return the number of 64-bit words that hold nbits bits.
	 */
	public static int bytesFor(int nbits)
	{
		return (int) (((long) nbits + BITS_PER_WORD - 1) >> ADDRESS_BITS_PER_WORD);
	}

	private static void checkIndex(long bitIndex)
	{
		if (bitIndex < 0)
		{
			throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);
		}
	}

	/**
	 * Makes room for at least nbits bits.
	 */
	public void ensureCapacity(int nbits)
	{
		int wordsRequired = bytesFor(nbits);
		if (words.length < wordsRequired)
		{
			long[] grown = new long[Math.max(2 * words.length, wordsRequired)];
			System.arraycopy(words, 0, grown, 0, words.length);
			words = grown;
		}
		if (this.nbits < nbits)
		{
			this.nbits = nbits;
		}
	}

	// ---- single bits ----

	public boolean get(long bitIndex)
	{
		checkIndex(bitIndex);
		int w = wordIndex(bitIndex);
		return w < words.length && (words[w] & (1L << bitIndex)) != 0;
	}

	public boolean isSet(long bitIndex)
	{
		return get(bitIndex);
	}

	public void set(int bitIndex)
	{
		checkIndex(bitIndex);
		ensureCapacity(bitIndex + 1);
		words[wordIndex(bitIndex)] |= (1L << bitIndex);
	}

	public void setBit(int bitIndex)
	{
		set(bitIndex);
	}

	public void mark(int bitIndex)
	{
		set(bitIndex);
	}

	public void clear(int bitIndex)
	{
		clearIndex(bitIndex);
	}

	public void clearBit(int bitIndex)
	{
		clearIndex(bitIndex);
	}

	public void clearIndex(long bitIndex)
	{
		checkIndex(bitIndex);
		int w = wordIndex(bitIndex);
		if (w < words.length)
		{
			words[w] &= ~(1L << bitIndex);
		}
	}

	// ---- ranges, both ends inclusive ----

	/**
	 * Sets the bits from..to, both included.
	 */
	public void setRange(long from, long to)
	{
		checkIndex(from);
		if (to < from)
		{
			return;
		}
		ensureCapacity((int) (to + 1));
		for (long i = from; i <= to; i++)
		{
			words[wordIndex(i)] |= (1L << i);
		}
	}

	/**
	 * Clears the bits from..to, both included.
	 */
	public void clearRange(long from, long to)
	{
		checkIndex(from);
		long last = Math.min(to, (long) words.length * BITS_PER_WORD - 1);
		for (long i = from; i <= last; i++)
		{
			words[wordIndex(i)] &= ~(1L << i);
		}
	}

	/**
	 * Flips the bits from..to, both included.
	 */
	public void flip(int from, int to)
	{
		checkIndex(from);
		if (to < from)
		{
			return;
		}
		ensureCapacity(to + 1);
		for (long i = from; i <= to; i++)
		{
			words[wordIndex(i)] ^= (1L << i);
		}
	}

	// ---- whole bitmap ----

	/**
	 * Clears every bit; the size stays.
	 */
	public void clear()
	{
		for (int i = 0; i < words.length; i++)
		{
			words[i] = 0;
		}
	}

	public void clearAll()
	{
		clear();
	}

	public void reset()
	{
		clear();
	}

	// ---- size ----

	/**
	 * @return the number of bits the bitmap holds.
	 */
	public int size()
	{
		return nbits;
	}

	public int getSize()
	{
		return size();
	}

	/**
	 * @return the index of the highest set bit plus one, or 0 if none is set.
	 */
	public int length()
	{
		for (int w = words.length - 1; w >= 0; w--)
		{
			if (words[w] != 0)
			{
				return w * BITS_PER_WORD + (BITS_PER_WORD - Long.numberOfLeadingZeros(words[w]));
			}
		}
		return 0;
	}

	// ---- text ----

	/**
	 * Lists the runs of set bits, as "first-last" (or "n" for a single bit),
	 * each followed by sep.
	 */
	public String toString(String sep)
	{
		StringBuffer sb = new StringBuffer();
		int len = length();
		long i = 0;
		while (i < len)
		{
			if (!get(i))
			{
				i++;
				continue;
			}
			long first = i;
			while (i + 1 < len && get(i + 1))
			{
				i++;
			}
			sb.append(first);
			if (i > first)
			{
				sb.append('-').append(i);
			}
			sb.append(sep);
			i++;
		}
		return sb.toString();
	}

	public String format(String sep)
	{
		return toString(sep);
	}

	public Object clone()
	{
		try
		{
			BlockBitmap copy = (BlockBitmap) super.clone();
			copy.words = words.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.toString());
		}
	}
}
