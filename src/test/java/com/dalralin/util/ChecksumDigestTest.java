package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.DigestException;

import org.junit.Test;

public class ChecksumDigestTest
{
	private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

	@Test
	public void digestsMD5AndResets()
		throws DigestException
	{
		byte[] abc = "xabcx".getBytes(StandardCharsets.US_ASCII);
		ChecksumDigest d = new ChecksumDigest();
		d.update(abc, 1, 3);
		assertEquals(MD5_ABC, ByteUtil.toHex(d.digest()));

		d.update(abc);
		d.reset();
		d.update(abc, 1, 1);
		d.update(abc, 2, 2);
		byte[] out = new byte[20];
		assertEquals(16, d.digestInto(out, 2, 16));
		byte[] sum = new byte[16];
		System.arraycopy(out, 2, sum, 0, 16);
		assertEquals(MD5_ABC, ByteUtil.toHexString(sum));
	}

	@Test
	public void digestIntoTooShortAFieldThrows()
	{
		ChecksumDigest d = new ChecksumDigest();
		try
		{
			d.digest(new byte[16], 0, 8);
			fail("digest into 8 bytes");
		}
		catch (DigestException e)
		{
			// expected
		}
	}
}
