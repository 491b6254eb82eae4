package com.dalralin.backup.server.web.util.recurrenceUtil;

import edu.columbia.cpl.DayAndPosition;
import edu.columbia.cpl.Duration;

import java.util.Calendar;

/** Anchor, duration and day conversions of the schedules' recurrences. */
public class RecurrenceUtil
{
	/** Start of every schedule's recurrence: 1 January 1970, local time. */
	public static final Calendar EPOCH;
	/** Duration of an occurrence: one second, so that the scheduler matches
	 *	only the first second of each occurrence.
	 */
	public static final Duration DURATION = new Duration(0, 0, 1);

	static {
		Calendar epoch = Calendar.getInstance();
		epoch.clear();
		epoch.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
		EPOCH = epoch;
	}

	/** The days of the week (Calendar.SUNDAY...) at the position in the month (0 = every). */
	public static DayAndPosition[] intArrayToDayAndPositionArray(int[] days, int position)
	{
		if (days == null) {
			return null;
		}
		DayAndPosition[] result = new DayAndPosition[days.length];
		for (int i = 0; i < days.length; i++) {
			result[i] = new DayAndPosition(days[i], position);
		}
		return result;
	}

	/** The days of the week of the days and positions. */
	public static int[] dayAndPositionArrayToIntArray(DayAndPosition[] days)
	{
		if (days == null) {
			return new int[0];
		}
		int[] result = new int[days.length];
		for (int i = 0; i < days.length; i++) {
			result[i] = days[i].getDayOfWeek();
		}
		return result;
	}
}
