package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.RestoreFilesTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

/** The task form of a file restore: the files checked in the file browser
 *	of a recovery point are restored to the host.
 */
public class RestoreFilesTaskUtil extends CheckedFileListTaskUtil {

	protected RestoreFilesTask task;

	public RestoreFilesTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return RestoreFilesTask.REQUIRED_PERMISSIONS;
	}

	@Override
	public void validateTask(boolean scheduled) throws WebException, WebDisplayErrorException {
		validateCheckedFileList();
		validateStateLists();
		loadSet();
		loadPartition();
		loadIncremental();
		handleErrors();
	}

	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if (task == null) {
			loadStateIDs();
			loadStateDirs();
			loadCheckedFileList();
			task = new RestoreFilesTask(checkedFileList);
		}
		return task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (RestoreFilesTask) task;
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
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
