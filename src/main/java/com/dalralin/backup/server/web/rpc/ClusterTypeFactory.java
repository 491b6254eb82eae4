package com.dalralin.backup.server.web.rpc;

import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.webserver.XmlRpcServletServer;

/** Type factory of the cluster RPC servlets (the standard types, with the
 *	extensions the servlets enable: nil and serializable objects).
 */
public class ClusterTypeFactory
	extends TypeFactoryImpl
{
	public ClusterTypeFactory(XmlRpcServletServer server)
	{
		super(server);
	}
}
