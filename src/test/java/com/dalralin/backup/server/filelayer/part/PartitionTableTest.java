package com.dalralin.backup.server.filelayer.part;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Reading an MBR partition table entry from a sector made in the test, the
 * way PartitionTableReader reads sector zero of an image.
 */
public class PartitionTableTest
{
	private static byte[] sector()
	{
		byte[] s = new byte[512];
		int e = 446 + 16;
		s[e] = (byte) 0x80;
		s[e + 1] = 0x01;
		s[e + 2] = 0x01;
		s[e + 3] = 0x00;
		s[e + 4] = (byte) 0x83;
		s[e + 5] = (byte) 0xFE;
		s[e + 6] = 0x3F;
		s[e + 7] = 0x00;
		// first sector 2048, length 409600 sectors, little-endian
		s[e + 8] = 0x00;
		s[e + 9] = 0x08;
		s[e + 12] = 0x00;
		s[e + 13] = 0x40;
		s[e + 14] = 0x06;
		s[510] = 0x55;
		s[511] = (byte) 0xAA;
		return s;
	}

	private static PartitionTableEntry readEntry(ByteBuffer sector, int n)
	{
		byte[] ptable = new byte[16];
		sector.position(446 + 16 * n);
		sector.get(ptable, 0, 16);
		ByteBuffer pt = ByteBuffer.wrap(ptable);
		Short status = (short) (pt.get() & 0xFF);
		byte[] chs = new byte[3];
		pt.get(chs, 0, 3);
		long[] first = PartitionTableReader.parseChsFields(chs);
		Short type = (short) (pt.get() & 0xFF);
		pt.get(chs, 0, 3);
		long[] last = PartitionTableReader.parseChsFields(chs);
		Long firstSector = PartitionTableReader.readUnsignedInt(pt);
		Long length = PartitionTableReader.readUnsignedInt(pt);
		return new PartitionTableEntry(status, first, type, last, firstSector, length, Long.valueOf(512));
	}

	@Test
	public void entryFieldsAreRead()
	{
		PartitionTableEntry entry = readEntry(ByteBuffer.wrap(sector()), 1);
		assertEquals(0x80, entry.getStatus().intValue());
		assertEquals(0x83, entry.getType().intValue());
		assertEquals(2048L, entry.getFirstSector().longValue());
		assertEquals(409600L, entry.getLengthInSectors().longValue());
		assertEquals(409600L * 512, entry.getLengthInBytes().longValue());
		// head, then sector (six bits)
		assertEquals(1L, entry.getFirstSectorCHS()[1]);
		assertEquals(1L, entry.getFirstSectorCHS()[2]);
		assertEquals(254L, entry.getLastSectorCHS()[1]);
		assertEquals(63L, entry.getLastSectorCHS()[2]);
		assertEquals(0L, entry.getLastSectorCHS()[0]);
	}

	@Test
	public void emptyEntryReadsAsZero()
	{
		PartitionTableEntry entry = readEntry(ByteBuffer.wrap(sector()), 0);
		assertEquals(0, entry.getType().intValue());
		assertEquals(0L, entry.getLengthInBytes().longValue());
	}

	@Test
	public void unsignedIntAboveTwoToTheThirtyOne()
	{
		ByteBuffer b = ByteBuffer.wrap(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE });
		assertEquals(0xFEFFFFFFL, PartitionTableReader.readUnsignedInt(b).longValue());
	}
}
