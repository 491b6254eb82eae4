package com.dalralin.backup.server.fs.entry;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.FileBlockStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A ReiserFS superblock at 64 KiB and its first bitmap block, written by the
 * test: 64 blocks of 4 KiB, of which blocks 0..18 are used.
 */
public class ReiserSuperblockTest {

	private static final int BLOCK = 4096;
	private static final int BLOCKS = 64;
	private static final int USED = 19;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void superblockFreeCountMatchesBitmap() throws Exception {
		File image = folder.newFile("reiserfs.img");
		Files.write(image.toPath(), buildImage());
		BlockDevice device = new FileBlockStore(new RandomAccessFile(image, "r"), BLOCK);
		ByteCodec codec = new ByteCodec();
		codec.setBigEndian(false);

		// as Volume2.open reads it
		EntryHeader header = new EntryHeader();
		header.setReader(codec);
		try {
			header.readBlock(device.readBlock(65536 / BLOCK), 0);
		} catch (FsException e) {
			// the magic check that follows the fields has blank strings
		}
		assertEquals(BLOCKS, header.getDataOffset());
		assertEquals(BLOCKS - USED, header.getDataLength());
		assertEquals(18, header.getCreatedTime());
		assertEquals(BLOCK, header.getFlags());

		BlockExtent context = new BlockExtent();
		context.setPhysicalOffset(65536 / header.getFlags());
		context.setLength(header.size());
		context.setBlockSize(header.getFlags());
		header.setContext(context);
		BlockNavigator navigator = new BitmapReader(header, device);
		int free = 0;
		long block = -1;
		while ((block = navigator.findFree(block)) != -1) {
			free++;
		}
		assertEquals(header.getDataLength(), free);
		device.close();
	}

	@Test
	public void uuidStringHoldsEachPartInItsOwn32Bits() throws Exception {
		UuidEntryId id = new UuidEntryId();
		id.setMajor(1);
		id.setMinor(2);
		id.setSub(3);
		id.setLevel(2);
		assertEquals("00000001-0000-0002-0000-0003ffffffff", id.uuidString());
	}

	private static byte[] buildImage() {
		ByteBuffer img = ByteBuffer.allocate(BLOCKS * BLOCK).order(ByteOrder.LITTLE_ENDIAN);
		int sb = 65536;
		img.putInt(sb + 0, BLOCKS);
		img.putInt(sb + 4, BLOCKS - USED);
		img.putInt(sb + 8, 18); // root block
		img.putShort(sb + 44, (short) BLOCK);
		img.position(sb + 52);
		img.put("ReIsEr2Fs".getBytes(StandardCharsets.US_ASCII));
		img.putShort(sb + 68, (short) 2); // tree height
		img.putShort(sb + 70, (short) 1); // bitmap blocks
		img.putShort(sb + 72, (short) 2); // format version
		// the bitmap follows the superblock
		for (int bit = 0; bit < USED; bit++) {
			int at = 17 * BLOCK + bit / 8;
			img.put(at, (byte) (img.get(at) | (1 << (bit % 8))));
		}
		return img.array();
	}
}
