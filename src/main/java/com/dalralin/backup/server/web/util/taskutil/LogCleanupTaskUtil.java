package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** The task form of the log cleanup system task: it has no options. */
public class LogCleanupTaskUtil extends TaskUtil {

	private LogCleanupTask task;

	public LogCleanupTaskUtil(String taskName, User user, BackupContext webOM, WebContext data) {
		this(taskName, user, null, webOM, data);
	}

	protected LogCleanupTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	/** The task that this form makes. */
	protected LogCleanupTask newTask() {
		return new LogCleanupTask();
	}

	@Override
	protected int[] getRequiredPermissions() {
		return LogCleanupTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException {
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			task = newTask();
		}
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (LogCleanupTask) task;
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
	}

	@Override
	public void initTemplateForTask() throws WebException {
	}

	@Override
	public boolean isMustSaveTask() {
		return true;
	}

	@Override
	public String getTaskOptionTemplateName() {
		return null;
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}
}
