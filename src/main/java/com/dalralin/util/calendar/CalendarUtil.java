package com.dalralin.util.calendar;

import java.util.Calendar;

/**
 * Calendar helpers for the scheduler.
 */
public class CalendarUtil
{
	private CalendarUtil()
	{
	}

	/**
	 * Truncates cal in place to the whole second, the scheduler's step.
	 */
	public static void normalize(Calendar cal)
	{
		cal.set(Calendar.MILLISECOND, 0);
	}
}
