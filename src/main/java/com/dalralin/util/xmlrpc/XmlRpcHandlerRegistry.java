package com.dalralin.util.xmlrpc;

import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcInvocationException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;

/** The handlers of an XML-RPC server, each under its name. An exception
 * thrown by a handler becomes a fault with the code of its class (see
 * {@link RpcExceptions}), which {@link RpcHandlerClient} maps back.
 */
public class XmlRpcHandlerRegistry
	extends PropertyHandlerMapping
{
	/** Same as {@link #addHandler(String, Class)}. */
	public void registerHandler(String name, Class handlerClass)
		throws XmlRpcException
	{
		addHandler(name, handlerClass);
	}

	@Override
	protected XmlRpcHandler newXmlRpcHandler(Class handlerClass, Method[] methods)
		throws XmlRpcException
	{
		final XmlRpcHandler handler = super.newXmlRpcHandler(handlerClass, methods);
		return new XmlRpcHandler()
		{
			@Override
			public Object execute(XmlRpcRequest request)
				throws XmlRpcException
			{
				try
				{
					return handler.execute(request);
				}
				catch (XmlRpcInvocationException e)
				{
					Throwable t = e.linkedException;
					throw RpcExceptions.createException(t.getClass(), t.getMessage(), t);
				}
			}
		};
	}
}
