package com.dalralin.util.uuid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UUIDTest
{
	@Test
	public void textFormRoundTrips()
	{
		UUID u = new UUID(0x0123456789abcdefL, 0xfedcba9876543210L);
		assertEquals("01234567-89ab-cdef-fedc-ba9876543210", u.toString());
		UUID parsed = UUID.fromString(u.toString());
		assertEquals(u, parsed);
		assertEquals(u.hashCode(), parsed.hashCode());
		assertEquals(0x0123456789abcdefL, parsed.getMostSignificantBits());
		assertEquals(0xfedcba9876543210L, parsed.getLeastSignificantBits());
		assertEquals(0, u.compareTo(parsed));
		assertTrue(new UUID(1, 0).compareTo(new UUID(2, 0)) < 0);
	}

	@Test
	public void rawBytesAreMostSignificantFirst()
	{
		UUID u = new UUID(0x0102030405060708L, 0x090a0b0c0d0e0f10L);
		byte[] expected = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			expected[i] = (byte) (i + 1);
		}
		assertArrayEquals(expected, u.getRawBytes());
	}

	@Test
	public void malformedTextIsRejected()
	{
		String[] bad = { "", "not-a-uuid", "1-2-3-4-5", "01234567-89ab-cdef-fedc-ba987654321g" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				new UUID(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (UUIDFormatException e)
			{
				// expected
			}
		}
	}

	@Test
	public void generatedUUIDsDifferAndAreNotNil()
	{
		UUID a = new UUIDGenerator().generate();
		UUID b = new UUIDGenerator().generate();
		assertFalse(a.equals(b));
		assertFalse(a.equals(new UUID()));
		assertEquals(a, new UUID(a.toString()));
	}
}
