package com.dalralin.backup.server.web.screens;

/** Counter holder; each counter stays 0. */
public class ScreenState
{
	public static int mode;
	public static int agentAddCount;
}
