package com.dalralin.backup.server.filelayer.blockfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;

import org.junit.Test;

/**
 * Packing of the record address (data file, page, slot) and of the block
 * pointer (journal page, slot) as the journal stores them.
 */
public class RecordAddressTest
{
	@Test
	public void recordAddressPacksIntoSixBytes()
		throws Exception
	{
		RecordAddress a = new RecordAddress(3, 123456, 789);
		byte[] b = new byte[RecordAddress.SIZE_BYTES];
		a.writeTo(b);
		assertArrayEquals(new byte[] { 3, 0x01, (byte) 0xE2, 0x40, 0x03, 0x15 }, b);

		RecordAddress back = new RecordAddress();
		back.readFrom(b);
		assertTrue(back.matches(a));
		assertEquals(123456L, back.pageNumber);
	}

	@Test
	public void recordAddressLimitsAreChecked()
		throws Exception
	{
		byte[] b = new byte[RecordAddress.SIZE_BYTES];
		RecordAddress.createMax().writeTo(b);
		try
		{
			new RecordAddress().readFrom(b);
			fail("the placeholder address of an unwritten block was read as valid");
		}
		catch (FileLayerException expected)
		{
		}
		assertFalse(RecordAddress.isValidFileNumber(256));
		try
		{
			new RecordAddress(1, 1000000, 0);
			fail("page 1000000 accepted");
		}
		catch (FileLayerException expected)
		{
		}
	}

	@Test
	public void blockPointerPacksAtAnOffset()
		throws Exception
	{
		BlockPointer p = new BlockPointer(0x12345678L, 0xABCD);
		byte[] b = new byte[8];
		p.writeTo(b, 2);
		assertArrayEquals(new byte[] { 0, 0, 0x12, 0x34, 0x56, 0x78, (byte) 0xAB, (byte) 0xCD }, b);

		BlockPointer back = new BlockPointer();
		assertTrue(back.isUnset());
		back.readFrom(b, 2);
		assertTrue(back.isSameAs(p));

		b[2] = (byte) 0x80;
		try
		{
			back.readFrom(b, 2);
			fail("an offset above 2^31 - 1 was accepted");
		}
		catch (FileLayerException expected)
		{
		}
	}
}
