package com.dalralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockBitmapTest
{
	@Test
	public void rangesIncludeBothEnds()
	{
		BlockBitmap b = new BlockBitmap(200);
		b.setRange(10, 70);
		assertFalse(b.get(9));
		assertTrue(b.get(10));
		assertTrue(b.get(70));
		assertFalse(b.get(71));
		assertEquals(71, b.length());

		b.clearRange(20, 64);
		assertTrue(b.isSet(19));
		assertFalse(b.isSet(20));
		assertFalse(b.isSet(64));
		assertTrue(b.isSet(65));

		// the free-chain count of BlockFileLayer: all blocks, then back off the tail
		b.clearAll();
		b.flip(0, 99);
		b.flip(90, 99);
		assertTrue(b.get(89));
		assertFalse(b.get(90));
		assertEquals(90, b.length());
		assertEquals("0-89\n", b.toString("\n"));

		b.setRange(5, 4);
		assertFalse(b.get(200));
		assertEquals(200, b.size());
	}

	@Test
	public void bitsMapLikeBitSetAndGrow()
	{
		BlockBitmap b = new BlockBitmap();
		b.set(0);
		b.setBit(63);
		b.mark(64);
		assertEquals(0x8000000000000001L, b.words[0]);
		assertEquals(1L, b.words[BlockBitmap.wordIndex(64)]);
		assertEquals(65, b.getSize());
		b.clearBit(63);
		b.clearIndex(64L);
		b.clear(1000);
		assertEquals("0\n", b.format("\n"));
		assertEquals(1, BlockBitmap.bytesFor(64));
		assertEquals(2, BlockBitmap.bytesFor(65));
	}

	@Test
	public void cloneIsIndependent()
	{
		BlockBitmap b = new BlockBitmap(128);
		b.setRange(0, 127);
		BlockBitmap copy = (BlockBitmap) b.clone();
		copy.clearRange(0, copy.length() - 1);
		assertEquals(0, copy.length());
		assertEquals(128, b.length());
	}
}
