/*
 * Builds the plain-text body of a task-run report email. Callers request a summary of run-state
 * counts, one tab-separated row per task run and the log lines of a run, join the pieces, and pass
 * the result to copyEmailReportMsgToEmail, which sets it as the body of the wrapped Email. Every
 * line ends with the terminator returned by getNewLine. The fixed labels come from messageTable,
 * which is built once in a static block. The start and end hooks of EmailReportMsg return fixed
 * strings.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;

public class PlainTextEmailReportMsg implements EmailReportMsg {
	/**
	 * Line terminator that getNewLine returns after every report line; it is set once by the
	 * static block below.
	 */
	protected static final String CRLF;
	static {
		// XOR-decodes the stored string with a five-value key
		char[] chars = "".toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:

				key = 120;

				break;

			case 1:

				key = 85;

				break;

			case 2:

				key = 108;

				break;

			case 3:

				key = 66;

				break;

			default:

				key = 10;

				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		CRLF = new String(chars).intern();
	}
	/**
	 * Eight labels, filled by the static block below. The methods use index 7 as the summary
	 * heading, 4 and 6 around the run ID, 5 between a state name and its count, 2 and 1 around a
	 * log level, 3 for the log-retrieval error and 0 for a run without an end time.
	 */
	private static final String[] messageTable;
	private Email email;
	static {
		// XOR-decodes each stored table entry with a five-value key
		String[] table = new String[8];
		String encoded = "";
		int entry = 0;
		// Each pass decodes the current text into table[entry], then the switch advances entry and
		// loads the next text. After entry 7 is stored, the default branch leaves the loop, so all
		// eight slots are filled.
		l0: while (true) {
			char[] chars = encoded.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 5) {
				case 0:

					key = 120;

					break;

				case 1:

					key = 85;

					break;

				case 2:

					key = 108;

					break;

				case 3:

					key = 66;

					break;

				default:

					key = 10;

					break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			table[entry] = new String(chars).intern();
			switch (entry) {
			case 0:

				entry = 1;

				encoded = "";
				continue l0;
			case 1:

				entry = 2;

				encoded = "";
				continue l0;
			case 2:

				entry = 3;

				encoded = "";
				continue l0;
			case 3:

				entry = 4;

				encoded = "";
				continue l0;
			case 4:

				entry = 5;

				encoded = "";
				continue l0;
			case 5:

				entry = 6;

				encoded = "";
				continue l0;
			case 6:

				entry = 7;

				encoded = "";
				continue l0;
			default:

				break l0;
			}
		}
		messageTable = table;
	}

	/**
	 * Keeps the Email that the finished body is written into; nothing here sends it.
	 */
	public PlainTextEmailReportMsg(Email email) {
		this.email = email;
	}

	public void copyEmailReportMsgToEmail(String message) throws EmailException {
		email.setMsg(message);
	}

	public String getEndMsgString() {
		return "";
	}

	public String getEndTaskListString() {
		return "";
	}

	public String getStartMsgString() {
		return "";
	}

	public String getNewLine() {
		return CRLF;
	}

	/**
	 * Appends the heading, a tab and the run ID. Then, for each state in runStates in the given
	 * order, it appends the capitalized state name and its count, looked up in stateCounts by
	 * boxed Integer key. A state with no entry prints as null, because get returns null and string
	 * concatenation renders it that way. Three line breaks close the block.
	 */
	public String getReportSummaryString(long logTaskRunID, HashMap stateCounts, int[] runStates) {
		boolean guard = CPUserDir.flowGuard;
		StringBuffer buffer = new StringBuffer();
		buffer.append(messageTable[7]);
		buffer.append(getNewLine());
		buffer.append("\t");
		buffer
				.append(messageTable[4] + logTaskRunID
						+ messageTable[6]);
		int[] states = runStates;
		int length = states.length;
		for (int index = 0; index < length; index++) {
			int state = states[index];
			buffer
					.append(StringUtils.capitalize(TaskRun
							.runStateToString(state))
							+ messageTable[5] + stateCounts.get(Integer.valueOf(state)) + messageTable[6]);
			if (guard) {
				break;
			}
		}
		buffer.append(getNewLine());
		buffer.append(getNewLine());
		buffer.append(getNewLine());
		return buffer.toString();
	}

	public String getStartTaskListString() {
		return "";
	}

	/**
	 * Writes one line per message: label, capitalized level, label, message text. A null or empty
	 * collection yields only the trailing line break. Every item must be a TaskLogMsg, or the cast
	 * throws ClassCastException.
	 */
	public String taskLogMessagesToString(Collection messages) {
		boolean guard = CPUserDir.flowGuard;
		StringBuffer buffer = new StringBuffer();

		if (messages != null && !messages.isEmpty()) {
			for (Object item : messages) {
				TaskLogMsg msg = (TaskLogMsg) item;
				buffer.append(messageTable[2]);
				buffer.append(StringUtils.capitalize(msg.getLevel()
						.toString()));
				buffer.append(messageTable[1]);
				buffer.append(msg.getMsg());
				buffer.append(getNewLine());
				if (guard) {
					break;
				}
			}
		}
		buffer.append(getNewLine());
		return buffer.toString();
	}

	/**
	 * Builds one row: run state, host, task name, start time and end time, with a tab after each
	 * field, then a line break.
	 */
	public String taskRunToString(TaskRun run) {
		boolean guard = CPUserDir.flowGuard;
		StringBuffer buffer = new StringBuffer();
		buffer.append(StringUtils.capitalize(run.getRunStateString()));
		buffer.append("\t");

		// When there is no host ID, the host column gets a fixed text. If the host lookup throws
		// OMException, the row falls back to the raw host ID, so one failed lookup does not abort
		// the report.
		if (run.getHostID() == null) {
			buffer.append("");
		} else {
			try {
				buffer.append(run.getHost().getHostName());
			} catch (OMException e) {
				buffer.append("").append(run.getHostID())
						.append("");
				if (guard) {
					buffer.append("");
				}
			}
		}
		buffer.append("\t");
		buffer.append(run.getTaskName());
		buffer.append("\t");
		buffer.append(run.getTimeStarted());
		buffer.append("\t");

		// A null end time is replaced by the messageTable[0] label instead of the text null that
		// appending null would produce.
		if (run.getTimeEnded() == null) {
			buffer.append(messageTable[0]);
			if (guard) {
				buffer.append(run.getTimeEnded());
			}
		} else {
			buffer.append(run.getTimeEnded());
		}
		buffer.append("\t");
		buffer.append(getNewLine());
		return buffer.toString();
	}

	public String getErrorGettingTaskLogMessagesString() {
		return (messageTable[3] + getNewLine());
	}
}
