package com.dalralin.backup.server.web.rpc.registration;

/** The handler of the registration RPC server (RpcRegistrationServlet).
 *	No caller names a call of it.
 */
public interface Registration
{
}
