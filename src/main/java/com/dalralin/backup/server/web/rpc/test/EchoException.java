package com.dalralin.backup.server.web.rpc.test;

import com.dalralin.util.ServerException;

/** Thrown by the echo handler (fault code ErrorCodeMapper.ECHO_ERROR). */
public class EchoException
	extends ServerException
{
	private static final long serialVersionUID = 1L;

	public EchoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
