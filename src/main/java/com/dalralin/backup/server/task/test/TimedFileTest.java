package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/*
 * Reads a file from start to end. A stop time (milliseconds since the epoch,
 * -1 for none) ends the read early; with time estimates on, the time left is
 * logged every estimate interval.
 */
public class TimedFileTest extends TestTask {
	private static Logger log = Logger.getLogger(TimedFileTest.class.getName());

	private File file;
	private long stopTime;
	private long timeEstInterval;
	private boolean timeEst;
	private long bytesRead;

	public TimedFileTest(File directory, String name, long stopTime, long timeEstInterval, boolean timeEst) {
		this.file = new File(directory, name);
		this.stopTime = stopTime;
		this.timeEstInterval = timeEstInterval;
		this.timeEst = timeEst;
	}

	@Override
	public void execute() throws ServerException {
		long length = file.length();
		long start = System.currentTimeMillis();
		long nextEstimate = start + timeEstInterval;
		bytesRead = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytesRead += n;
				long now = System.currentTimeMillis();
				if (stopTime > 0 && now >= stopTime) {
					log.info("Stopped after " + bytesRead + " of " + length + " bytes of " + file);
					break;
				}
				if (timeEst && timeEstInterval > 0 && now >= nextEstimate) {
					long left = (now - start) * (length - bytesRead) / bytesRead;
					log.info(bytesRead + " of " + length + " bytes read, about " + left + " ms left");
					nextEstimate = now + timeEstInterval;
				}
			}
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
		log.info("Read " + bytesRead + " bytes of " + file + " in " + (System.currentTimeMillis() - start) + " ms");
	}
}
