package com.dalralin.backup.server.task.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FLDriver's hash test: the first run records the block sums of a file, the
 * next run checks the file against them.
 */
public class HashTestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordsBlockSumsAndFindsAChangedBlock() throws Exception {
		File data = tmp.newFile("data.bin");
		byte[] bytes = new byte[3 * 512 + 100];
		new Random(7).nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(data);
		out.write(bytes);
		out.close();
		File sums = new File(tmp.getRoot(), "data.sums");

		new HashTest(512, sums, data.getParentFile(), data.getName(), null).execute();
		assertTrue(sums.exists());
		assertEquals(4 * 16, sums.length());
		new HashTest(512, sums, data.getParentFile(), data.getName(), null).execute();

		RandomAccessFile raf = new RandomAccessFile(data, "rw");
		raf.seek(2 * 512 + 3);
		raf.write(bytes[2 * 512 + 3] ^ 1);
		raf.close();
		try {
			new HashTest(512, sums, data.getParentFile(), data.getName(), null).execute();
			fail("the changed block was not found");
		} catch (ServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Block 2 "));
		}
	}
}
