package com.dalralin.backup.server.web.rpc.registration;

import com.dalralin.backup.server.web.rpc.BaseRpcServer;
import com.dalralin.backup.server.web.rpc.SslParams;
import com.dalralin.util.SslKeyUtil;

import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/** The registration XML-RPC server: RpcRegistrationServlet over SSL on
 *	port 8082, the port of RpcClientFactoryProvider.getRegistrationClient.
 */
public class RpcRegistrationServer
	extends BaseRpcServer
{
	public static final int REGISTRATION_SERVER_PORT = 8082;

	public RpcRegistrationServer()
	{
		super("RpcRegistrationServer");
	}

	@Override
	protected Rs createServletHandler()
	{
		Rs servletHandler = new Rs();
		servletHandler.Rb(name, "/*", RpcRegistrationServlet.class.getName());
		return servletHandler;
	}

	@Override
	protected Rib createHttpListener()
	{
		return null;
	}

	@Override
	protected Rmb createSslListener()
	{
		return newSslListener(REGISTRATION_SERVER_PORT, SslKeyUtil.getSslKey(), new SslParams(2, 0), false);
	}
}
