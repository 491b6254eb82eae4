package com.dalralin.util.xmlrpc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Host name check of the cluster's HTTPS connections. Cluster nodes are
 * reached by whatever name or address the cluster knows them by, and their
 * certificates are checked by the connection's trust manager, so the name
 * is not checked against the certificate.
 */
public class RpcHostnameVerifier
	implements HostnameVerifier
{
	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		return true;
	}
}
