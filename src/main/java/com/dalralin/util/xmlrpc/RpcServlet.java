package com.dalralin.util.xmlrpc;

import javax.servlet.ServletConfig;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/** An XML-RPC servlet whose subclasses choose the type factory and
 * whether the XML-RPC extensions are on.
 */
public class RpcServlet
	extends XmlRpcServlet
{
	private static final long serialVersionUID = 1L;

	/** The type factory of the server. */
	protected TypeFactory newTypeFactory(XmlRpcServletServer server)
	{
		return new TypeFactoryImpl(server);
	}

	/** True to enable the XML-RPC extensions (nil, long, serializable...). */
	protected boolean isEnabledForExtensions()
	{
		return false;
	}

	@Override
	protected XmlRpcServletServer newXmlRpcServer(ServletConfig config)
		throws XmlRpcException
	{
		XmlRpcServletServer server = super.newXmlRpcServer(config);
		server.setTypeFactory(newTypeFactory(server));
		((XmlRpcServerConfigImpl) server.getConfig()).setEnabledForExtensions(isEnabledForExtensions());
		return server;
	}
}
