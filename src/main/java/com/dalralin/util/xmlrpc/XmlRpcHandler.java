package com.dalralin.util.xmlrpc;

/** Same as {@link XmlRpcService}.
 */
public interface XmlRpcHandler
	extends XmlRpcService
{
}
