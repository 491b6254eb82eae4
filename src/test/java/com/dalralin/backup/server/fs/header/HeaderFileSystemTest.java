package com.dalralin.backup.server.fs.header;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.FileBlockStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a small ext2 volume, written by the test: 64 blocks of 1 KiB, one
 * group, a root directory and one file of 13 blocks (12 direct blocks and one
 * reached through the indirect block).
 */
public class HeaderFileSystemTest {

	private static final int BLOCK = 1024;
	private static final int BLOCKS = 64;
	private static final int USED_BLOCKS = 21; // blocks 1..21
	private static final int FILE_INODE = 12;
	private static final int FILE_SIZE = 12 * BLOCK + 500;
	private static final long MTIME = 1300000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private byte[] content;
	private FileSystem fs;

	@Before
	public void setUp() throws Exception {
		content = new byte[FILE_SIZE];
		for (int i = 0; i < FILE_SIZE; i++) {
			content[i] = (byte) (i * 31 + i / BLOCK);
		}
		fs = open(buildImage(content, 0));
	}

	private FileSystem open(byte[] data) throws Exception {
		File image = folder.newFile();
		Files.write(image.toPath(), data);
		FileSystem opened = new HeaderFileSystem();
		opened.open(new FileBlockStore(new RandomAccessFile(image, "r"), BLOCK));
		return opened;
	}

	@After
	public void tearDown() throws Exception {
		fs.flush();
	}

	@Test
	public void readsRootDirectoryAndFileThroughSession() throws Exception {
		FileSystemSession session = new FileSystemSession(null, null, null, null) {
			{
				fileSystem = fs;
			}
		};

		Map entries = session.getDirectoryById(session.getRootId()).getEntries();
		assertEquals(3, entries.size());
		assertEquals(new RecordId(2), entries.get(".."));
		FsInodeId fileId = (FsInodeId) entries.get("hello.txt");
		assertEquals(FILE_INODE, fileId.getId());
		assertEquals(fileId, fs.getIdForComponents(Collections.singletonList("hello.txt")));

		Inode inode = session.getInodeById(fileId);
		assertEquals(Inode.TYPE_REGULAR, Extent.getFileType(inode));
		assertEquals("-rw-r--r--", Extent.formatMode(inode.getMode()));
		assertEquals(FILE_SIZE, inode.getSize());
		assertEquals(MTIME, inode.getMtime());
		assertEquals(MTIME + 1, inode.getAtime());
		assertEquals(MTIME + 2, inode.getCtime());
		FileSystemSession.InodeRef ref = session.new InodeRef(inode, session.getDataEntry(inode));
		assertEquals(FILE_SIZE, ref.getSize());

		BlockInputStream in = ref.getDataRef();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[700];
		int n;
		while ((n = in.read(buffer, 0, buffer.length)) != -1) {
			read.write(buffer, 0, n);
		}
		assertArrayEquals(content, read.toByteArray());
	}

	@Test
	public void navigatorFindsTheUsedBlocks() throws Exception {
		BlockNavigator navigator = fs.openReader();
		int allocated = 0;
		long block = -1;
		while ((block = navigator.findAllocated(block)) != -1) {
			allocated++;
		}
		// the boot block and blocks 1..21
		assertEquals(1 + USED_BLOCKS, allocated);
		assertTrue(navigator.isAllocated(21));
		assertFalse(navigator.isAllocated(22));
		assertEquals(BLOCKS, navigator.last());
	}

	@Test
	public void navigatorKeepsMetadataOfUninitialisedGroup() throws Exception {
		FileSystem uninit = open(buildImage(content, GroupBitmap.BLOCK_UNINIT));
		BlockNavigator navigator = uninit.openReader();
		int allocated = 0;
		long block = -1;
		while ((block = navigator.findAllocated(block)) != -1) {
			allocated++;
		}
		// the boot block, superblock, descriptors, two bitmaps and the inode table
		assertEquals(7, allocated);
		uninit.flush();
	}

	@Test
	public void extentEntriesJoinTheHighAndLowBlockHalves() throws Exception {
		ByteBuffer entry = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// index entry: logical block, then the low and high halves of the tree block
		entry.putInt(0, 7).putInt(4, 0x89ABCDEF).putShort(8, (short) 0x12);
		BlockPointer pointer = new BlockPointer();
		pointer.readBlock(entry.array(), 0);
		assertEquals(0x1289ABCDEFL, pointer.getBlockAddress());

		// leaf entry: logical block, length, then the high and low halves of the start
		entry.putShort(4, (short) 3).putShort(6, (short) 0x12).putInt(8, 0x89ABCDEF);
		ExtentRecord extent = new ExtentRecord();
		extent.readBlock(entry.array(), 0);
		assertEquals(0x1289ABCDEFL, extent.getBlockId());
	}

	@Test
	public void aHoleBetweenExtentsCountsTowardsTheFileSize() throws Exception {
		ExtentList list = new ExtentList(new VolumeHeader(), 3 * BLOCK - 100, null);
		list.addExtent(0, 8, 1);
		// logical block 1 is a hole
		list.addExtent(2, 10, 1);
		long total = 0;
		for (Object extent : list.extents) {
			total += ((BlockExtent) extent).getLength();
		}
		assertEquals(3 * BLOCK - 100, total);
	}

	private static byte[] buildImage(byte[] content, int groupFlags) {
		ByteBuffer img = ByteBuffer.allocate(BLOCKS * BLOCK).order(ByteOrder.LITTLE_ENDIAN);
		// superblock (revision 0: 128-byte inodes)
		int sb = BLOCK;
		img.putInt(sb + 0, 16); // inodes
		img.putInt(sb + 4, BLOCKS); // blocks
		img.putInt(sb + 12, BLOCKS - 1 - USED_BLOCKS); // free blocks
		img.putInt(sb + 16, 16 - FILE_INODE); // free inodes
		img.putInt(sb + 20, 1); // first data block
		img.putInt(sb + 32, 8192); // blocks per group
		img.putInt(sb + 36, 8192);
		img.putInt(sb + 40, 16); // inodes per group
		img.putShort(sb + 56, (short) 0xEF53);
		// group descriptor: bitmaps in blocks 3 and 4, inode table in 5..6
		img.putInt(2 * BLOCK + 0, 3);
		img.putInt(2 * BLOCK + 4, 4);
		img.putInt(2 * BLOCK + 8, 5);
		img.putShort(2 * BLOCK + 18, (short) groupFlags);
		for (int bit = 0; bit < USED_BLOCKS; bit++) {
			setBit(img, 3 * BLOCK, bit);
		}
		for (int bit = 0; bit < FILE_INODE; bit++) {
			setBit(img, 4 * BLOCK, bit);
		}
		// root directory, inode 2, in block 7
		int root = 5 * BLOCK + 128;
		img.putShort(root + 0, (short) 040755);
		img.putInt(root + 4, BLOCK);
		img.putShort(root + 26, (short) 3);
		img.putInt(root + 28, 2);
		img.putInt(root + 40, 7);
		int dir = 7 * BLOCK;
		dir = putEntry(img, dir, 2, 12, ".");
		dir = putEntry(img, dir, 2, 12, "..");
		putEntry(img, dir, FILE_INODE, BLOCK - 24, "hello.txt");
		// the file, inode 12: blocks 8..19 direct, block 20 indirect to 21
		int file = 5 * BLOCK + (FILE_INODE - 1) * 128;
		img.putShort(file + 0, (short) 0100644);
		img.putInt(file + 4, content.length);
		img.putInt(file + 8, (int) MTIME + 1); // atime
		img.putInt(file + 12, (int) MTIME + 2); // ctime
		img.putInt(file + 16, (int) MTIME); // mtime
		img.putShort(file + 26, (short) 1);
		img.putInt(file + 28, 28);
		for (int i = 0; i < 12; i++) {
			img.putInt(file + 40 + i * 4, 8 + i);
		}
		img.putInt(file + 88, 20);
		img.putInt(20 * BLOCK, 21);
		for (int i = 0; i < content.length; i++) {
			int block = i / BLOCK < 12 ? 8 + i / BLOCK : 21;
			img.put(block * BLOCK + i % BLOCK, content[i]);
		}
		return img.array();
	}

	private static void setBit(ByteBuffer img, int offset, int bit) {
		img.put(offset + bit / 8, (byte) (img.get(offset + bit / 8) | (1 << (bit % 8))));
	}

	private static int putEntry(ByteBuffer img, int at, int inode, int length, String name) {
		img.putInt(at, inode);
		img.putShort(at + 4, (short) length);
		img.put(at + 6, (byte) name.length());
		for (int i = 0; i < name.length(); i++) {
			img.put(at + 8 + i, (byte) name.charAt(i));
		}
		return at + length;
	}
}
