package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;

/** Makes the XML-RPC faults of exceptions.
 */
public final class RpcExceptions
{
	private RpcExceptions()
	{
	}

	/** A fault with the code of the exception class, or of its nearest
	 * superclass that has one.
	 */
	public static XmlRpcException createException(Class clazz, String message, Throwable cause)
	{
		BaseErrorCodeMapper mapper = BaseErrorCodeMapper.getInstance();
		int code = BaseErrorCodeMapper.UNKNOWN_ERROR;
		for (Class c = clazz; c != null && code == BaseErrorCodeMapper.UNKNOWN_ERROR; c = c.getSuperclass())
		{
			code = mapper.getErrorCode(c);
		}
		return new XmlRpcException(code, message, cause);
	}
}
