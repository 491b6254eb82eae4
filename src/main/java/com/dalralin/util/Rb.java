package com.dalralin.util;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * The server's date format under the short name some callers use; see
 * {@link DateFormats}.
 */
public class Rb
{
	private Rb()
	{
	}

	public static FastDateFormat Rb()
	{
		return DateFormats.getDateFormat();
	}
}
