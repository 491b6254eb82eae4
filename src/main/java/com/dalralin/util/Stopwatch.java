package com.dalralin.util;

/**
 * Adds up the time between each start() and the stop() after it.
 */
public class Stopwatch
{
	private long elapsed;
	private long startedAt;
	private boolean running;

	public Stopwatch()
	{
	}

	public void start()
	{
		if (!running)
		{
			startedAt = System.currentTimeMillis();
			running = true;
		}
	}

	public void stop()
	{
		if (running)
		{
			elapsed += System.currentTimeMillis() - startedAt;
			running = false;
		}
	}

	/**
	 * @return the time measured so far in milliseconds, including a running
	 *         interval.
	 */
	public long getElapsed()
	{
		return running ? elapsed + System.currentTimeMillis() - startedAt : elapsed;
	}
}
