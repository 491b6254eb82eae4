package com.dalralin.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import com.dalralin.backup.server.web.WebServer;

/**
 * The server's SSL key store and certificate parsing.
 */
public class SslKeyUtil
{
	private SslKeyUtil()
	{
	}

	/**
	 * @return the path of the key store that holds the server's SSL key.
	 */
	public static String getKeyStorePath()
	{
		return WebServer.keyStoreName;
	}

	/**
	 * @return the key store that SSL listeners take their key from (its path).
	 */
	public static String getSslKey()
	{
		return getKeyStorePath();
	}

	/**
	 * @return the password of the key store and of its key, that the web server's SSL connector takes.
	 */
	public static String getKeyStorePassword()
	{
		return WebServer.strings[37];
	}

	/**
	 * Parses an X.509 certificate in PEM (or base64 DER) text.
	 * @throws CertificateException if the text holds no certificate.
	 */
	public static X509Certificate parseCertificate(String text)
		throws CertificateException
	{
		if (text == null)
		{
			throw new CertificateException("No certificate");
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(
			new ByteArrayInputStream(text.trim().getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
	}
}
