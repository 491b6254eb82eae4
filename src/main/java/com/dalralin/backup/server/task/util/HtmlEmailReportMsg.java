package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * The email report as an HTML table, one row per task run; the report's own
 * task run id names the table.
 */
public class HtmlEmailReportMsg implements EmailReportMsg {
	private static final String NEW_LINE = "<br/>\r\n";

	private HtmlEmail email;
	private long taskRunID;

	public HtmlEmailReportMsg(HtmlEmail email, long taskRunID) {
		this.email = email;
		this.taskRunID = taskRunID;
	}

	public void copyEmailReportMsgToEmail(String message) throws EmailException {
		email.setHtmlMsg(message);
	}

	public String getStartMsgString() {
		return "<html><body>\r\n";
	}

	public String getEndMsgString() {
		return "</body></html>\r\n";
	}

	public String getStartTaskListString() {
		return "<table id=\"report" + taskRunID + "\" border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\r\n"
				+ "<tr><th>State</th><th>Host</th><th>Task</th><th>Started</th><th>Ended</th></tr>\r\n";
	}

	public String getEndTaskListString() {
		return "</table>\r\n";
	}

	public String getNewLine() {
		return NEW_LINE;
	}

	public String getReportSummaryString(long total, HashMap stateCounts, int[] runStates) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<p>").append(total).append(" task runs");
		for (int i = 0; i < runStates.length; i++) {
			buffer.append(", ").append(escape(StringUtils.capitalize(TaskRun.runStateToString(runStates[i]))));
			buffer.append(": ").append(stateCounts.get(Integer.valueOf(runStates[i])));
		}
		buffer.append("</p>\r\n");
		return buffer.toString();
	}

	public String taskRunToString(TaskRun run) {
		StringBuffer buffer = new StringBuffer("<tr>");
		cell(buffer, StringUtils.capitalize(run.getRunStateString()));
		String host = "";
		if (run.getHostID() != null) {
			try {
				host = run.getHost().getHostName();
			} catch (OMException e) {
				host = run.getHostID().toString();
			}
		}
		cell(buffer, host);
		cell(buffer, run.getTaskName());
		cell(buffer, String.valueOf(run.getTimeStarted()));
		cell(buffer, run.getTimeEnded() == null ? "" : String.valueOf(run.getTimeEnded()));
		buffer.append("</tr>\r\n");
		return buffer.toString();
	}

	public String taskLogMessagesToString(Collection messages) {
		StringBuffer buffer = new StringBuffer();
		if (messages != null && !messages.isEmpty()) {
			buffer.append("<tr><td colspan=\"5\"><ul>");
			for (Iterator it = messages.iterator(); it.hasNext();) {
				TaskLogMsg msg = (TaskLogMsg) it.next();
				buffer.append("<li>").append(escape(StringUtils.capitalize(msg.getLevel().toString())));
				buffer.append(": ").append(escape(msg.getMsg())).append("</li>");
			}
			buffer.append("</ul></td></tr>\r\n");
		}
		return buffer.toString();
	}

	public String getErrorGettingTaskLogMessagesString() {
		return "<tr><td colspan=\"5\">The log messages of this task run could not be read.</td></tr>\r\n";
	}

	private static void cell(StringBuffer buffer, String text) {
		buffer.append("<td>").append(escape(text)).append("</td>");
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml(text == null ? "" : text);
	}
}
