package com.dalralin.util.xmlrpc;

import com.dalralin.util.key.KeyException;

import org.apache.xmlrpc.XmlRpcException;

/** Maps exceptions to XML-RPC fault codes and back. This class knows the
 * codes below 10; a subclass adds its own and hands the rest to this one.
 * The mapper in use is the one given to {@link #setInstance}.
 */
public class BaseErrorCodeMapper
{
	/** A fault without a known exception. */
	public static final int UNKNOWN_ERROR = 0;

	/** {@link KeyException}. */
	public static final int KEY_ERROR = 1;

	private static BaseErrorCodeMapper instance = new BaseErrorCodeMapper();

	/** The mapper that the XML-RPC servers and clients use. */
	public static synchronized BaseErrorCodeMapper getInstance()
	{
		return instance;
	}

	public static synchronized void setInstance(BaseErrorCodeMapper mapper)
	{
		instance = mapper;
	}

	/** The exception of a fault code; an XmlRpcException for an unknown code. */
	public Throwable createThrowable(int code, String m, Throwable cause)
	{
		if (code == KEY_ERROR)
		{
			return new KeyException(m, cause);
		}
		return new XmlRpcException(code, m, cause);
	}

	/** The fault code of an exception class, or {@link #UNKNOWN_ERROR}. */
	public int getErrorCode(Class clazz)
	{
		if (clazz.equals(KeyException.class))
		{
			return KEY_ERROR;
		}
		return UNKNOWN_ERROR;
	}
}
