package com.dalralin.util.xmlrpc;

/** Makes clients of XML-RPC service interfaces.
 */
public interface RpcClientFactory
{
	/** A client of the interface: calls on it run on the server. */
	public Object getClient(Class iface);
}
