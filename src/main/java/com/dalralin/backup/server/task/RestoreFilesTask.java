package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.BackupWorker;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Restores the files and directories checked in a {@link CheckedFileList} of a
 * recovery point to the host through {@link BackupWorker}.
 */
public class RestoreFilesTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());

	public static final String NAME = "Restore Files";
	public static final String DESCRIPTION = "Restore Files";
	public static final int TYPE = TYPE_RESTORE_FILES_TASK;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	protected CheckedFileList checkedFileList;
	protected transient String passphrase;

	public RestoreFilesTask(CheckedFileList checkedFileList) {
		this.checkedFileList = checkedFileList;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(0);
		BackupWorker worker = new BackupWorker(getSignal(), run, checkedFileList);
		worker.setRootPath(passphrase);
		try {
			worker.doWork();
		} catch (ServerException e) {
			fatalError(e);
		}
		if (run.getRunState() != -1) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Files restored"));
		}
		return run;
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public long getSetID() {
		return checkedFileList.getSetID();
	}

	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return RestoreFilesTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return true;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
