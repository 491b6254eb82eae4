package com.dalralin.backup.server.web.rpc.registration;

/** The registration handler of RpcRegistrationServlet. */
public class RegistrationImpl
	implements Registration
{
}
