package com.dalralin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.junit.Test;

public class ByteUtilTest
{
	@Test
	public void writesBigEndianAndReadsBack()
		throws UtilException
	{
		byte[] buf = new byte[8];
		assertEquals(4, ByteUtil.putUnsignedInt(buf, 0, 0xF3EDE2F3L));
		assertArrayEquals(new byte[] { (byte) 0xF3, (byte) 0xED, (byte) 0xE2, (byte) 0xF3, 0, 0, 0, 0 }, buf);
		assertEquals(0xF3EDE2F3L, ByteUtil.readUnsignedInt(buf, 0));
		assertEquals(0xF3EDE2F3, ByteUtil.getInt(buf, 0));

		assertEquals(8, ByteUtil.putLong(buf, 0, 0x0102030405060708L));
		assertEquals(1, buf[0]);
		assertEquals(8, buf[7]);
		assertEquals(0x0102030405060708L, ByteUtil.readLong(buf, 0));

		assertEquals(2, ByteUtil.putShort(buf, 6, 0xFFFE));
		assertEquals(-2, ByteUtil.getShort(buf, 6));
		assertEquals((short) -2, ByteUtil.readShort(buf, 6));
		assertEquals(0xFFFE, ByteUtil.getUnsignedShort(buf, 6));

		assertEquals(1, ByteUtil.putUnsignedByte(buf, 5, 0xFF));
		assertEquals((byte) -1, ByteUtil.getByte(buf, 5));
		assertEquals(1, ByteUtil.putBoolean(buf, 4, true));
		assertTrue(ByteUtil.getBoolean(buf, 4));
	}

	@Test
	public void lengthPrefixAndVarInt()
		throws UtilException
	{
		byte[] buf = new byte[4];
		assertEquals(2, ByteUtil.putLengthPrefix(buf, 0, 300));
		assertEquals(300, ByteUtil.getUnsignedShort(buf, 0));
		assertEquals(1, ByteUtil.putVarInt(buf, 0, 0x7F));
		assertEquals(0x7F, buf[0]);
		assertEquals(2, ByteUtil.putVarInt(buf, 0, 0x1234));
		assertEquals(0x9234, ByteUtil.getUnsignedShort(buf, 0));
	}

	@Test
	public void fieldOutsideTheBufferThrows()
	{
		byte[] buf = new byte[6];
		try
		{
			ByteUtil.readLong(buf, 0);
			fail("read 8 bytes from 6");
		}
		catch (UtilException e)
		{
			// expected
		}
		try
		{
			ByteUtil.putInt(buf, 3, 1);
			fail("wrote 4 bytes at offset 3 of 6");
		}
		catch (UtilException e)
		{
			// expected
		}
		try
		{
			ByteUtil.getShort(buf, -1);
			fail("read at a negative offset");
		}
		catch (UtilException e)
		{
			// expected
		}
		assertArrayEquals(new byte[6], buf);
	}

	@Test
	public void processCommandLineCopiesFlagsAndValuesIntoSystemProperties()
		throws Exception
	{
		String flag = "bytutiltest-flag";
		String unused = "bytutiltest-unused";
		String value = "bytutiltest-value";
		Options options = new Options();
		OptionBuilder.withLongOpt(flag);
		options.addOption(OptionBuilder.create());
		OptionBuilder.withLongOpt(unused);
		options.addOption(OptionBuilder.create());
		OptionBuilder.hasArg();
		OptionBuilder.withLongOpt(value);
		options.addOption(OptionBuilder.create());
		CommandLine line = new PosixParser().parse(options,
			new String[] { "--" + flag, "--" + value, "4096", "src", "dst" });
		try
		{
			CommandLine result = ByteUtil.processCommandLine(line, options,
				new String[] { flag, unused }, new String[] { value }, "fltest");
			assertEquals("true", System.getProperty(flag));
			assertNull(System.getProperty(unused));
			assertEquals("4096", System.getProperty(value));
			assertEquals(2, result.getArgs().length);
			assertFalse(result.hasOption(unused));
		}
		finally
		{
			System.clearProperty(flag);
			System.clearProperty(value);
		}
	}
}
