/*
 * Builds, starts and reconfigures an embedded Jetty HTTP server for the backup server's web
 * interface. start() first configures Velocity, then reads system properties to set up an SSL
 * listener, a plain listener or both. It then adds three contexts: one for servlets with hashed
 * sessions, one for static resources with expiry headers, and one that forwards paths. Finally it
 * starts the server and publishes itself in the static instance. Later reload and update calls
 * read PropertyConfig and change the live listeners, session handler and request log, so they
 * depend on start() having built those objects first. Every constant string comes from decode()
 * when the class loads.
 */
package com.dalralin.backup.server.web;

import com.dalralin.backup.server.OSCheck;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.web.handler.ErrorHandler;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.SslKeyUtil;
import com.dalralin.util.web.ConfigurableExpiryHandler;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.VelocityLogger;

import java.io.File;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.app.Velocity;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpServer;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SslListener;
import org.mortbay.jetty.servlet.HashSessionManager;
import org.mortbay.jetty.servlet.ServletHandler;

public class WebServer {
	private static Logger logger = Logger.getLogger(WebServer.class.getName());

	public static final String keyStoreName = decode(toChars(""));
	public static final String dataFileName = decode(toChars(""));

	public static final boolean enabled = true;
	public static final boolean disabled = false;
	public static final String defaultPrefix = "";
	public static final String resourceBase = decode(toChars(""));
	public static final String servletClassName = R1Servlet.class.getName();
	public static final String velocityLoggerClassName = VelocityLogger.class.getName();
	public static final String velocityLogPath = decode(toChars(""));
	public static final String velocityTemplatePath = decode(toChars(""));
	public static final String emptyValue = "";
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes; start() publishes this as a system property string.
	 */
	public static final Long maxUploadSize = 50L * 1024L * 1024L; //50 MBytes
	public static final String[] cipherSuites = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
	};
	
	/**
	 * Assigned only after server.start() succeeds, so a failed start leaves it unchanged.
	 */
	public static WebServer instance;

	private HttpServer server;
	private SocketListener httpConnector;
	private ServletHandler securityHandler;
	private NCSARequestLog requestLog;
	private SslListener sslConnector;

	/**
	 * Holds the 59 decoded constants; the methods below look up property keys, names and log
	 * messages by fixed index, so reordering entries changes behaviour everywhere.
	 */
	public static final String[] strings;

	// Masked string constants, decoded once when the class loads
	static {
		String[] values = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		for (int i = 0; i < values.length; i++) {
			// Each entry is replaced in place with its decoded value before the array is published
			// through the final field.
			values[i] = decode(toChars(values[i]));
		}
		strings = values;
	}
	
	public void initVelocity() throws Exception {
		Properties p = new Properties();
		p.setProperty(strings[42], strings[48]);
		p.setProperty(strings[43], velocityLoggerClassName);
		p.setProperty(strings[45], velocityTemplatePath);
		p.setProperty(strings[49], emptyValue);
		p.setProperty(strings[50], velocityLogPath);
		p.setProperty(strings[41], emptyValue);
		// Entries 44 and 47 get one pair of values on Unix when showVelocityExceptions is zero.
		// They get the swapped pair on Unix when it is nonzero, and always on other systems.
		if (OSCheck.isUnix()) { 
			p.setProperty(strings[47], strings[46]);
			p.setProperty(strings[44], strings[3]);
			if (WebContext.showVelocityExceptions != 0) {
				p.setProperty(strings[47], strings[3]); 
				p.setProperty(strings[44], strings[46]);
			}
		} else {
			p.setProperty(strings[47], strings[3]);
			p.setProperty(strings[44], strings[46]);
		}
		// Velocity.init configures the static Velocity singleton, which the rest of the web layer
		// renders through.
		Velocity.init(p);
	}

	public void start() throws WebException {
		int showExceptions = WebContext.showVelocityExceptions;
		Boolean.getBoolean(strings[6]);
		
		try {
			initVelocity();
		} catch (Exception e) {
			throw new WebException(strings[25], e);
		}

		System.setProperty(strings[30], new Long(maxUploadSize).toString());

		// Both ports default to -1 when the system property is absent; the plain port gets a
		// default of 80 only in the fallback below.
		int port = Integer.getInteger(strings[35], -1);
		int sslPort = Integer.getInteger(strings[29], -1);
		int minThreads = Integer.getInteger(strings[2], 10);
		int maxThreads = Integer.getInteger(strings[10], 500);
		int sslSecurityLevel = Integer.getInteger(strings[5], -1);
		boolean enablePortSwitch = Boolean.getBoolean(strings[6]);
		boolean isSslEnabled = Boolean.getBoolean(strings[0]);
		boolean httpOnly = Boolean.getBoolean(strings[20]);

		server = new HttpServer();
		
		if (isSslEnabled) {
			sslConnector = new SslListener();
			sslConnector.setPort(sslPort);
			sslConnector.setMinThreads(minThreads);
			sslConnector.setMaxThreads(maxThreads);
			sslConnector.setKeyPassword(strings[37]);
			sslConnector.setKeystore(SslKeyUtil.getKeyStorePath());
			sslConnector.setKeystoreType(strings[7]);
			sslConnector.setPassword(strings[37]);
			
			sslConnector.setName(strings[32]);
			sslConnector.setCipherSuites(cipherSuites);
		
			server.addListener(sslConnector);

			logger.info(strings[11] + sslPort);
			// ScreenState.counter is bumped only when SSL is enabled and Velocity exceptions are
			// shown.
			if (showExceptions != 0) {
				ScreenState.counter++;
				logger.info(strings[33]);
			}
		} else {
			logger.info(strings[33]);
		}

		// If http is the only allowed port then ignore the isSslEnabled flag.
		if (httpOnly || !isSslEnabled) {
			if (!httpOnly) {
				port = Integer.getInteger(strings[35], 80);
				logger.warn(strings[1] + port);
			}
			
			httpConnector = new SocketListener();
			httpConnector.setPort(port);
			httpConnector.setMinThreads(minThreads);
			httpConnector.setMaxThreads(maxThreads);
			httpConnector.setName(strings[24]);
			server.addListener(httpConnector);
			
			logger.info(strings[36] + port);
			if (showExceptions != 0) {
				logger.info(strings[18]);
			}
		} else {
			logger.info(strings[18]);
		}

		// One request log object is shared by the servlet and image contexts; updateRequestLog()
		// later changes its retention days in place.
		requestLog = new NCSARequestLog();
		requestLog.setFilename(System.getProperty(strings[12]) + File.separator + dataFileName);
		requestLog.setRetainDays(PropertyConfig.getIntegerProperty(strings[16]));

		HttpContext context = server.addContext(strings[8]);

		securityHandler = new ServletHandler();
		// Session ids are drawn from a SecureRandom.
		securityHandler.setSessionManager(new HashSessionManager(new SecureRandom()));
		securityHandler.setSessionInactiveInterval(sslSecurityLevel);
		securityHandler.setServeDynamicSystemServlets(enablePortSwitch);
		context.addHandler(securityHandler);
		securityHandler.setAutoInitializeServlets(true);
		securityHandler.addServlet(resourceBase, strings[34], servletClassName);
		// Jetty runs a context's handlers in the order they were added, so this NotFoundHandler
		// answers only requests the servlet handler left unhandled.
		context.addHandler(new org.mortbay.http.handler.NotFoundHandler());
		context.setAttribute(strings[14], new ErrorHandler());
		context.setRequestLog(requestLog);

		HttpContext imageContext = server.addContext(strings[38]);
		imageContext.setResourceBase(System.getProperty(strings[22]));
		// The expiry handler runs before ResourceHandler; directory listing is turned off, and
		// unmatched paths fall through to NotFoundHandler.
		imageContext.addHandler(new ConfigurableExpiryHandler(new String[] {strings[13], strings[27]}));
		
		org.mortbay.http.handler.ResourceHandler rh = new org.mortbay.http.handler.ResourceHandler();
		rh.setDirAllowed(false);
		imageContext.addHandler(rh);
		
		imageContext.addHandler(new org.mortbay.http.handler.NotFoundHandler());
		imageContext.setAttribute(strings[14], new ErrorHandler());
		imageContext.setRequestLog(requestLog);

		// The forward context has an empty path and is added last. It rewrites the listed paths
		// and the root to targets in the other contexts.
		HttpContext forwardContext = new HttpContext();
		forwardContext.setContextPath("");
		org.mortbay.http.handler.ForwardHandler forwardHandler = new org.mortbay.http.handler.ForwardHandler();
		forwardHandler.addForward(strings[21], strings[19]);
		forwardHandler.addForward(strings[17], strings[19]);
		forwardHandler.addForward(strings[28], strings[26]);
		forwardHandler.addForward(strings[23], strings[26]);
		forwardHandler.addForward(strings[15], strings[40]);		
		forwardHandler.addForward(strings[34], strings[39]);
		forwardHandler.setRootForward(strings[39]);
		forwardHandler.setHandleQueries(true);
		forwardContext.addHandler(forwardHandler);
		server.addContext(forwardContext);

		System.setProperty(strings[31], strings[3]);

		try {
			// If startup fails the error is logged and wrapped; the fields already built stay set,
			// so stop() can still be called.
			server.start();
		} catch (Exception e) {
			logger.error(strings[4], e);
			throw new WebException(strings[9], e);
		}

		instance = this;
	}

	public void stop() {
		// Does nothing if start() never reached creating the server; exceptions thrown while
		// stopping are discarded.
		if (server != null) {
			try {
				server.stop();
			} catch (Exception e) {
			}
		}
	}

	protected void reloadHttpConnector() throws Exception {
		// If new port is different then current port then set port
		SocketListener newHttpConnector = null;

		// Unlike start(), this reads the port and thread counts from PropertyConfig with no
		// defaults.
		int port = PropertyConfig.getIntegerProperty(strings[35]);
		boolean httpOnly = Boolean.getBoolean(strings[20]);

		boolean changePort = true;
		if (httpConnector != null) {
			if (port == httpConnector.getPort())
				changePort = false;
		}

		// The new listener is started and added before the old one is removed, so when the port
		// changes both are briefly open.
		if (changePort && httpOnly) {
			logger.warn(strings[57] + port);
			newHttpConnector = new SocketListener();
			newHttpConnector.setName(strings[24]);
			newHttpConnector.setPort(port);
			newHttpConnector.setMinThreads(PropertyConfig.getIntegerProperty(strings[2]));
			newHttpConnector.setMaxThreads(PropertyConfig.getIntegerProperty(strings[10]));
			newHttpConnector.start();
			server.addListener(newHttpConnector);

			logger.warn(strings[58] + newHttpConnector.getPort());
		}

		if (!httpOnly) {
			logger.warn(strings[56]);
		}

		// we dont need to restart if the port is the same, do nothing
		if (!changePort && httpOnly) {
			// do nothing
		} else {
			if (httpConnector != null) {
				try {
					// An interrupted stop is ignored; the listener is still removed from the
					// server.
					httpConnector.stop();
				} catch (InterruptedException e) {
				}
				server.removeListener(httpConnector);

				logger.warn(strings[55] + httpConnector.getPort());

			}

			httpConnector = newHttpConnector;
		}
	}

	protected void reloadSslConnector() throws Exception {
		// If new port is different then current port then set port
		SslListener newSslConnector = null;

		int port = PropertyConfig.getIntegerProperty(strings[29]);
		boolean sslEnabled = Boolean.getBoolean(strings[0]);

		boolean changePort = true;
		if (sslConnector != null) {
			if (port == sslConnector.getPort())
				changePort = false;
		}

		// Follows the same swap rules as reloadHttpConnector, keyed on the SSL-enabled flag
		// instead of httpOnly.
		if (changePort && sslEnabled) {
			logger.warn(strings[52] + port);
			newSslConnector = new SslListener();
			newSslConnector.setName(strings[32]);
			newSslConnector.setPort(port);

			configureSslConnector(newSslConnector);

			newSslConnector.start();
			server.addListener(newSslConnector);

			logger.warn(strings[54] + newSslConnector.getPort());
		}

		if (!sslEnabled) {
			logger.warn(strings[51]);
		}

		// we dont need to restart if the port is the same, do nothing
		if (!changePort && sslEnabled) {
			// do nothing
		} else {
			if (sslConnector != null) {
				try {
					sslConnector.stop();
				} catch (InterruptedException e) {
				}
				server.removeListener(sslConnector);

				logger.warn(strings[53] + sslConnector.getPort());

			}

			sslConnector = newSslConnector;
		}
	}

	/**
	 * Applies the same thread, keystore and cipher settings that start() sets inline, minus the
	 * name and port.
	 */
	private void configureSslConnector(SslListener connector) {
		connector.setMinThreads(PropertyConfig.getIntegerProperty(strings[2]));
		connector.setMaxThreads(PropertyConfig.getIntegerProperty(strings[10]));
		connector.setKeyPassword(strings[37]);
		connector.setKeystore(SslKeyUtil.getKeyStorePath());
		connector.setKeystoreType(strings[7]);
		connector.setPassword(strings[37]);
		connector.setCipherSuites(cipherSuites);
	}

	/**
	 * Needs a plain listener to exist, so it relies on start() or a reload having left
	 * httpConnector set.
	 */
	protected void updateHttpConnector() {
		int newValue = PropertyConfig.getIntegerProperty(strings[2]);
		httpConnector.setMinThreads(newValue);

		newValue = PropertyConfig.getIntegerProperty(strings[10]);
		httpConnector.setMaxThreads(newValue);
	}

	protected void updateSecurityHandler() {
		// Pushes a new session inactivity interval into the live handler; existing sessions are
		// managed by the same handler.
		int newValue = PropertyConfig.getIntegerProperty(strings[5]);
		securityHandler.setSessionInactiveInterval(newValue);
	}

	protected void updateSecurityFlag() {
		boolean newValue = PropertyConfig.getBooleanProperty(strings[6]);
		securityHandler.setServeDynamicSystemServlets(newValue);
	}

	protected void updateRequestLog() {
		requestLog.setRetainDays(PropertyConfig.getIntegerProperty(strings[16]));
	}

	// Single-character values get their only character flipped before decoding
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		// For a one-character string the character is XORed with 0x15 here and then with decode's
		// first key, 83, a combined XOR of 70.
		if (chars.length == 1) {
			chars[0] ^= 0x15;
		}
		return chars;
	}

	// Reverses the rolling five-byte XOR mask on a string constant
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with position: index 0 uses 83, 1 uses 58, 2 uses 20, 3 uses 8, 4
			// uses 21, and index 5 starts again at 83.
			switch (i % 5) {
				case 0:
					key = 83;
					break;
				case 1:
					key = 58;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 21;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The array is changed in place, and interning makes equal decoded constants share one
		// String instance.
		return new String(chars).intern();
	}
}
