package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Level;

/**
 * One stored log message of a task run.
 */
public class TaskLogMsg implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The log4j levels a task logs at, lowest first */
	private static final int[] LEVELS = {
		Level.TRACE_INT, Level.DEBUG_INT, Level.INFO_INT, Level.WARN_INT, Level.ERROR_INT, Level.FATAL_INT
	};

	protected long taskLogMsgID;
	protected long taskRunID;
	protected int level;
	protected Timestamp time;
	protected String msg;

	public TaskLogMsg(long taskLogMsgID, long taskRunID, int level, Timestamp time, String msg)
	{
		this.taskLogMsgID = taskLogMsgID;
		this.taskRunID = taskRunID;
		this.level = level;
		this.time = time;
		this.msg = msg;
	}

	public Level getLevel()
	{
		return Level.toLevel(level);
	}

	public String getMsg()
	{
		return msg;
	}

	/**
	 * @param level a log4j level int
	 * @return the log4j level ints at or above the given level
	 */
	public static int[] getThresholdForLevel(int level)
	{
		int count = 0;
		for (int i = 0; i < LEVELS.length; i++)
		{
			if (LEVELS[i] >= level)
			{
				count++;
			}
		}
		int[] result = new int[count];
		int n = 0;
		for (int i = 0; i < LEVELS.length; i++)
		{
			if (LEVELS[i] >= level)
			{
				result[n++] = LEVELS[i];
			}
		}
		return result;
	}
}
