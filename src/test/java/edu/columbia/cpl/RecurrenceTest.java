package edu.columbia.cpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.web.util.recurrenceUtil.RecurrenceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules every scheduled job rests on. Each rule is built as its caller
 * builds it (ApiRecurrenceUtil.create*Recurrence, ScheduledTask's default
 * weekly rule, RetryingTask), from RecurrenceUtil's epoch and one-second
 * duration, and read as Cron (isInRecurrence once a second) and ScheduledTask's
 * next run time (getCandidateStartTime(now, true, false)) read it.
 */
public class RecurrenceTest
{
	private static Calendar at(final TimeZone zone, final int y, final int mo, final int d, final int h, final int mi)
	{
		final Calendar c = new GregorianCalendar(zone);
		c.clear();
		c.set(y, mo - 1, d, h, mi, 0);
		return c;
	}

	private static Calendar at(final int y, final int mo, final int d, final int h, final int mi, final int s, final int ms)
	{
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi, s);
		c.set(Calendar.MILLISECOND, ms);
		return c;
	}

	private static Calendar at(final int y, final int mo, final int d, final int h, final int mi)
	{
		return at(y, mo, d, h, mi, 0, 0);
	}

	private static Recurrence rule(final int frequency, final int minute, final int hour)
	{
		final Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		r.setFrequency(frequency);
		r.setInterval(1);
		r.setByMinute(new int[] { minute });
		r.setByHour(new int[] { hour });
		return r;
	}

	private static Calendar next(final Recurrence r, final Calendar now)
	{
		return r.getCandidateStartTime(now, true, false);
	}

	/** Cron's ticker: the seconds, from the given time on, at which the rule is in recurrence. */
	private static List<Long> ticks(final Recurrence r, final Calendar from, final int seconds)
	{
		final List<Long> hits = new ArrayList<Long>();
		final Calendar instance = (Calendar) from.clone();
		for (int i = 0; i < seconds; i++)
		{
			if (r.isInRecurrence(instance))
			{
				hits.add(Long.valueOf(instance.getTimeInMillis()));
			}
			instance.add(Calendar.SECOND, 1);
		}
		return hits;
	}

	@Test
	public void minutelyRepeatsEveryIntervalOncePerCronTicker()
	{
		final Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		r.setFrequency(1);
		r.setInterval(15);

		final List<Long> hits = ticks(r, at(2026, 6, 10, 10, 0, 0, 250), 3600);
		assertEquals(4, hits.size());
		assertEquals(at(2026, 6, 10, 10, 0, 0, 250).getTimeInMillis(), hits.get(0).longValue());
		assertEquals(at(2026, 6, 10, 10, 45, 0, 250).getTimeInMillis(), hits.get(3).longValue());
		assertEquals(at(2026, 6, 10, 10, 15).getTime(), next(r, at(2026, 6, 10, 10, 7)).getTime());
	}

	@Test
	public void retryCountsMinutesFromItsNewStart()
	{
		final Recurrence r = new Recurrence();
		r.setFrequency(7);
		final Calendar start = at(2026, 6, 10, 10, 3, 20, 500);
		r.setFrequency(1);
		r.setInterval(7);
		r.setDtStart(start);
		r.setDuration(new Duration(0, 0, 1));

		assertEquals(start.getTime(), next(r, at(2026, 6, 10, 10, 0)).getTime());
		assertEquals(at(2026, 6, 10, 10, 10, 20, 500).getTime(), next(r, start).getTime());
		assertFalse(r.isInRecurrence(at(2026, 6, 10, 9, 56, 20, 500)));
		assertTrue(r.isInRecurrence(at(2026, 6, 10, 10, 17, 21, 400)));
		assertFalse(r.isInRecurrence(at(2026, 6, 10, 10, 17, 21, 500)));
	}

	@Test
	public void hourlyRunsAtItsMinuteInTheChosenHoursOnly()
	{
		final Recurrence r = rule(2, 30, 2);
		r.setByHour(new int[] { 2, 14 });

		assertEquals(at(2026, 6, 10, 14, 30).getTime(), next(r, at(2026, 6, 10, 3, 0)).getTime());
		assertEquals(at(2026, 6, 11, 2, 30).getTime(), next(r, at(2026, 6, 10, 14, 30)).getTime());
		assertTrue(r.isInRecurrence(at(2026, 6, 10, 14, 30, 0, 400)));
		assertFalse(r.isInRecurrence(at(2026, 6, 10, 13, 30, 0, 400)));
	}

	@Test
	public void dailyKeepsItsLocalHourAndInterval()
	{
		final Recurrence r = rule(3, 0, 1);
		assertEquals(at(2026, 6, 11, 1, 0).getTime(), next(r, at(2026, 6, 10, 1, 30)).getTime());

		// over the spring DST change: 01:00 local time on both sides
		final TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
		r.setDtStart(at(berlin, 1970, 1, 1, 0, 0));
		assertEquals(at(berlin, 2026, 3, 30, 1, 0).getTime(), next(r, at(berlin, 2026, 3, 29, 1, 30)).getTime());
		assertEquals(1, ticks(r, at(berlin, 2026, 3, 29, 12, 0), 24 * 3600).size());

		r.setInterval(2);
		r.setDtStart(at(2026, 6, 1, 0, 0));
		assertEquals(at(2026, 6, 3, 1, 0).getTime(), next(r, at(2026, 6, 1, 1, 30)).getTime());
	}

	@Test
	public void weeklyRunsOnTheChosenDaysEveryIntervalWeeks()
	{
		final Recurrence r = rule(4, 0, 0);
		r.setByDay(RecurrenceUtil.intArrayToDayAndPositionArray(new int[] { Calendar.MONDAY, Calendar.THURSDAY }, 0));
		assertEquals(at(2026, 6, 11, 0, 0).getTime(), next(r, at(2026, 6, 9, 12, 0)).getTime());
		assertEquals(at(2026, 6, 15, 0, 0).getTime(), next(r, at(2026, 6, 11, 0, 0)).getTime());

		// ScheduledTask's default rule: Sundays at midnight, read as its next run time
		final Recurrence sundays = ScheduledTask.createDefaultWeeklyRecurrence();
		assertEquals(at(2026, 6, 14, 0, 0).getTime(), next(sundays, at(2026, 6, 9, 12, 0)).getTime());
		final Date nextRun = new ScheduledTask("weekly", null, null, sundays, true).getNextRunTime();
		final Calendar run = Calendar.getInstance();
		run.setTime(nextRun);
		assertEquals(Calendar.SUNDAY, run.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, run.get(Calendar.HOUR_OF_DAY) + run.get(Calendar.MINUTE) + run.get(Calendar.SECOND));
		assertTrue(nextRun.getTime() > System.currentTimeMillis() && nextRun.getTime() <= System.currentTimeMillis() + 7 * 86400000L);

		r.setByDay(new DayAndPosition[] { new DayAndPosition(Calendar.MONDAY, 0) });
		r.setInterval(2);
		r.setDtStart(at(2026, 6, 1, 0, 0));
		assertEquals(at(2026, 6, 15, 0, 0).getTime(), next(r, at(2026, 6, 2, 0, 0)).getTime());
	}

	@Test
	public void monthlyByMonthDayAndByDayPosition()
	{
		final Recurrence r = rule(5, 0, 3);
		r.setByMonthDay(new int[] { 31 });
		assertEquals(at(2026, 5, 31, 3, 0).getTime(), next(r, at(2026, 4, 1, 0, 0)).getTime());

		r.setByMonthDay(null);
		r.setByDay(new DayAndPosition[] { new DayAndPosition(Calendar.FRIDAY, -1) });
		assertEquals(at(2026, 6, 26, 3, 0).getTime(), next(r, at(2026, 6, 1, 0, 0)).getTime());

		r.setByDay(new DayAndPosition[] { new DayAndPosition(Calendar.MONDAY, 1) });
		assertEquals(at(2026, 7, 6, 3, 0).getTime(), next(r, at(2026, 6, 2, 0, 0)).getTime());
	}

	@Test
	public void noRecurrenceOccursOnceAtItsStart()
	{
		final Calendar start = at(2026, 6, 10, 10, 0);
		final Recurrence r = new Recurrence(RecurrenceUtil.EPOCH, RecurrenceUtil.DURATION);
		r.setFrequency(7);
		r.setDtStart(start);

		assertTrue(r.isInRecurrence(start));
		assertFalse(r.isInRecurrence(at(2026, 6, 10, 10, 0, 1, 0)));
		assertNull(next(r, start));
	}
}
