package com.dalralin.backup.server.web.rpc;

/** Debug switch of the RPC servlets; it stays off. */
public class Systems
{
	public static boolean DEBUG;
}
