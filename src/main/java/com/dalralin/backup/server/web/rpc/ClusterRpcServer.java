package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.SslKeyUtil;

import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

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
	protected Rs createServletHandler()
	{
		Rs servletHandler = new Rs();
		servletHandler.Rb(name, "/*", ClusterRpcServlet.class.getName());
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
		return newSslListener(CLUSTER_RPC_SERVER_PORT, SslKeyUtil.getSslKey(), new SslParams(4, 2), false);
	}
}
