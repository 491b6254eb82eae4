package com.dalralin.backup.server.filelayer.io;

/**
 * Switches of the block buffers.
 */
public class IoFlags
{
	/** When set, the block buffers allocate no room for cipher padding. */
	public static boolean testMode = false;
}
