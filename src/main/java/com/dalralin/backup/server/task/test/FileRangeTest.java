/*
 * Reads a byte range of the file name under file in blocks of id bytes and logs the count read;
 * I/O errors become ServerException and the file is closed in every case.
 */
package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/*
 * Opens a file and reads the bytes from start up to end (the end of the file
 * when end is -1) in blocks; with start -1 the file is only opened.
 */
public class FileRangeTest  extends TestTask {
	private static Logger log = Logger.getLogger(FileRangeTest.class.getName());

	private int id;
	private long start;
	private long end;
	private File file;
	private String name;

	public FileRangeTest(int dbID, File tempDir, String test) {
		this(dbID, tempDir, test, -1, -1);
	}

	public FileRangeTest(int dbID, File tempDir, String test, long start, long end) {
		this.id = dbID;
		this.file = tempDir;
		this.name = test;
		this.start = start;
		this.end = end;
	}
	
	
	
	
	@Override
	public void execute() throws ServerException {
		File source = new File(file, name);
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(source, "r");
			if (start < 0) {
				log.info("Opened " + source);
				return;
			}
			// The end is clamped to the file length, e.g. start 100, end -1 and length 1000 read
			// 900 bytes.
			long to = (end < 0 || end > in.length()) ? in.length() : end;
			byte[] block = new byte[id];
			long read = 0;
			int n;
			in.seek(start);
			// Stops at to or at end of file; a start at or past to reads nothing, and an id of 0
			// asks for 0 bytes, which ends the loop at once.
			while (start + read < to && (n = in.read(block, 0, (int) Math.min(id, to - start - read))) > 0) {
				read += n;
			}
			log.info("Read " + read + " bytes of " + source + " from " + start);
		} catch (IOException e) {
			throw new ServerException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.warn(e.getMessage());
				}
			}
		}
	}

}
