package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.ServerException;
import com.dalralin.util.SslKeyUtil;

import org.apache.log4j.Logger;
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rc.Ra.Rs;

/** Base of the XML-RPC servers: a Jetty HTTP server with the listeners and
 *	the servlet handler that a subclass creates, in one root context.
 */
public abstract class BaseRpcServer
{
	private static Logger logger = Logger.getLogger(BaseRpcServer.class.getName());

	/** Context path of the servlet handler. */
	public static final String ROOT_CONTEXT = "/";

	protected final String name;
	private Rhb server;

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
	protected abstract Rs createServletHandler();

	/** The plain HTTP listener, or null for none. */
	protected abstract Rib createHttpListener();

	/** The SSL listener, or null for none. */
	protected abstract Rmb createSslListener();

	/** A plain HTTP listener on the port. */
	protected Rib newHttpListener(int port)
	{
		Rib listener = new Rib();
		listener.Ra(port);
		listener.Rb(name);
		return listener;
	}

	/** An SSL listener on the port, with the server key of the key store.
	 *	@param trust the trust settings of the peers
	 *	@param needClientAuth true if clients must send a certificate
	 */
	protected Rmb newSslListener(int port, String keyStore, SslParams trust, boolean needClientAuth)
	{
		Rmb listener = new Rmb();
		listener.Ra(port);
		listener.Rb(name);
		listener.setKeyPassword(SslKeyUtil.getKeyStorePassword());
		listener.Ri(keyStore);
		listener.setPassword(SslKeyUtil.getKeyStorePassword());
		listener.setNeedClientAuth(needClientAuth);
		return listener;
	}

	/** Starts the server with its listeners and servlet handler. */
	public synchronized void start() throws ServerException
	{
		Rhb httpServer = new Rhb();
		Rib httpListener = createHttpListener();
		if (httpListener != null) {
			httpServer.Ra(httpListener);
		}
		Rmb sslListener = createSslListener();
		if (sslListener != null) {
			httpServer.Ra(sslListener);
		}
		Rgb context = httpServer.Rb(ROOT_CONTEXT);
		context.Ra(createServletHandler());
		try {
			httpServer.Ra();
		} catch (Exception e) {
			try {
				httpServer.Rb_3();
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
			server.Rb_3();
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
