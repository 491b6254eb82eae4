package com.dalralin.backup.server.web.screens;

/** Counter holder. */
public class ScreenSupport
{
	public static class Stats
	{
		public static int counter;
	}
}
