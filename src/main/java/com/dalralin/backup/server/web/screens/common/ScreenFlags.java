package com.dalralin.backup.server.web.screens.common;

/** Counter holder; the counter stays 0. */
public class ScreenFlags
{
	public static int flowCounter;
}
