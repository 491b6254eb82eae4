package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.HostLogCleanupTask;
import com.dalralin.backup.server.task.LogCleanupTask;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;

/** The task form of the host log cleanup task: it has no options. */
public class HostLogCleanupTaskUtil extends LogCleanupTaskUtil {

	public HostLogCleanupTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	protected LogCleanupTask newTask() {
		return new HostLogCleanupTask();
	}
}
