/*
 * Stand-in for org.apache.xmlrpc.client.XmlRpcSunHttpsTransportFactory, which the code
 * (web.rpc.RpcClientFactoryProvider) uses but Apache XML-RPC 3.1.3 does not have: the
 * HttpURLConnection transport of XML-RPC 3.1.3 (XmlRpcSunHttpTransportFactory) with a host name
 * verifier and an SSL socket factory set on each HTTPS connection.
 */
package org.apache.xmlrpc.client;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class XmlRpcSunHttpsTransportFactory
	extends XmlRpcSunHttpTransportFactory
{
	private final HostnameVerifier hostnameVerifier;
	private final SSLSocketFactory socketFactory;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier,
		SSLSocketFactory socketFactory)
	{
		super(client);
		this.hostnameVerifier = hostnameVerifier;
		this.socketFactory = socketFactory;
	}

	@Override
	public XmlRpcTransport getTransport()
	{
		return new XmlRpcSunHttpTransport(getClient())
		{
			@Override
			protected URLConnection newURLConnection(URL url)
				throws IOException
			{
				URLConnection connection = super.newURLConnection(url);
				if (connection instanceof HttpsURLConnection)
				{
					HttpsURLConnection https = (HttpsURLConnection) connection;
					if (hostnameVerifier != null)
					{
						https.setHostnameVerifier(hostnameVerifier);
					}
					if (socketFactory != null)
					{
						https.setSSLSocketFactory(socketFactory);
					}
				}
				return connection;
			}
		};
	}
}
