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
import org.mortbay.Rb.Rgb;
import org.mortbay.Rb.Rhb;
import org.mortbay.Rb.Rib;
import org.mortbay.Rb.Rmb;
import org.mortbay.Rb.Rz;
import org.mortbay.Rc.Ra.Re;
import org.mortbay.Rc.Ra.Rs;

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
	public static final Long maxUploadSize = 50L * 1024L * 1024L; //50 MBytes
	public static final String[] cipherSuites = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
	};
	
	public static WebServer instance;

	private Rhb server;
	private Rib httpConnector;
	private Rs securityHandler;
	private Rz requestLog;
	private Rmb sslConnector;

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

		int port = Integer.getInteger(strings[35], -1);
		int sslPort = Integer.getInteger(strings[29], -1);
		int minThreads = Integer.getInteger(strings[2], 10);
		int maxThreads = Integer.getInteger(strings[10], 500);
		int sslSecurityLevel = Integer.getInteger(strings[5], -1);
		boolean enablePortSwitch = Boolean.getBoolean(strings[6]);
		boolean isSslEnabled = Boolean.getBoolean(strings[0]);
		boolean httpOnly = Boolean.getBoolean(strings[20]);

		server = new Rhb();
		
		if (isSslEnabled) {
			sslConnector = new Rmb();
			sslConnector.Ra(sslPort);
			sslConnector.Rb(minThreads);
			sslConnector.Rc(maxThreads);
			sslConnector.setKeyPassword(strings[37]);
			sslConnector.Ri(SslKeyUtil.getKeyStorePath());
			sslConnector.Rj(strings[7]);
			sslConnector.setPassword(strings[37]);
			
			sslConnector.Rb(strings[32]);
			sslConnector.Ra(cipherSuites);
		
			server.Ra(sslConnector);

			logger.info(strings[11] + sslPort);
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
			
			httpConnector = new Rib();
			httpConnector.Ra(port);
			httpConnector.Rb(minThreads);
			httpConnector.Rc(maxThreads);
			httpConnector.Rb(strings[24]);
			server.Ra(httpConnector);
			
			logger.info(strings[36] + port);
			if (showExceptions != 0) {
				logger.info(strings[18]);
			}
		} else {
			logger.info(strings[18]);
		}

		requestLog = new Rz();
		requestLog.Ra(System.getProperty(strings[12]) + File.separator + dataFileName);
		requestLog.Ra(PropertyConfig.getIntegerProperty(strings[16]));

		Rgb context = server.Rb(strings[8]);

		securityHandler = new Rs();
		securityHandler.Ra(new Re(new SecureRandom()));
		securityHandler.Ra(sslSecurityLevel);
		securityHandler.Rb(enablePortSwitch);
		context.Ra(securityHandler);
		securityHandler.Rc(true);
		securityHandler.Rb(resourceBase, strings[34], servletClassName);
		context.Ra(new org.mortbay.Rb.Rb.Ri());
		context.Ra(strings[14], new ErrorHandler());
		context.Ra(requestLog);

		Rgb imageContext = server.Rb(strings[38]);
		imageContext.Rr(System.getProperty(strings[22]));
		imageContext.Ra(new ConfigurableExpiryHandler(new String[] {strings[13], strings[27]}));
		
		org.mortbay.Rb.Rb.Rm rh = new org.mortbay.Rb.Rb.Rm();
		rh.Ra(false);
		imageContext.Ra(rh);
		
		imageContext.Ra(new org.mortbay.Rb.Rb.Ri());
		imageContext.Ra(strings[14], new ErrorHandler());
		imageContext.Ra(requestLog);

		Rgb uselessContext = new Rgb();
		uselessContext.Rb("");
		org.mortbay.Rb.Rb.Re psh = new org.mortbay.Rb.Rb.Re();
		psh.Ra(strings[21], strings[19]);
		psh.Ra(strings[17], strings[19]);
		psh.Ra(strings[28], strings[26]);
		psh.Ra(strings[23], strings[26]);
		psh.Ra(strings[15], strings[40]);		
		psh.Ra(strings[34], strings[39]);
		psh.Rb_4(strings[39]);
		psh.Ra(true);
		uselessContext.Ra(psh);
		server.Ra(uselessContext);

		System.setProperty(strings[31], strings[3]);

		try {
			server.Ra();
		} catch (Exception e) {
			logger.error(strings[4], e);
			throw new WebException(strings[9], e);
		}

		instance = this;
	}

	public void stop() {
		if (server != null) {
			try {
				server.Rb_3();
			} catch (Exception e) {
			}
		}
	}

	protected void reloadHttpConnector() throws Exception {
		// If new port is different then current port then set port
		Rib newHttpConnector = null;

		int port = PropertyConfig.getIntegerProperty(strings[35]);
		boolean httpOnly = Boolean.getBoolean(strings[20]);

		boolean changePort = true;
		if (httpConnector != null) {
			if (port == httpConnector.Rc_3())
				changePort = false;
		}

		if (changePort && httpOnly) {
			logger.warn(strings[57] + port);
			newHttpConnector = new Rib();
			newHttpConnector.Rb(strings[24]);
			newHttpConnector.Ra(port);
			newHttpConnector.Rb(PropertyConfig.getIntegerProperty(strings[2]));
			newHttpConnector.Rc(PropertyConfig.getIntegerProperty(strings[10]));
			newHttpConnector.Ra();
			server.Ra(newHttpConnector);

			logger.warn(strings[58] + newHttpConnector.Rc_3());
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
					httpConnector.Rb_3();
				} catch (InterruptedException e) {
				}
				server.Rb(httpConnector);

				logger.warn(strings[55] + httpConnector.Rc_3());

			}

			httpConnector = newHttpConnector;
		}
	}

	protected void reloadSslConnector() throws Exception {
		// If new port is different then current port then set port
		Rmb newSslConnector = null;

		int port = PropertyConfig.getIntegerProperty(strings[29]);
		boolean sslEnabled = Boolean.getBoolean(strings[0]);

		boolean changePort = true;
		if (sslConnector != null) {
			if (port == sslConnector.Rc_3())
				changePort = false;
		}

		if (changePort && sslEnabled) {
			logger.warn(strings[52] + port);
			newSslConnector = new Rmb();
			newSslConnector.Rb(strings[32]);
			newSslConnector.Ra(port);

			configureSslConnector(newSslConnector);

			newSslConnector.Ra();
			server.Ra(newSslConnector);

			logger.warn(strings[54] + newSslConnector.Rc_3());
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
					sslConnector.Rb_3();
				} catch (InterruptedException e) {
				}
				server.Rb(sslConnector);

				logger.warn(strings[53] + sslConnector.Rc_3());

			}

			sslConnector = newSslConnector;
		}
	}

	private void configureSslConnector(Rmb connector) {
		connector.Rb(PropertyConfig.getIntegerProperty(strings[2]));
		connector.Rc(PropertyConfig.getIntegerProperty(strings[10]));
		connector.setKeyPassword(strings[37]);
		connector.Ri(SslKeyUtil.getKeyStorePath());
		connector.Rj(strings[7]);
		connector.setPassword(strings[37]);
	}

	protected void updateHttpConnector() {
		int newValue = PropertyConfig.getIntegerProperty(strings[2]);
		httpConnector.Rb(newValue);

		newValue = PropertyConfig.getIntegerProperty(strings[10]);
		httpConnector.Rc(newValue);
	}

	protected void updateSecurityHandler() {
		int newValue = PropertyConfig.getIntegerProperty(strings[5]);
		securityHandler.Ra(newValue);
	}

	protected void updateSecurityFlag() {
		boolean newValue = PropertyConfig.getBooleanProperty(strings[6]);
		securityHandler.Rb(newValue);
	}

	protected void updateRequestLog() {
		requestLog.Ra(PropertyConfig.getIntegerProperty(strings[16]));
	}

	// Single-character values get their only character flipped before decoding
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x15;
		}
		return chars;
	}

	// Reverses the rolling five-byte XOR mask on a string constant
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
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
		return new String(chars).intern();
	}
}
