package com.dalralin.backup.server.web.rpc.registration;

import com.dalralin.util.ServerException;

/** Thrown by the registration handler (fault code ErrorCodeMapper.REGISTRATION_ERROR). */
public class RegistrationException
	extends ServerException
{
	private static final long serialVersionUID = 1L;

	/** Count of registration mappings made; it stays 0. */
	public static int registrationCount;

	public RegistrationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
