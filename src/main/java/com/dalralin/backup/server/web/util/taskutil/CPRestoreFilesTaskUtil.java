package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.util.web.WebException;

/** The file restore form of a control panel user: a file restore that only
 *	a control panel user may run, within the directories the user owns.
 */
public class CPRestoreFilesTaskUtil extends RestoreFilesTaskUtil {

	public CPRestoreFilesTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
		if (!user.isCPUser()) {
			errors.addError("user", "Only a control panel user restores files this way");
			throw new WebException("Only a control panel user restores files this way");
		}
	}
}
