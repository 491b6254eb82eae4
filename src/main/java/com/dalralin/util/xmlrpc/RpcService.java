package com.dalralin.util.xmlrpc;

/** Same as {@link XmlRpcService}.
 */
public interface RpcService
	extends XmlRpcService
{
}
