package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.ClusterTypeFactory;
import com.dalralin.backup.server.web.rpc.ErrorCodeMapper;
import com.dalralin.backup.server.web.rpc.SuperUserAuthenticator;
import com.dalralin.util.xmlrpc.BaseErrorCodeMapper;
import com.dalralin.util.xmlrpc.RpcServlet;
import com.dalralin.util.xmlrpc.XmlRpcHandlerRegistry;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/** The servlet of the service-provider API: it registers the Host, Volume,
 *	User, DiskSafe, BackupTask and MySQLInstance APIs, each under its
 *	handler name, checks the caller's credentials (SuperUserAuthenticator)
 *	and gives every call a new handler that knows the calling user.
 */
public class RpcServiceProviderApiServlet
	extends RpcServlet
{
	private static final long serialVersionUID = 1L;

	/** Creates a handler per call and resolves its calling user. */
	protected static class ApiProcessorFactoryFactory
		extends RequestProcessorFactoryFactory.RequestSpecificProcessorFactoryFactory
	{
		@Override
		protected Object getRequestProcessor(Class pClass, XmlRpcRequest pRequest) throws XmlRpcException
		{
			Object handler = super.getRequestProcessor(pClass, pRequest);
			if (handler instanceof BaseApi) {
				((BaseApi) handler).init(pRequest);
			}
			return handler;
		}
	}

	/** The API handlers, each registered under its handler name. */
	protected static BaseApi[] createApis()
	{
		return new BaseApi[] { new HostApi(), new VolumeApi(), new UserApi(), new DiskSafeApi(),
				new BackupTaskApi(), new MySQLInstanceApi() };
	}

	@Override
	protected TypeFactory newTypeFactory(XmlRpcServletServer pServer)
	{
		return new ClusterTypeFactory(pServer);
	}

	@Override
	protected boolean isEnabledForExtensions()
	{
		return true;
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException
	{
		XmlRpcHandlerRegistry mapping = new XmlRpcHandlerRegistry();
		BaseErrorCodeMapper.setInstance(new ErrorCodeMapper());
		mapping.setRequestProcessorFactoryFactory(new ApiProcessorFactoryFactory());
		for (BaseApi api : createApis()) {
			mapping.registerHandler(api.getHandlerName(), api.getClass());
		}
		mapping.setAuthenticationHandler(new SuperUserAuthenticator());
		return mapping;
	}
}
