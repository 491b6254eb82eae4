package com.dalralin.backup.server.filelayer.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.BlockBitmap;

import org.junit.Test;

/**
 * The index of a recovery point: which blocks it holds and the rank of a
 * block among them (its entry number).
 */
public class PageIndexTest
{
	@Test
	public void rankCountsTheBlocksBefore()
		throws Exception
	{
		PageIndex index = new PageIndex(200);
		byte[] bits = new byte[25];
		// blocks 0, 3, 8..15 and 70
		bits[0] = 0x09;
		bits[1] = (byte) 0xFF;
		bits[8] = 0x40;
		assertEquals(11, index.applyBytes(bits, bits.length));

		assertTrue(index.isSet(3));
		assertFalse(index.isSet(4));
		assertEquals(0, index.rankOf(0));
		assertEquals(1, index.rankOf(3));
		assertEquals(2, index.rankOf(8));
		assertEquals(9, index.rankOf(15));
		assertEquals(10, index.rankOf(70));
	}

	@Test
	public void rangesAreInclusive()
	{
		BlockBitmap map = new BlockBitmap(130);
		map.setRange(10, 70);
		assertTrue(map.isSet(10));
		assertTrue(map.isSet(70));
		assertFalse(map.isSet(71));
		map.clearRange(64, 70);
		assertTrue(map.isSet(63));
		assertFalse(map.isSet(64));
		int set = 0;
		for (int i = 0; i < 130; i++)
			set += map.isSet(i) ? 1 : 0;
		assertEquals(54, set);
	}
}
