package com.dalralin.backup.server.task.test;

import com.dalralin.util.ServerException;

/*
 * This base class is used to represent an individual test.
 */
public abstract class TestTask {
	
	/*
	 * The main test execution method.
	 */
	public abstract void execute() throws ServerException;
	public static boolean sharedFlag = false;
}
