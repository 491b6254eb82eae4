package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.RepairDiskSafeTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** The task form of the disk safe repair: the disk safe (set) to repair. */
public class RepairDiskSafeTaskUtil extends TaskUtil {

	private RepairDiskSafeTask task;

	public RepairDiskSafeTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RepairDiskSafeTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException {
		validateSet(false);
		try {
			loadSet();
		} catch (WebDisplayErrorException e) {
			// reported through the errors
		}
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			task = new RepairDiskSafeTask(set.getSetID());
		}
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (RepairDiskSafeTask) task;
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		RepairDiskSafeTask rtask = (RepairDiskSafeTask) task;
		params.setString(PageFlags.SET, "" + rtask.getSetID());
	}

	@Override
	public void initTemplateForTask() throws WebException {
	}

	@Override
	public String getTaskOptionTemplateName() {
		return null;
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}
}
