package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A task that removes stored data: the files of a disk safe and its database
 * records. When the storage node of the data cannot be reached, the scheduler
 * sets {@link #setOnlyDeleteFromDB(boolean)} and only the records go.
 */
public abstract class DeleteTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(DeleteTask.class.getName());

	protected boolean onlyDeleteFromDB = false;

	public boolean supportsOnlyDeleteFromDB() {
		return true;
	}

	public void setOnlyDeleteFromDB(boolean onlyDeleteFromDB) {
		this.onlyDeleteFromDB = onlyDeleteFromDB;
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		setStateError();
		return run;
	}

	/**
	 * Deletes a directory and everything in it.
	 *
	 * @return the number of bytes freed
	 */
	protected long deleteDirectory(File dir) throws ServerException, InterruptedException {
		long freed = 0;
		if (dir == null || !dir.exists()) {
			return freed;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				signal.checkInterrupt();
				if (children[i].isDirectory()) {
					freed += deleteDirectory(children[i]);
				} else {
					long size = children[i].length();
					if (!children[i].delete()) {
						throw new ServerException("Could not delete " + children[i].getAbsolutePath());
					}
					freed += size;
				}
			}
		}
		if (!dir.delete()) {
			throw new ServerException("Could not delete " + dir.getAbsolutePath());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(new TaskLog4JMsg(taskRunID, "Deleted " + dir.getAbsolutePath()));
		}
		return freed;
	}
}
