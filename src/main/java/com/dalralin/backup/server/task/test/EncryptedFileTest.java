package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;

import org.apache.log4j.Logger;

public class EncryptedFileTest extends TestTask {

	private static Logger log = Logger.getLogger(EncryptedFileTest.class.getName());

	private int id;
	private int testInLevelID;
	private File tempDirectory;
	private File file;
	private String testName;
	private int buffer;
	private int retries;
	private int timeout;
	private CryptoKey key;

	
	public EncryptedFileTest(int id, int testInLevelID, File tempDirectory, File file, String testName, int buffer, int retries,int timeout, CryptoKey secretKey) {
		this.id = id;
		this.testInLevelID = testInLevelID;
		this.tempDirectory = tempDirectory;
		this.file = file;
		this.testName = testName;
		this.buffer = buffer;
		this.retries = retries;
		this.timeout = timeout;
		this.key = secretKey;
	}

	
	@Override
	public void execute() throws ServerException {
	
	}

}
