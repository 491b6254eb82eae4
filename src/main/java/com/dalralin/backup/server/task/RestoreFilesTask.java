package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.BackupWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Restores the files and directories checked in a {@link CheckedFileList} of a
 * recovery point to the host, or to another host, through
 * {@link BackupWorker}.
 */
public class RestoreFilesTask extends Task implements Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(RestoreFilesTask.class.getName());

	public static final String NAME = "Restore Files";
	public static final String DESCRIPTION = "Restore Files";
	public static final int TYPE = TYPE_RESTORE_FILES_TASK;
	public static final int[] REQUIRED_PERMISSIONS = { 4, 2 };

	protected CheckedFileList checkedFileList;
	protected boolean toSameHost = true;
	protected long altHostIDMost;
	protected long altHostIDLeast;
	protected boolean hasAltHostID = false;
	protected String altHostName;
	protected boolean fullRestore = true;
	protected String remotePath;
	protected boolean compressed = false;
	protected boolean encrypted = false;
	protected String encryptedRoot;
	protected transient String passphrase;

	public RestoreFilesTask(CheckedFileList checkedFileList) {
		this.checkedFileList = checkedFileList;
	}

	/**
	 * Where to restore: the host itself, or another host by id or by name.
	 */
	public void setTarget(boolean toSameHost, UUID altHostID, String altHostName) {
		this.toSameHost = toSameHost;
		this.hasAltHostID = altHostID != null;
		if (altHostID != null) {
			this.altHostIDMost = altHostID.getMostSignificantBits();
			this.altHostIDLeast = altHostID.getLeastSignificantBits();
		}
		this.altHostName = altHostName;
	}

	/**
	 * @param fullRestore false to restore under remotePath instead of the
	 *            files' own places
	 */
	public void setFullRestoreAndPath(boolean fullRestore, String remotePath) {
		this.fullRestore = fullRestore;
		this.remotePath = remotePath;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public void setEncryptedRoot(boolean encrypted, String encryptedRoot) {
		this.encrypted = encrypted;
		this.encryptedRoot = encryptedRoot;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(0);
		BackupWorker worker = new BackupWorker(getSignal(), run, checkedFileList);
		worker.setTarget(toSameHost, hasAltHostID ? new UUID(altHostIDMost, altHostIDLeast) : null, altHostName);
		worker.setFullBackupAndPath(fullRestore, remotePath);
		worker.setCompressed(compressed);
		worker.setEncryptedRoot(encrypted, encryptedRoot);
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
