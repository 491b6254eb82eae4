package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** The task form of the host log cleanup task: it has no options. */
public class HostLogCleanupTaskUtil extends TaskUtil {

	private HostLogCleanupTask task;

	public HostLogCleanupTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return HostLogCleanupTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException {
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			task = new HostLogCleanupTask();
		}
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (HostLogCleanupTask) task;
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
