package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * The email report of {@link SendEmailReportTask}, limited to the task runs
 * of the host this task runs for.
 */
public class SendEmailReportForHostTask extends SendEmailReportTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String NAME = "Send Email Report For Host";
	public static final String DESCRIPTION = "Send Email Report For Host";

	public SendEmailReportForHostTask() {
	}

	@Override
	public void generateTaskRunFilter() {
		super.generateTaskRunFilter();
		filter.setHostID(run.getHostID());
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
		return SendEmailReportForHostTask.class.getName();
	}

	@Override
	public boolean isSystemTask() {
		return false;
	}

	@Override
	public boolean isDeletableTask() {
		return true;
	}
}
