package com.dalralin.backup.server.filelayer.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.IndexFile;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.FreeListWriter;
import com.dalralin.backup.server.filelayer.freelist.PagedFile;
import com.dalralin.backup.server.filelayer.record.BlockWriter;
import com.dalralin.backup.server.fs.stream.DataFileSystem;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.crypto.CryptoKey;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A block written through the encoder (checksum, deflate, encrypt) and read
 * back through the decoder; blocks written into a disk safe and read back
 * through its file system.
 */
public class BlockCodecTest
{
	private static final int BLOCK_SIZE = 4096;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A disk safe with one data file and a journal, as open() leaves it (open reads the data files from the database). */
	private static class Safe
		extends PartitionFileLayer
	{
		List files = new Vector();
		IndexFile journal;
		BlockCache dataPages;
		BlockCache journalPages;

		Safe(Host host)
		{
			super(host, new Set(host, 0, 6, 1, 0), new Partition("/dev/sda1", host, null, 0, null));
		}

		protected List getBlocks() { return this.files; }
		public IndexFile getJournal() { return this.journal; }
		public BlockCache getPrimaryCache() { return this.dataPages; }
		public BlockCache getSecondaryCache() { return this.journalPages; }
	}

	private static byte[] sample()
	{
		byte[] plain = new byte[BLOCK_SIZE];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) ("disk safe block ".charAt(i % 16) + i / 512);
		return plain;
	}

	private static DataBlock encode(OutputBlockEncoder encoder, byte[] plain)
		throws Exception
	{
		DataBlock in = new DataBlock();
		in.setData(plain);
		in.length = plain.length;
		in.number = 42;
		encoder.writeBlock(in);
		DataBlock stored = new DataBlock();
		encoder.attach(stored);
		return stored;
	}

	private static DataBlock decode(InputBlockDecoder decoder, DataBlock stored)
		throws Exception
	{
		decoder.writeBlock(stored);
		DataBlock out = new DataBlock();
		decoder.attach(out);
		return out;
	}

	@Test
	public void compressedEncryptedBlockReadsBack()
		throws Exception
	{
		CryptoKey key = new CryptoKey(CryptoKey.TYPE_AES, 0);
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 2, 1, 6, 1, key);
		DataBlock stored = encode(encoder, plain);

		assertTrue(stored.compressed);
		assertTrue(stored.length < plain.length);
		byte[] storedBytes = Arrays.copyOfRange(stored.bytes, stored.offset, stored.offset + stored.length);
		assertTrue(storedBytes.length % 16 == 0);

		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 2, 1, 1, key);
		DataBlock out = decode(decoder, stored);
		assertEquals(42, out.number);
		assertArrayEquals(plain, Arrays.copyOfRange(out.bytes, out.offset, out.offset + out.length));
		decoder.verifyChecksum(out);
	}

	@Test
	public void plainBlockKeepsItsBytesAndChecksumCatchesChange()
		throws Exception
	{
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 1, 0, 6, 0, null);
		DataBlock stored = encode(encoder, plain);
		assertEquals(false, stored.compressed);

		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 1, 0, 0, null);
		DataBlock out = decode(decoder, stored);
		decoder.verifyChecksum(out);

		out.bytes[out.offset + 100] ^= 1;
		try
		{
			decoder.verifyChecksum(out);
			fail("a changed block passed the checksum");
		}
		catch (BlockFailedChecksumException expected)
		{
		}
	}

	@Test
	public void blockEncryptedWithAnotherKeyDoesNotDecode()
		throws Exception
	{
		byte[] plain = sample();
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 1, 0, 6, 1, new CryptoKey(CryptoKey.TYPE_AES, 0));
		DataBlock stored = encode(encoder, plain);
		InputBlockDecoder decoder = new InputBlockDecoder(BLOCK_SIZE, 1, 0, 1, new CryptoKey(CryptoKey.TYPE_AES, 0));
		try
		{
			DataBlock out = decode(decoder, stored);
			assertTrue(!Arrays.equals(plain, Arrays.copyOfRange(out.bytes, out.offset, out.offset + out.length)));
		}
		catch (com.dalralin.backup.server.filelayer.FileLayerException expected)
		{
		}
	}

	@Test
	public void blocksWrittenToTheDiskSafeReadBackThroughTheFileSystem()
		throws Exception
	{
		Safe safe = new Safe(new Host(new UUID(1L, 2L)) {});
		PagedFile data = new PagedFile(safe);
		data.create(1L, new OMDataFile(0, null, null, null), new File(this.folder.getRoot(), "data"), 0, 1, null, BLOCK_SIZE, false, null);
		safe.files.add(data);
		safe.journal = new IndexFile(safe);
		safe.journal.create(new File(this.folder.getRoot(), "journal"), null);
		safe.dataPages = new BlockCache(safe.getIdentity(), 8, data.getPageStride(), 4);
		safe.journalPages = new BlockCache(safe.getIdentity(), 8, safe.journal.getEntrySize(), 4);

		// as IncrementalPartitionWorker writes them
		BlockWriter journal = new BlockWriter(safe);
		FreeListWriter writer = new FreeListWriter(safe, null);
		OutputBlockEncoder encoder = new OutputBlockEncoder(BLOCK_SIZE, 2, 1, 6, 0, null);
		final BlockPointer[] index = new BlockPointer[6];
		byte[][] plain = new byte[index.length][];
		for (int i = 0; i < index.length; i++)
		{
			plain[i] = sample();
			plain[i][0] = (byte) i;
			encoder.reset();
			DataBlock stored = encode(encoder, plain[i]);
			BlockEntry entry = new BlockEntry();
			stored.copyTo(entry);
			journal.writeEntry(index[i] = new BlockPointer(), entry);
			RecordAddress ra = new RecordAddress();
			writer.write(ra, index[i], stored.getEncryptedSize(), stored.getFlags(), stored.getData());
			journal.writeAddress(index[i], ra);
		}

		// the recovery point's index file is opened in a blank mode: its lookup is taken from the array
		IndexedRecordFile points = new IndexedRecordFile(safe.getIdentity(), 1L) {
			public boolean lookup(long n, BlockPointer out)
			{
				index[(int) n].copyTo(out);
				return true;
			}
		};
		DataFileSystem fs = new DataFileSystem(points, journal.getReader(), writer.getReader());
		fs.setVerifyChecksums(true); // as a verify reads them
		for (int i = 0; i < index.length; i++)
			assertArrayEquals(plain[i], fs.readBlock(i));
	}
}
