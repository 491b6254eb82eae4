/*
 * Declares the pieces an implementation supplies for a task-run email report: opening and closing
 * strings, a line break, per-run and log-message strings, and a summary from a total time, a map
 * and counts.
 */
package com.dalralin.backup.server.task.util;

import com.dalralin.backup.server.om.TaskRun;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.mail.EmailException;

public abstract interface EmailReportMsg
{
  public abstract String getStartMsgString();

  public abstract String getStartTaskListString();

  public abstract String taskRunToString(TaskRun taskRun);

  public abstract String taskLogMessagesToString(Collection logMessages);

  public abstract String getErrorGettingTaskLogMessagesString();

  public abstract String getReportSummaryString(long totalTime, HashMap summaryMap, int[] counts);

  public abstract String getNewLine();
  
  public abstract String getEndTaskListString();

  public abstract String getEndMsgString();

  /**
   * The only member declared to throw, passing the mail library's EmailException to the caller.
   */
  public abstract void copyEmailReportMsgToEmail(String subject) throws EmailException;
}
