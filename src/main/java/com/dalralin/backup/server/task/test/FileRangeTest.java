package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

import java.io.File;

public class FileRangeTest  extends TestTask {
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
		
	}

}
