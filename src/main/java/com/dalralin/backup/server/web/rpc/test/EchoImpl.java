package com.dalralin.backup.server.web.rpc.test;

/** The echo handler: it returns what it is sent. */
public class EchoImpl
	implements Echo
{
	@Override
	public String echo(String message) throws EchoException
	{
		return message;
	}
}
