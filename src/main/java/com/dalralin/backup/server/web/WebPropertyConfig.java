package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/** Configuration category "Web server" of the web UI's settings page. */
public class WebPropertyConfig extends PropertyConfig
{
	private static Logger logger = Logger.getLogger(WebPropertyConfig.class.getName());

	public static final String CATEGORY = "Web server";

	@Override
	public String getCategory()
	{
		return CATEGORY;
	}

	/** Saves the options and applies those that changed to the running web server, if any. */
	@Override
	public void applyProperties(Properties props, Hashtable results)
	{
		Set<String> changed = new HashSet<String>();
		for (Iterator it = getConfigOptions().iterator(); it.hasNext();) {
			String name = ((ConfigOption) it.next()).getName();
			if (updateConfigOption(name, props.getProperty(name), results)) {
				changed.add(name);
			}
		}
		WebServer server = WebServer.instance;
		if (server == null || changed.isEmpty()) {
			return;
		}
		String[] s = WebServer.strings;
		try {
			if (changed.contains(s[5])) {
				server.updateSecurityHandler();
			}
			if (changed.contains(s[6])) {
				server.updateSecurityFlag();
			}
			if (changed.contains(s[16])) {
				server.updateRequestLog();
			}
			if (changed.contains(s[29]) || changed.contains(s[0])) {
				server.reloadSslConnector();
			}
			if (changed.contains(s[35]) || changed.contains(s[20])) {
				server.reloadHttpConnector();
			}
			if (changed.contains(s[2]) || changed.contains(s[10])) {
				server.updateHttpConnector();
			}
		} catch (Exception e) {
			logger.error("Cannot apply the web options to the running web server", e);
		}
	}
}
