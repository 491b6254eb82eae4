package com.dalralin.backup.server.web.rpc.test;

/** The echo handler of the cluster RPC server: it lets a client check
 *	that the server answers.
 */
public interface Echo
{
	/** Returns the message as given. */
	public String echo(String message) throws EchoException;
}
