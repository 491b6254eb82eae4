package edu.columbia.cpl;

import java.io.Serializable;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

/**
 * Stub: replacement for the recurrence rule class of a calendar library that no
 * registry serves (edu.columbia.cpl), written from its callers in this project.
 * <p>
 * A rule repeats from its start time (dtStart) every interval minutes (frequency
 * 1), hours (2), days (3), weeks (4) or months (5); frequency 7 means no
 * repetition, the only occurrence is dtStart. Within each repeating minute, hour,
 * day, week or month the by-rules pick the occurrences:
 * <ul>
 * <li>byMinute and byHour: the minutes and hours of the occurrences; unset, those
 * of dtStart. Where they are finer than the frequency (byMinute on a minutely
 * rule, byHour on a minutely or hourly one) they only filter.</li>
 * <li>byDay: the days of the week, each with its position in the month (0 every
 * such day, n the n-th, -n the n-th from the end); byMonthDay: the days of the
 * month (negative: counted from the end). A weekly rule without byDay falls on
 * dtStart's day of the week, a monthly rule without both on dtStart's day of the
 * month. On minutely, hourly and daily rules they only filter.</li>
 * </ul>
 * Seconds come from dtStart, no occurrence is before dtStart, weeks begin on
 * dtStart's first day of the week, and all of it is reckoned in dtStart's time
 * zone. Each occurrence lasts the rule's {@link Duration}.
 */
public class Recurrence
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final int MINUTELY = 1;
	private static final int HOURLY = 2;
	private static final int DAILY = 3;
	private static final int WEEKLY = 4;
	private static final int MONTHLY = 5;
	private static final int NONE = 7;

	/** How many repetitions a search looks at before it gives up. */
	private static final int MAX_PERIODS = 100000;

	private static final long MINUTE_MILLIS = 60000L;
	private static final long HOUR_MILLIS = 3600000L;

	private Calendar dtStart;
	private Duration duration;
	private int frequency = NONE;
	private int interval = 1;
	private DayAndPosition[] byDay;
	private int[] byHour;
	private int[] byMinute;
	private int[] byMonthDay;

	/** A rule without repetition that starts now and lasts no time. */
	public Recurrence()
	{
		this(Calendar.getInstance(), new Duration(0, 0, 0));
	}

	/** A rule without repetition with the given start and duration. */
	public Recurrence(final Calendar dtStart, final Duration duration)
	{
		setDtStart(dtStart);
		setDuration(duration);
	}

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(final int frequency)
	{
		this.frequency = frequency;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(final int interval)
	{
		this.interval = interval;
	}

	/** Set the start; the rule keeps its own copy. */
	public void setDtStart(final Calendar dtStart)
	{
		this.dtStart = dtStart == null ? null : (Calendar) dtStart.clone();
	}

	public void setDuration(final Duration duration)
	{
		this.duration = duration;
	}

	public DayAndPosition[] getByDay()
	{
		return byDay;
	}

	public void setByDay(final DayAndPosition[] byDay)
	{
		this.byDay = byDay;
	}

	public int[] getByHour()
	{
		return byHour;
	}

	public void setByHour(final int[] byHour)
	{
		this.byHour = byHour;
	}

	public int[] getByMinute()
	{
		return byMinute;
	}

	public void setByMinute(final int[] byMinute)
	{
		this.byMinute = byMinute;
	}

	public int[] getByMonthDay()
	{
		return byMonthDay;
	}

	public void setByMonthDay(final int[] byMonthDay)
	{
		this.byMonthDay = byMonthDay;
	}

	/**
	 * True if the given time falls in an occurrence: at or after its start and
	 * before its start plus the duration (at its start only, for no duration).
	 */
	public boolean isInRecurrence(final Calendar current)
	{
		final long millis = current.getTimeInMillis();
		final long length = duration == null ? 0L : duration.toMillis();
		return latestStart(millis, length > 0 ? millis - length + 1 : millis) != null;
	}

	/**
	 * The start of an occurrence near the given time: with next, the first start
	 * after it, else the last start before it; with inclusive, a start at the
	 * given time itself counts. Null if there is none.
	 */
	public Calendar getCandidateStartTime(final Calendar current, final boolean next, final boolean inclusive)
	{
		final long millis = current.getTimeInMillis();
		final Long start = next
			? earliestStart(inclusive ? millis : millis + 1)
			: latestStart(inclusive ? millis : millis - 1, Long.MIN_VALUE);
		if (start == null)
		{
			return null;
		}
		final Calendar result = (Calendar) dtStart.clone();
		result.setTimeInMillis(start.longValue());
		return result;
	}

	/** The frequency's name. */
	public String getFrequencyString()
	{
		switch (frequency)
		{
			case MINUTELY:
				return "MINUTELY";
			case HOURLY:
				return "HOURLY";
			case DAILY:
				return "DAILY";
			case WEEKLY:
				return "WEEKLY";
			case MONTHLY:
				return "MONTHLY";
			case NONE:
				return "NONE";
			default:
				return "FREQUENCY " + frequency;
		}
	}

	@Override
	public String toString()
	{
		final StringBuffer s = new StringBuffer("Recurrence[");
		s.append(getFrequencyString()).append(", interval=").append(interval);
		s.append(", dtStart=").append(dtStart == null ? null : start());
		s.append(", duration=").append(duration);
		if (byDay != null)
		{
			s.append(", byDay=[");
			for (int i = 0; i < byDay.length; i++)
			{
				s.append(i == 0 ? "" : ", ").append(byDay[i].getDayOfWeek()).append('/').append(byDay[i].getDayPosition());
			}
			s.append(']');
		}
		s.append(", byHour=").append(Arrays.toString(byHour));
		s.append(", byMinute=").append(Arrays.toString(byMinute));
		s.append(", byMonthDay=").append(Arrays.toString(byMonthDay));
		return s.append(']').toString();
	}

	///////////////////////////////////////////////////////////////////////////
	// Computation. A period is one minute, hour, day, week or month (by the
	// frequency), numbered from the one that holds dtStart; occurrences fall in
	// the periods whose number is a multiple of the interval.
	///////////////////////////////////////////////////////////////////////////

	private boolean repeats()
	{
		return frequency >= MINUTELY && frequency <= MONTHLY;
	}

	private int step()
	{
		return interval < 1 ? 1 : interval;
	}

	private ZonedDateTime start()
	{
		return at(dtStart.getTimeInMillis(), dtStart.getTimeZone().toZoneId());
	}

	private static ZonedDateTime at(final long millis, final ZoneId zone)
	{
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), zone);
	}

	private static long millis(final ZonedDateTime time)
	{
		return time.toInstant().toEpochMilli();
	}

	/** The latest start at or before millis; null if there is none at or after notBefore. */
	private Long latestStart(final long millis, final long notBefore)
	{
		final long first = dtStart.getTimeInMillis();
		if (millis < first)
		{
			return null;
		}
		if (!repeats())
		{
			return first < notBefore ? null : Long.valueOf(first);
		}
		final ZonedDateTime start = start();
		final int step = step();
		long k = Math.floorDiv(periodOf(start, millis), step) * step;
		for (int n = 0; n < MAX_PERIODS && k >= 0; n++, k -= step)
		{
			if (periodEnd(start, k) <= notBefore)
			{
				return null;
			}
			final long[] starts = occurrences(start, k);
			for (int i = starts.length - 1; i >= 0; i--)
			{
				if (starts[i] <= millis)
				{
					return starts[i] < notBefore ? null : Long.valueOf(starts[i]);
				}
			}
		}
		return null;
	}

	/** The earliest start at or after millis; null if there is none. */
	private Long earliestStart(final long millis)
	{
		final long first = dtStart.getTimeInMillis();
		if (!repeats())
		{
			return first < millis ? null : Long.valueOf(first);
		}
		final ZonedDateTime start = start();
		final int step = step();
		long k = millis <= first ? 0 : -Math.floorDiv(-periodOf(start, millis), step) * step;
		for (int n = 0; n < MAX_PERIODS; n++, k += step)
		{
			final long[] starts = occurrences(start, k);
			for (int i = 0; i < starts.length; i++)
			{
				if (starts[i] >= millis)
				{
					return Long.valueOf(starts[i]);
				}
			}
		}
		return null;
	}

	/** The number of the period that holds the given time. */
	private long periodOf(final ZonedDateTime start, final long millis)
	{
		final LocalDate date = at(millis, start.getZone()).toLocalDate();
		switch (frequency)
		{
			case MINUTELY:
				return Math.floorDiv(millis - millis(start), MINUTE_MILLIS);
			case HOURLY:
				return Math.floorDiv(millis - millis(start.truncatedTo(ChronoUnit.HOURS)), HOUR_MILLIS);
			case DAILY:
				return ChronoUnit.DAYS.between(start.toLocalDate(), date);
			case WEEKLY:
				return Math.floorDiv(ChronoUnit.DAYS.between(firstDayOfWeek(start), date), 7L);
			default:
				return ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(date));
		}
	}

	/** The end (exclusive) of the given period. */
	private long periodEnd(final ZonedDateTime start, final long k)
	{
		final ZoneId zone = start.getZone();
		switch (frequency)
		{
			case MINUTELY:
				return millis(start) + (k + 1) * MINUTE_MILLIS;
			case HOURLY:
				return millis(start.truncatedTo(ChronoUnit.HOURS)) + (k + 1) * HOUR_MILLIS;
			case DAILY:
				return millis(start.toLocalDate().plusDays(k + 1).atStartOfDay(zone));
			case WEEKLY:
				return millis(firstDayOfWeek(start).plusWeeks(k + 1).atStartOfDay(zone));
			default:
				return millis(YearMonth.from(start).plusMonths(k + 1).atDay(1).atStartOfDay(zone));
		}
	}

	/** The starts of the occurrences in the given period, in order, none before dtStart. */
	private long[] occurrences(final ZonedDateTime start, final long k)
	{
		final TreeSet<Long> starts = new TreeSet<Long>();
		final ZoneId zone = start.getZone();
		switch (frequency)
		{
			case MINUTELY:
			{
				final long s = millis(start) + k * MINUTE_MILLIS;
				final ZonedDateTime time = at(s, zone);
				if (contains(byMinute, time.getMinute()) && contains(byHour, time.getHour()) && dayMatches(time.toLocalDate()))
				{
					starts.add(Long.valueOf(s));
				}
				break;
			}
			case HOURLY:
			{
				final long hour = millis(start.truncatedTo(ChronoUnit.HOURS)) + k * HOUR_MILLIS;
				final long offset = start.getSecond() * 1000L + start.getNano() / 1000000;
				for (final int minute : values(byMinute, start.getMinute(), 59))
				{
					final long s = hour + minute * MINUTE_MILLIS + offset;
					final ZonedDateTime time = at(s, zone);
					if (contains(byHour, time.getHour()) && dayMatches(time.toLocalDate()))
					{
						starts.add(Long.valueOf(s));
					}
				}
				break;
			}
			case DAILY:
			{
				final LocalDate date = start.toLocalDate().plusDays(k);
				if (dayMatches(date))
				{
					addTimes(starts, start, date);
				}
				break;
			}
			case WEEKLY:
			{
				final LocalDate week = firstDayOfWeek(start).plusWeeks(k);
				for (int d = 0; d < 7; d++)
				{
					final LocalDate date = week.plusDays(d);
					if ((!isEmpty(byDay) || date.getDayOfWeek() == start.getDayOfWeek()) && dayMatches(date))
					{
						addTimes(starts, start, date);
					}
				}
				break;
			}
			default:
			{
				final YearMonth month = YearMonth.from(start).plusMonths(k);
				for (int d = 1; d <= month.lengthOfMonth(); d++)
				{
					final LocalDate date = month.atDay(d);
					if ((!isEmpty(byDay) || !isEmpty(byMonthDay) || d == start.getDayOfMonth()) && dayMatches(date))
					{
						addTimes(starts, start, date);
					}
				}
				break;
			}
		}
		final long first = millis(start);
		final long[] result = new long[starts.size()];
		int n = 0;
		for (final Long s : starts)
		{
			if (s.longValue() >= first)
			{
				result[n++] = s.longValue();
			}
		}
		return Arrays.copyOf(result, n);
	}

	/** Add the starts on the given date at each of the rule's hours and minutes. */
	private void addTimes(final TreeSet<Long> starts, final ZonedDateTime start, final LocalDate date)
	{
		for (final int hour : values(byHour, start.getHour(), 23))
		{
			for (final int minute : values(byMinute, start.getMinute(), 59))
			{
				final LocalTime time = LocalTime.of(hour, minute, start.getSecond(), start.getNano());
				starts.add(Long.valueOf(millis(ZonedDateTime.of(date, time, start.getZone()))));
			}
		}
	}

	/** True if the date passes the byDay and byMonthDay rules. */
	private boolean dayMatches(final LocalDate date)
	{
		if (!isEmpty(byDay))
		{
			boolean match = false;
			for (final DayAndPosition day : byDay)
			{
				if (day != null && toDayOfWeek(day.getDayOfWeek()) == date.getDayOfWeek() && positionMatches(day.getDayPosition(), date))
				{
					match = true;
					break;
				}
			}
			if (!match)
			{
				return false;
			}
		}
		if (!isEmpty(byMonthDay))
		{
			final int length = date.lengthOfMonth();
			for (final int day : byMonthDay)
			{
				if (day == date.getDayOfMonth() || day < 0 && length + 1 + day == date.getDayOfMonth())
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/** True if the date is the position-th of its day of the week in its month (0: any). */
	private static boolean positionMatches(final int position, final LocalDate date)
	{
		if (position > 0)
		{
			return (date.getDayOfMonth() - 1) / 7 + 1 == position;
		}
		if (position < 0)
		{
			return -((date.lengthOfMonth() - date.getDayOfMonth()) / 7 + 1) == position;
		}
		return true;
	}

	/** The first day of the week that holds dtStart. */
	private LocalDate firstDayOfWeek(final ZonedDateTime start)
	{
		return start.toLocalDate().with(TemporalAdjusters.previousOrSame(toDayOfWeek(dtStart.getFirstDayOfWeek())));
	}

	/** java.util.Calendar's SUNDAY (1) .. SATURDAY (7) as a DayOfWeek. */
	private static DayOfWeek toDayOfWeek(final int calendarDay)
	{
		return DayOfWeek.of((calendarDay + 5) % 7 + 1);
	}

	/** The valid values of a by-rule, or the given default when it is unset. */
	private static int[] values(final int[] rule, final int fallback, final int max)
	{
		if (isEmpty(rule))
		{
			return new int[] { fallback };
		}
		int n = 0;
		final int[] result = new int[rule.length];
		for (final int v : rule)
		{
			if (v >= 0 && v <= max)
			{
				result[n++] = v;
			}
		}
		return Arrays.copyOf(result, n);
	}

	/** True if an unset by-rule, or a by-rule with the value. */
	private static boolean contains(final int[] rule, final int value)
	{
		if (isEmpty(rule))
		{
			return true;
		}
		for (final int v : rule)
		{
			if (v == value)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isEmpty(final int[] rule)
	{
		return rule == null || rule.length == 0;
	}

	private static boolean isEmpty(final Object[] rule)
	{
		return rule == null || rule.length == 0;
	}
}
