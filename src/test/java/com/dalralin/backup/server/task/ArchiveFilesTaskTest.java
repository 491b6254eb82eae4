package com.dalralin.backup.server.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalralin.backup.server.archive.FileArchiveType;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.task.worker.FileArchiveWorker;
import com.dalralin.backup.server.task.worker.ItemVisitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive task's archive stream, set up from its option map as the task
 * does: a compressed zip archive of a recovery point's file.
 */
public class ArchiveFilesTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A regular file of a recovery point. */
	static class FileInode implements Inode {
		private final long size;

		FileInode(long size) {
			this.size = size;
		}

		public int getMode() {
			return 0x8000 | 0644;
		}

		public void setMode(int mode) {
		}

		public long getUid() {
			return 0;
		}

		public void setUid(long uid) {
		}

		public long getGid() {
			return 0;
		}

		public void setGid(long gid) {
		}

		public long getAtime() {
			return 1300000000L;
		}

		public void setAtime(long atime) {
		}

		public long getMtime() {
			return 1300000000L;
		}

		public void setMtime(long mtime) {
		}

		public long getCtime() {
			return 1300000000L;
		}

		public void setCtime(long ctime) {
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
		}

		public long getBlocks() {
			return 1;
		}

		public void setBlocks(long blocks) {
		}

		public void setTaskWorker(ItemVisitor visitor) {
		}
	}

	/** One block of data. */
	static class MemoryDevice implements BlockDevice {
		private final byte[] block;

		MemoryDevice(byte[] data) {
			block = new byte[4096];
			System.arraycopy(data, 0, block, 0, data.length);
		}

		public byte[] readBlock(long index) {
			return block;
		}

		public int getBlockSize() {
			return block.length;
		}

		public void setBlockSize(int size) {
		}

		public void close() {
		}
	}

	@Test
	public void writesACompressedZipArchive() throws Exception {
		byte[] data = "the quick brown fox jumps over the lazy dog, again and again and again".getBytes("US-ASCII");
		File file = tmp.newFile("files.zip");

		ArchiveFilesTask task = new ArchiveFilesTask();
		task.setArchiveType(FileArchiveType.ZIP);
		task.setArchiveOptions(Collections.singletonMap("zipCompressionLevel", Integer.valueOf(9)));
		task.destOS = new FileOutputStream(file);
		task.openArchiveOutputStream();
		BlockExtent extent = new BlockExtent();
		extent.setBlockSize(4096);
		extent.setLength(data.length);
		task.archOS.write("home/fox.txt", new FileInode(data.length), null,
				new BlockInputStream(new MemoryDevice(data), Collections.singletonList(extent)));
		task.archOS.close();
		task.destOS.close();

		ZipFile zip = new ZipFile(file);
		try {
			ZipEntry entry = zip.getEntry("home/fox.txt");
			assertNotNull(entry);
			assertEquals(ZipEntry.DEFLATED, entry.getMethod());
			assertEquals(data.length, entry.getSize());
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			assertArrayEquals(data, out.toByteArray());
		} finally {
			zip.close();
		}
	}

	@Test
	public void recoveryPointDateIsKnownBeforeTheArchiveIsWritten() throws Exception {
		final Partition partition = new Partition("/dev/sda1", new Host(null, "host", 0, null), null, 0, "");
		final Date created = new Date(1300000000000L);
		Incremental incremental = new Incremental(7L) {
			{
				device = partition;
				timeIncrementalCreated = created;
			}
		};
		// the partitions of the host, as the database would give them
		FileArchiveWorker worker = new FileArchiveWorker(null, null, incremental, null) {
			protected void loadPartitions() {
				mountSegmentsByPartition.put(partition, new String[] { "" });
			}
		};
		worker.setLastSetMode(Boolean.FALSE);
		worker.setPathLists(Collections.singletonList("/home"), Collections.EMPTY_LIST, Collections.EMPTY_LIST);
		assertEquals(created, worker.getLatestIncrementalTime());
	}
}
