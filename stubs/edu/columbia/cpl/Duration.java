package edu.columbia.cpl;

import java.io.Serializable;

/**
 * Stub: replacement for the duration class of a calendar library that no
 * registry serves (edu.columbia.cpl), written from its callers in this project:
 * the length of each occurrence of a {@link Recurrence}.
 */
public class Duration
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int hours;
	private final int minutes;
	private final int seconds;

	public Duration(final int hours, final int minutes, final int seconds)
	{
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	/** The length in milliseconds. */
	long toMillis()
	{
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L;
	}

	@Override
	public String toString()
	{
		return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
}
