package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;

public class FileSizeTest extends TestTask {
	private int id;
	private int levelID;
	private int size;
	private File file;
	private String name;

	public FileSizeTest(int dbID, int levelDBID, int retries, File tempDir, String test) {
		this.id = dbID;
		this.size= retries;
		this.file = tempDir;
		this.name = test;
	}

	@Override
	public void execute() throws ServerException {
	}

}
