package com.dalralin.util.xmlrpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

/** Makes proxies of XML-RPC service interfaces over an {@link RpcClient}.
 * A call of method m on a proxy of interface I runs "I.m" on the server
 * (the handler registered under I's name). A fault comes back as the
 * exception of its code if the method declares it, else as the exception
 * of the default fault code if declared, else as an undeclared exception.
 */
public class RpcHandlerClient
	implements RpcClientFactory
{
	private static Logger log = Logger.getLogger(RpcHandlerClient.class.getName());

	private final RpcClient client;
	private final int defaultFaultCode;
	private final TypeConverterFactory typeConverterFactory = new TypeConverterFactoryImpl();

	public RpcHandlerClient(RpcClient client)
	{
		this(client, BaseErrorCodeMapper.UNKNOWN_ERROR);
	}

	public RpcHandlerClient(RpcClient client, int defaultFaultCode)
	{
		this.client = client;
		this.defaultFaultCode = defaultFaultCode;
	}

	/** Same as {@link #createProxy(Class)}. */
	public Object createClient(Class iface)
	{
		return createProxy(iface);
	}

	/** Same as {@link #createProxy(Class)}. */
	@Override
	public Object getClient(Class iface)
	{
		return createProxy(iface);
	}

	public Object createProxy(final Class iface)
	{
		InvocationHandler handler = new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable
			{
				if (method.getDeclaringClass() == Object.class)
				{
					return method.invoke(this, args);
				}
				return call(iface.getName() + "." + method.getName(), method, args);
			}
		};
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, handler);
	}

	private Object call(String name, Method method, Object[] args)
		throws Throwable
	{
		if (this.client.isVerbose() && log.isDebugEnabled())
		{
			log.debug(this.client.getName() + ": " + name);
		}

		Object result;
		try
		{
			result = this.client.execute(name, args == null ? new Object[0] : args);
		}
		catch (XmlRpcException e)
		{
			throw toDeclared(method, e);
		}
		return this.typeConverterFactory.getTypeConverter(method.getReturnType()).convert(result);
	}

	/** The exception a fault becomes for the method. */
	private Throwable toDeclared(Method method, XmlRpcException e)
	{
		BaseErrorCodeMapper mapper = BaseErrorCodeMapper.getInstance();
		if (e.code != BaseErrorCodeMapper.UNKNOWN_ERROR)
		{
			Throwable t = mapper.createThrowable(e.code, e.getMessage(), e);
			if (isDeclared(method, t))
			{
				return t;
			}
		}
		if (this.defaultFaultCode != BaseErrorCodeMapper.UNKNOWN_ERROR)
		{
			Throwable t = mapper.createThrowable(this.defaultFaultCode, e.getMessage(), e);
			if (isDeclared(method, t))
			{
				return t;
			}
		}
		if (isDeclared(method, e))
		{
			return e;
		}
		return new UndeclaredThrowableException(e, e.getMessage());
	}

	private static boolean isDeclared(Method method, Throwable t)
	{
		if (t instanceof RuntimeException || t instanceof Error)
		{
			return true;
		}
		for (Class c : method.getExceptionTypes())
		{
			if (c.isInstance(t))
			{
				return true;
			}
		}
		return false;
	}
}
