package com.dalralin.util;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 checksum of blocks and of the data streams exchanged with the
 * agent; a 16-byte digest.
 */
public class ChecksumDigest
{
	private final MessageDigest md;

	public ChecksumDigest()
	{
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			// every Java platform must provide MD5
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	public void reset()
	{
		md.reset();
	}

	public void update(byte[] data)
	{
		md.update(data);
	}

	public void update(byte[] data, int off, int len)
	{
		md.update(data, off, len);
	}

	/**
	 * Finishes the digest and resets for the next one.
	 * @return the 16-byte digest.
	 */
	public byte[] digest()
	{
		return md.digest();
	}

	/**
	 * Finishes the digest into buf at off and resets for the next one.
	 * @return the number of bytes written (16).
	 * @throws DigestException if len is less than 16 or the buffer is too short.
	 */
	public int digest(byte[] buf, int off, int len)
		throws DigestException
	{
		return md.digest(buf, off, len);
	}

	public int digestInto(byte[] buf, int off, int len)
		throws DigestException
	{
		return digest(buf, off, len);
	}
}
