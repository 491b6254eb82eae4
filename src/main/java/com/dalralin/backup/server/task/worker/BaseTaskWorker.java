/*
 * Base for task workers. Each worker holds the TaskSignal and TaskRun it was built with, and
 * subclasses implement doWork. reportProgress stores a percentage on the run. OMException and
 * OMNotFoundException from that update are logged with errorLabel and not rethrown, so a failed
 * progress write does not stop the work.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;

import org.apache.log4j.Logger;

public abstract class BaseTaskWorker {
	public BaseTaskWorker(TaskSignal signal, TaskRun run) {
		super();
		taskSignal = signal;
		taskRun = run;
	}

	public abstract void doWork() throws ServerException, InterruptedException;

	protected void reportProgress(int percent) {
		try {
			taskRun.updateProgress(percent);
		} catch (OMException e) {
			logger.error(errorLabel, e);
		} catch (OMNotFoundException e) {
			logger.error(errorLabel, e);
		}
	}

	private static Logger logger;

	protected TaskSignal taskSignal;

	protected TaskRun taskRun;

	public static int loopGuard;
	static {

		logger = Logger.getLogger(BaseTaskWorker.class.getName());
	}

	/**
	 * Text logged with the exception when a progress update fails.
	 */
	private static final String errorLabel;
	static {
		// XOR-decodes the stored string with a five-value key
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:

				key = 49;

				break;

			case 1:

				key = 54;

				break;

			case 2:

				key = 84;

				break;

			case 3:

				key = 127;

				break;

			default:

				key = 123;

				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		errorLabel = new String(chars).intern();

	}
}
