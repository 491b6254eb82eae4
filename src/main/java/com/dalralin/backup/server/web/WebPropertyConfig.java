package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/** Configuration category "Web server" of the web UI's settings page. */
public class WebPropertyConfig extends PropertyConfig
{
	public static final String CATEGORY = "Web server";

	@Override
	public String getCategory()
	{
		return CATEGORY;
	}

	@Override
	public void applyProperties(Properties props, Hashtable results)
	{
		for (Iterator it = getConfigOptions().iterator(); it.hasNext();) {
			String name = ((ConfigOption) it.next()).getName();
			updateConfigOption(name, props.getProperty(name), results);
		}
	}
}
