package com.dalralin.util;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Date formats: the server's own one (see {@link DateFormats}) and ones made
 * from a pattern.
 */
public class DateFormatUtil
{
	private DateFormatUtil()
	{
	}

	public static FastDateFormat getDateFormat()
	{
		return DateFormats.getDateFormat();
	}

	public static FastDateFormat getFormat(String pattern, TimeZone timeZone, Locale locale)
	{
		return FastDateFormat.getInstance(pattern, timeZone, locale);
	}
}
