package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.ServerException;
import com.dalralin.util.SslKeyUtil;

import org.apache.log4j.Logger;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.ServletHandler;

/** Base of the XML-RPC servers: a Jetty HTTP server with the listeners and
 *	the servlet handler that a subclass creates, in one root context.
 */
public abstract class BaseRpcServer
{
	private static Logger logger = Logger.getLogger(BaseRpcServer.class.getName());

	/** Context path of the servlet handler. */
	public static final String ROOT_CONTEXT = "/";

	protected final String name;
	private HttpServer server;

	protected BaseRpcServer(String name)
	{
		this.name = name;
	}

	/** The key store of the server's SSL key. */
	public static String getKeyStoreFile()
	{
		return SslKeyUtil.getKeyStorePath();
	}

	/** The servlet handler holding the server's servlet. */
	protected abstract ServletHandler createServletHandler();

	/** The plain HTTP listener, or null for none. */
	protected abstract SocketListener createHttpListener();

	/** The SSL listener, or null for none. */
	protected abstract SslListener createSslListener();

	/** A plain HTTP listener on the port. */
	protected SocketListener newHttpListener(int port)
	{
		SocketListener listener = new SocketListener();
		listener.setPort(port);
		listener.setName(name);
		return listener;
	}

	/** An SSL listener on the port, with the server key of the key store.
	 *	@param trust the trust settings of the peers
	 *	@param needClientAuth true if clients must send a certificate
	 */
	protected SslListener newSslListener(int port, String keyStore, SslParams trust, boolean needClientAuth)
	{
		SslListener listener = new SslListener();
		listener.setPort(port);
		listener.setName(name);
		listener.setKeyPassword(SslKeyUtil.getKeyStorePassword());
		listener.setKeystore(keyStore);
		listener.setPassword(SslKeyUtil.getKeyStorePassword());
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}

	/** Starts the server with its listeners and servlet handler. */
	public synchronized void start() throws ServerException
	{
		HttpServer httpServer = new HttpServer();
		SocketListener httpListener = createHttpListener();
		if (httpListener != null) {
			httpServer.addListener(httpListener);
		}
		SslListener sslListener = createSslListener();
		if (sslListener != null) {
			httpServer.addListener(sslListener);
		}
		HttpContext context = httpServer.addContext(ROOT_CONTEXT);
		context.addHandler(createServletHandler());
		try {
			httpServer.start();
		} catch (Exception e) {
			try {
				httpServer.stop();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
			throw new ServerException("Cannot start the RPC server " + name, e);
		}
		server = httpServer;
		logger.info("RPC server " + name + " started");
	}

	/** Stops the server. */
	public synchronized void stop()
	{
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
		logger.info("RPC server " + name + " stopped");
	}

	public synchronized boolean isStarted()
	{
		return server != null && server.isStarted();
	}
}
