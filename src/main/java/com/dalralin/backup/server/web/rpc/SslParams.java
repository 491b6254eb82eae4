package com.dalralin.backup.server.web.rpc;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** Trust manager of the cluster's RPC clients and servers: it accepts a
 *	peer whose certificates are all within their validity period. The two
 *	values (a mode and a level) are those the callers give; they are kept
 *	as given.
 */
public class SslParams
	implements X509TrustManager
{
	private final int mode;
	private final int level;

	public SslParams(int mode, int level)
	{
		this.mode = mode;
		this.level = level;
	}

	public int getMode()
	{
		return mode;
	}

	public int getLevel()
	{
		return level;
	}

	private static void checkValid(X509Certificate[] chain) throws CertificateException
	{
		if (chain == null || chain.length == 0) {
			throw new CertificateException("No certificate");
		}
		for (X509Certificate c : chain) {
			c.checkValidity();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		checkValid(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		checkValid(chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}
}
