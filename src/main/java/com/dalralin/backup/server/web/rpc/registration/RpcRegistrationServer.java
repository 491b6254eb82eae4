package com.dalralin.backup.server.web.rpc.registration;

import com.dalralin.backup.server.web.rpc.BaseRpcServer;
import com.dalralin.backup.server.web.rpc.SslParams;
import com.dalralin.util.SslKeyUtil;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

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
	protected ServletHandler createServletHandler()
	{
		ServletHandler servletHandler = new ServletHandler();
		servletHandler.addServlet(name, "/*", RpcRegistrationServlet.class.getName());
		return servletHandler;
	}

	@Override
	protected SocketListener createHttpListener()
	{
		return null;
	}

	@Override
	protected SslListener createSslListener()
	{
		return newSslListener(REGISTRATION_SERVER_PORT, SslKeyUtil.getSslKey(), new SslParams(2, 0), false);
	}
}
