package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.SslKeyUtil;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** The cluster's XML-RPC server: ClusterRpcServlet over SSL on port 8083,
 *	the port the cluster's clients (RpcClientFactoryProvider) call.
 */
public class ClusterRpcServer
	extends BaseRpcServer
{
	public static final int CLUSTER_RPC_SERVER_PORT = 8083;

	public ClusterRpcServer()
	{
		super("ClusterRpcServer");
	}

	@Override
	protected ServletHandler createServletHandler()
	{
		ServletHandler servletHandler = new ServletHandler();
		servletHandler.addServlet(name, "/*", ClusterRpcServlet.class.getName());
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
		return newSslListener(CLUSTER_RPC_SERVER_PORT, SslKeyUtil.getSslKey(), new SslParams(4, 2), false);
	}
}
