package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportForHostTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;

/** The task form of the email report of one host: the form of the email
 *	report, giving the host's report task.
 */
public class SendEmailReportForHostTaskUtil extends SendEmailReportTaskUtil {

	public SendEmailReportForHostTaskUtil(String taskName, User user, Host host, BackupContext webOM, WebContext data) {
		super(taskName, user, host, webOM, data);
	}

	@Override
	public SendEmailReportTask newTask() {
		return new SendEmailReportForHostTask();
	}
}
