package com.dalralin.backup.server.task.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FLDriver's range/open, indexed (FileSizeTest) and encrypted copy tests.
 */
public class FileTestsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File file = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	@Test
	public void rangeTestReadsTheRangeAndOpenTestOnlyOpens() throws Exception {
		final List<String> messages = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(FileRangeTest.class.getName());
		logger.addAppender(appender);
		try {
			File file = data("range.bin", 1000);
			File dir = file.getParentFile();
			new FileRangeTest(256, dir, file.getName(), 100, 700).execute();
			new FileRangeTest(256, dir, file.getName(), 900, -1).execute();
			new FileRangeTest(256, dir, file.getName()).execute();
			assertEquals(3, messages.size());
			assertTrue(messages.get(0), messages.get(0).startsWith("Read 600 bytes"));
			assertTrue(messages.get(1), messages.get(1).startsWith("Read 100 bytes"));
			assertTrue(messages.get(2), messages.get(2).startsWith("Opened "));
			try {
				new FileRangeTest(256, dir, "missing").execute();
				fail("a missing file was opened");
			} catch (ServerException e) {
				// expected
			}
		} finally {
			logger.removeAppender(appender);
		}
	}

	@Test
	public void sizeTestMakesSeededDirectoriesOfEntries() throws Exception {
		new FileSizeTest(5, 3, 4, tmp.getRoot(), "a").execute();
		new FileSizeTest(5, 3, 4, tmp.getRoot(), "b").execute();
		File[] dirs = new File(tmp.getRoot(), "a").listFiles();
		assertEquals(3, dirs.length);
		for (int i = 0; i < dirs.length; i++) {
			File[] entries = dirs[i].listFiles();
			assertEquals(4, entries.length);
			for (int j = 0; j < entries.length; j++) {
				File twin = new File(tmp.getRoot(), "b/" + dirs[i].getName() + "/" + entries[j].getName());
				assertEquals(entries[j].length(), twin.length());
			}
		}
	}

	@Test
	public void encryptedCopyDecryptsChunkByChunk() throws Exception {
		File src = data("src.bin", 10000);
		byte[] plain = Files.readAllBytes(src.toPath());
		new EncryptedFileTest(4096, 256, src, tmp.getRoot(), "plain.bin", 0, 3, 0, null).execute();
		assertArrayEquals(plain, Files.readAllBytes(new File(tmp.getRoot(), "plain.bin").toPath()));

		CryptoKey key = new CryptoKey(1, 64);
		new EncryptedFileTest(4096, 256, src, tmp.getRoot(), "enc.bin", 0, 2, 1, key).execute();
		byte[] enc = Files.readAllBytes(new File(tmp.getRoot(), "enc.bin").toPath());
		Cipher cipher = CipherUtil.createCipher(key, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < enc.length; off += 4112) {
			out.write(cipher.doFinal(enc, off, Math.min(4112, enc.length - off)));
		}
		assertEquals(2 * 4112 + 1824, enc.length);
		assertArrayEquals(plain, out.toByteArray());
	}
}
