package com.dalralin.backup.server.fs.ntfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

/**
 * NTFS structures built by the test: LZNT1 chunks, and an MFT record with a
 * resident $STANDARD_INFORMATION and a non-resident, fragmented $DATA.
 */
public class NtfsStructuresTest {

	private static final int CLUSTER = 4096;
	private static final long FILETIME_1970 = 116444736000000000L;
	private static final long MODIFIED = 1700000000L;
	private static final int DATA_SIZE = 4 * CLUSTER - 100;

	private ByteCodec codec;

	@Before
	public void setUp() {
		codec = new ByteCodec();
		codec.setBigEndian(false);
	}

	@Test
	public void lz77DecodesCompressedAndRawChunks() {
		byte[] input = hex("05b0 08616263 0620"
				// 20 literals, then a back reference with 5 offset bits
				+ "18b0 00" + ascii("01234567") + "00" + ascii("89ABCDEF") + "10" + ascii("GHIJ") + "0798"
				// an uncompressed chunk
				+ "0230" + ascii("xyz"));
		String expected = "abcabcabcabc" + "0123456789ABCDEFGHIJ0123456789" + "xyz";
		byte[] output = new byte[expected.length()];

		new Lz77Decoder(codec, input, output).decompress(output.length);

		assertEquals(expected, new String(output, StandardCharsets.US_ASCII));
	}

	@Test
	public void readsFileRecordAttributesAndRunlist() throws Exception {
		BootSector boot = new BootSector();
		boot.setBytesPerSector(512);
		boot.setSectorsPerCluster(CLUSTER / 512);
		boot.setClustersPerRecord(-10);
		NodeCache node = new NodeCache(boot, null, 0L);
		node.setCodec(codec);
		BlockExtent cursor = new BlockExtent();
		cursor.setLength(node.size());
		cursor.setBlockSize(CLUSTER);
		node.setCursor(cursor);

		node.readBlock(fileRecord(), 0);
		FileEntry entry = new FileEntry(node);

		// read-only: no write bits
		assertEquals("-r--r--r--", Extent.formatMode(entry.getMode()));
		assertEquals(MODIFIED, entry.getMtime());
		// the byte size
		assertEquals(DATA_SIZE, entry.getSize());

		NonResidentAttribute data = (NonResidentAttribute) node.getNode(128, "");
		assertEquals(DATA_SIZE, data.getHeader().getDataSize());
		Iterator runs = data.getSource().iterator();
		assertRun((BlockExtent) runs.next(), 0x100, 0, 2 * CLUSTER, CLUSTER);
		// sparse run: no block size, reads as zeros
		assertRun((BlockExtent) runs.next(), 0x100, 0, CLUSTER, 0);
		// offset relative to the previous run, negative
		assertRun((BlockExtent) runs.next(), 0xFE, 0, CLUSTER - 100, CLUSTER);
		assertFalse(runs.hasNext());
		// the allocated tail past the data size
		assertRun((BlockExtent) data.getTarget().iterator().next(), 0xFE, CLUSTER - 100, 100, CLUSTER);
	}

	@Test
	public void blockStreamSeekLoadsTheBlockOfTheOffset() throws Exception {
		BootSector boot = new BootSector();
		boot.setBytesPerSector(512);
		boot.setSectorsPerCluster(1);
		ExtendedRecord header = new ExtendedRecord();
		header.setDataLength(2 * 512);
		BlockExtent run = new BlockExtent();
		run.setLength(2 * 512);
		run.setBlockSize(512);
		// each block is filled with its own number
		BlockDevice device = new BlockDevice() {
			public byte[] readBlock(long block) {
				byte[] data = new byte[512];
				Arrays.fill(data, (byte) block);
				return data;
			}
			public int getBlockSize() {
				return 512;
			}
			public void setBlockSize(int size) {
			}
			public void close() {
			}
		};
		BlockStream stream = new BlockStream(codec, device, Collections.singletonList(run), boot, header);
		byte[] b = new byte[10];
		stream.read(b, 0, 10);
		assertEquals(0, b[0]);

		// the same place in the next block
		stream.seek(512 + 10);
		stream.read(b, 0, 1);
		assertEquals(1, b[0]);
	}

	@Test
	public void runsPastTheDataLengthAllGoToTheTail() {
		BootSector boot = new BootSector();
		boot.setBytesPerSector(512);
		boot.setSectorsPerCluster(CLUSTER / 512);
		ExtendedRecord header = new ExtendedRecord();
		header.setDataLength(CLUSTER - 100);
		NonResidentAttribute data = new NonResidentAttribute();
		data.setRecord(new NodeCache(boot, null, 0L));
		data.setHeader(header);

		// one cluster at 0x10, then one at 0x20
		data.parseRuns(hex("110110 110110 00"), 0);

		long length = 0;
		for (Iterator runs = data.getSource().iterator(); runs.hasNext();) {
			length += ((BlockExtent) runs.next()).getLength();
		}
		assertEquals(CLUSTER - 100, length);
		Iterator tail = data.getTarget().iterator();
		assertRun((BlockExtent) tail.next(), 0x10, CLUSTER - 100, 100, CLUSTER);
		assertRun((BlockExtent) tail.next(), 0x20, 0, CLUSTER, CLUSTER);
	}

	@Test
	public void indexHeaderIsReadAtTheGivenOffset() throws Exception {
		ByteBuffer block = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		block.put(8, "INDX".getBytes(StandardCharsets.US_ASCII));
		block.putInt(8 + 24, 0x28); // entries start
		block.putInt(8 + 28, 0x100); // entries end
		InodeHeader header = new InodeHeader();
		header.setFileSystem(codec);

		header.readBlock(block.array(), 8);

		assertEquals(0x28, header.getTree().getTotalLength());
		assertEquals(0x100, header.getTree().getDataLength());
	}

	@Test(timeout = 10000)
	public void aStreamEndingInsideARecordIsAnError() throws Exception {
		try {
			new CatalogRecord().readFrom(new ByteArrayInputStream(new byte[10]));
			fail();
		} catch (EOFException e) {
		}
		try {
			new StandardInformation().read(new ByteArrayInputStream(new byte[20]));
			fail();
		} catch (EOFException e) {
		}
	}

	private static void assertRun(BlockExtent run, long cluster, long offset, long length, int blockSize) {
		assertEquals(cluster, run.getPhysicalOffset());
		assertEquals(offset, run.getLogicalOffset());
		assertEquals(length, run.getLength());
		assertEquals(blockSize, run.getBlockSize());
	}

	/**
	 * A 1024-byte FILE record with its update sequence applied to both
	 * sectors.
	 */
	private static byte[] fileRecord() {
		ByteBuffer r = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		r.put(0, "FILE".getBytes(StandardCharsets.US_ASCII));
		r.putShort(4, (short) 0x30); // update sequence offset
		r.putShort(6, (short) 3); // update sequence count
		r.putShort(20, (short) 0x38); // first attribute
		r.putShort(22, (short) 1); // in use, not a directory
		// resident $STANDARD_INFORMATION
		int a = 0x38;
		r.putInt(a, 0x10);
		r.putInt(a + 4, 0x48);
		r.putInt(a + 16, 48);
		r.putShort(a + 20, (short) 0x18);
		long modified = FILETIME_1970 + MODIFIED * 10000000L;
		r.putLong(a + 0x18, modified);
		r.putLong(a + 0x18 + 8, modified);
		r.putLong(a + 0x18 + 16, modified);
		r.putLong(a + 0x18 + 24, modified);
		r.putInt(a + 0x18 + 32, 1); // read-only
		// non-resident $DATA: 2 clusters at 0x100, 1 sparse, 1 at 0xFE
		a = 0x80;
		r.putInt(a, 0x80);
		r.putInt(a + 4, 0x58);
		r.put(a + 8, (byte) 1);
		r.putLong(a + 24, 3); // last VCN
		r.putShort(a + 32, (short) 0x48); // runlist
		r.putLong(a + 40, 4 * CLUSTER);
		r.putLong(a + 48, DATA_SIZE);
		r.putLong(a + 56, DATA_SIZE);
		r.position(a + 0x48);
		r.put(hex("21020001 0101 1101fe 00"));
		r.putInt(0xD8, 0xFFFFFFFF);
		// update sequence: number 1, the sector ends saved in the array
		r.putShort(0x30, (short) 1);
		r.putShort(0x32, r.getShort(510));
		r.putShort(0x34, r.getShort(1022));
		r.putShort(510, (short) 1);
		r.putShort(1022, (short) 1);
		return r.array();
	}

	private static String ascii(String text) {
		StringBuilder b = new StringBuilder();
		for (byte c : text.getBytes(StandardCharsets.US_ASCII)) {
			b.append(String.format("%02x", c));
		}
		return b.toString();
	}

	private static byte[] hex(String text) {
		String digits = text.replace(" ", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
