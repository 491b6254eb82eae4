package com.dalralin.backup.server.web.rpc;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** Trust manager of a keyed RPC client: it accepts only a server whose
 *	certificate carries the given public key.
 */
public class AuthSession
	extends SslParams
{
	private final PublicKey publicKey;

	public AuthSession(int mode, PublicKey publicKey)
	{
		super(mode, 0);
		this.publicKey = publicKey;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		super.checkServerTrusted(chain, authType);
		if (publicKey == null || !publicKey.equals(chain[0].getPublicKey())) {
			throw new CertificateException("The server's key is not the expected one");
		}
	}
}
