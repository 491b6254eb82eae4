package com.dalralin.util;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The date/time format the server shows dates in (web pages, API results,
 * e-mail subjects). FastDateFormat is thread-safe, so one instance serves all.
 */
public class DateFormats
{
	private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	private DateFormats()
	{
	}

	public static FastDateFormat getDateFormat()
	{
		return DATE_FORMAT;
	}

	public static FastDateFormat getFormat()
	{
		return DATE_FORMAT;
	}
}
