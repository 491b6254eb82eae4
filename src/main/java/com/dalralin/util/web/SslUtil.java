package com.dalralin.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** SSL helpers.
 */
public class SslUtil
{
	/** A socket factory that hands on to another one. Unless told to keep
	 * the default cipher suites, its sockets enable every suite the factory
	 * supports.
	 */
	public static class WrappedSocketFactory
		extends SSLSocketFactory
	{
		private final SSLSocketFactory factory;
		private final boolean useDefaultCiphers;

		public WrappedSocketFactory(SSLSocketFactory factory, boolean useDefaultCiphers)
		{
			this.factory = factory;
			this.useDefaultCiphers = useDefaultCiphers;
		}

		private Socket wrap(Socket socket)
		{
			if (!this.useDefaultCiphers && socket instanceof SSLSocket)
			{
				((SSLSocket) socket).setEnabledCipherSuites(this.factory.getSupportedCipherSuites());
			}
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			return this.useDefaultCiphers ? this.factory.getDefaultCipherSuites()
				: this.factory.getSupportedCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			return this.factory.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket()
			throws IOException
		{
			return wrap(this.factory.createSocket());
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException
		{
			return wrap(this.factory.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port)
			throws IOException
		{
			return wrap(this.factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException
		{
			return wrap(this.factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port)
			throws IOException
		{
			return wrap(this.factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException
		{
			return wrap(this.factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
