package com.dalralin.util.xmlrpc;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

/** Lets an XML-RPC call run if the user name and password of its HTTP
 * basic authentication pass {@link #checkCredentials}.
 */
public abstract class CredentialsAuthenticator
	implements AbstractReflectiveHandlerMapping.AuthenticationHandler
{
	public abstract boolean checkCredentials(String user, String password)
		throws XmlRpcException;

	@Override
	public boolean isAuthorized(XmlRpcRequest request)
		throws XmlRpcException
	{
		if (!(request.getConfig() instanceof XmlRpcHttpRequestConfig))
		{
			return false;
		}
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) request.getConfig();
		return checkCredentials(config.getBasicUserName(), config.getBasicPassword());
	}
}
