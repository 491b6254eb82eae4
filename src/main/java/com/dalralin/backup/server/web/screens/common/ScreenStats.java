package com.dalralin.backup.server.web.screens.common;

/** Counter holder. */
public class ScreenStats
{
	public static int counter;
}
