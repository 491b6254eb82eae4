/*
 * Both passes seed a fresh generator with the same id and draw a name then a length per entry in
 * the same order, so the checking pass regenerates exactly the names and lengths the creating pass
 * used. Files are made by setting a length without writing data.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

import org.apache.log4j.Logger;

/*
 * Fills a directory with levelID subdirectories of size entries each, the
 * entries' names and lengths drawn from a generator seeded with id, then
 * looks every entry up again and checks its length.
 */
public class FileSizeTest extends TestTask {
	private static Logger log = Logger.getLogger(FileSizeTest.class.getName());

	private int id;
	private int levelID;
	private int size;
	private File file;
	private String name;

	public FileSizeTest(int dbID, int levelDBID, int retries, File tempDir, String test) {
		this.id = dbID;
		this.levelID = levelDBID;
		this.size= retries;
		this.file = tempDir;
		this.name = test;
	}

	@Override
	public void execute() throws ServerException {
		File root = new File(file, name);
		entries(root, true);
		entries(root, false);
		log.info("Created and checked " + levelID + " directories of " + size + " entries in " + root);
	}

	private void entries(File root, boolean create) throws ServerException {
		// Seeding with id makes every run with the same id produce the same tree.
		Random random = new Random(id);
		for (int d = 0; d < levelID; d++) {
			File dir = new File(root, "dir" + d);
			// mkdirs also creates root if needed; an existing directory is reused.
			if (create && !dir.isDirectory() && !dir.mkdirs()) {
				throw new ServerException("Cannot create " + dir);
			}
			for (int e = 0; e < size; e++) {
				File entry = new File(dir, Long.toHexString(random.nextLong()));
				// Lengths range from 0 to 65535 bytes.
				int length = random.nextInt(1 << 16);
				// The first mismatch fails the whole test; later entries are not checked.
				if (!create && entry.length() != length) {
					throw new ServerException(entry + " has " + entry.length() + " bytes, not " + length);
				} else if (create) {
					try {
						RandomAccessFile out = new RandomAccessFile(entry, "rw");
						out.setLength(length);
						out.close();
					} catch (IOException ex) {
						throw new ServerException(ex);
					}
				}
			}
		}
	}

}
