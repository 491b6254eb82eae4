/*
 * Configures the service-provider RPC server by supplying BaseRpcServer with a servlet mapping, a
 * plain HTTP listener on port 8084 and an optional SSL listener on port 8085. The SSL listener is
 * built only when a system property, named by one of the stored strings, is true; otherwise null
 * is returned. The context path and other string constants are built in the static block by
 * xorToString.
 */
package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.web.rpc.SslParams;
import com.dalralin.backup.server.web.rpc.BaseRpcServer;
import com.dalralin.util.SslKeyUtil;

import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

public class RpcServiceProviderApiServer extends BaseRpcServer {
	public static final int XML_RPC_SP_API_SERVER_PORT = 8084;
	public static final int XML_RPC_SP_API_SSL_SERVER_PORT = 8085;

	// Decodes an obfuscated string by xor-ing every char with a repeating 5-value key
	private static final String xorToString(char[] currentChars) {
		// Rewrites the array in place, using a key chosen by index modulo 5 from 69, 28, 8, 91 and
		// 42; for example index 6 gives 6 % 5 = 1 and key 28.
		for (int x = 0; x < currentChars.length; x++) {
			int mod;
			switch (x % 5) {
				case 0:
					mod = 69;
					break;
				case 1:
					mod = 28;
					break;
				case 2:
					mod = 8;
					break;
				case 3:
					mod = 91;
					break;
				default:
					mod = 42;
					break;
			}
			currentChars[x] = (char) (currentChars[x] ^ mod);
		}
		return new String(currentChars).intern();
	  }

	  public RpcServiceProviderApiServer(final String serviceProviderName){
		  super(serviceProviderName);
	  }
	  public RpcServiceProviderApiServer(){
		  // The static block has run before any constructor, so lookupStrings is already filled
		  // here.
		  this(lookupStrings[1]);
	  }
	@Override
	protected ServletHandler createServletHandler(){
		ServletHandler servletHandler = new ServletHandler();
		servletHandler.addServlet(lookupStrings[2], XML_RPC_SP_API_CONTEXT, RpcServiceProviderApiServlet.class.getName() );
		return servletHandler;
	}

	@Override
	protected SocketListener createHttpListener(){
		return newHttpListener( XML_RPC_SP_API_SERVER_PORT );
	}

	@Override
	protected SslListener createSslListener(){
		SslListener sslListener = null;
		// Boolean.getBoolean reads the system property of that name and is true only when its
		// value is "true", ignoring case.
		if( Boolean.getBoolean(lookupStrings[0])) {
			sslListener = newSslListener( RpcServiceProviderApiServer.XML_RPC_SP_API_SSL_SERVER_PORT, SslKeyUtil.getSslKey(), new SslParams(0, 0), false );
	   }
	   return sslListener;
	}

	private static final String[] lookupStrings;

	public static final String XML_RPC_SP_API_CONTEXT;
	static{
		XML_RPC_SP_API_CONTEXT = xorToString("".toCharArray());
		lookupStrings = new String[] {
			xorToString("".toCharArray()),
			xorToString("".toCharArray()),
			xorToString("".toCharArray())
		};
	  }
}
