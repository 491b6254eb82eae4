package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;

import org.apache.log4j.Logger;

/*
 * Walks a directory tree and counts its directories, files and bytes.
 */
public class DirectoryTest extends TestTask {
	private static Logger log = Logger.getLogger(DirectoryTest.class.getName());

	private File directory;
	private long directories;
	private long files;
	private long bytes;

	public DirectoryTest(File parent, String name) {
		this.directory = new File(parent, name);
	}

	@Override
	public void execute() throws ServerException {
		if (!directory.isDirectory()) {
			throw new ServerException(directory + " is not a directory");
		}
		directories = 0;
		files = 0;
		bytes = 0;
		walk(directory);
		log.info(directory + ": " + directories + " directories, " + files + " files, " + bytes + " bytes");
	}

	private void walk(File dir) throws ServerException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new ServerException("Cannot list " + dir);
		}
		directories++;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				walk(children[i]);
			} else {
				files++;
				bytes += children[i].length();
			}
		}
	}
}
