package com.dalralin.backup.server.filelayer;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes the state of the disk safe's files to a debug log.
 */
public class StorageLogUtil
{
	private StorageLogUtil()
	{
	}

	/**
	 * Log the object's description, at most lineLimit lines of it.
	 */
	public static void log(Object o, Logger logger, int lineLimit)
	{
		if (!logger.isDebugEnabled())
			return;
		String[] lines = String.valueOf(o).split("\n");
		for (int i = 0; i < lines.length && i < lineLimit; i++)
			logger.debug(lines[i]);
		if (lines.length > lineLimit)
			logger.debug("... " + (lines.length - lineLimit) + " more lines");
	}

	/**
	 * Log the descriptions of the first itemLimit items.
	 */
	public static void logTo(List items, Logger logger, int itemLimit)
	{
		if (!logger.isDebugEnabled() || items == null)
			return;
		int n = 0;
		for (Iterator it = items.iterator(); it.hasNext() && n < itemLimit; n++)
			logger.debug(it.next());
		if (items.size() > itemLimit)
			logger.debug("... " + (items.size() - itemLimit) + " more");
	}
}
