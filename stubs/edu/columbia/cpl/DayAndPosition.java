package edu.columbia.cpl;

import java.io.Serializable;

/**
 * Stub: replacement for the by-day rule part of a calendar library that no
 * registry serves (edu.columbia.cpl), written from its callers in this project.
 * A day of the week (java.util.Calendar.SUNDAY .. SATURDAY) and its position in
 * the month: 0 for every such day, n for the n-th, -n for the n-th from the end.
 */
public class DayAndPosition
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int dayOfWeek;
	private final int dayPosition;

	public DayAndPosition(final int dayOfWeek, final int dayPosition)
	{
		this.dayOfWeek = dayOfWeek;
		this.dayPosition = dayPosition;
	}

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public int getDayPosition()
	{
		return dayPosition;
	}
}
