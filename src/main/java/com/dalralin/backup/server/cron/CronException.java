/*
 * Server exception type for cron code, plus the static switch guardSkip, which Cron and CronEntry
 * read once per call to decide whether their loops stop early.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.util.ServerException;

/**
 * Cron Exception class
 */
public class CronException extends ServerException {

	public static boolean guardSkip = false;

	public static boolean flowFlag = false;

	private static final long serialVersionUID = 1L;

	public CronException() {
	}

	public CronException(String msg) {
		super(msg);
	}

	public CronException(Throwable cause) {
		super(cause);
	}

	public CronException(String message, Throwable cause) {
		super(message, cause);
	}

}
