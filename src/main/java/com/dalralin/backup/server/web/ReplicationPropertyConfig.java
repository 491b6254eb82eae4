package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/** Configuration category "Replication" of the web UI's settings page. */
public class ReplicationPropertyConfig extends PropertyConfig
{
	public static final String CATEGORY = "Replication";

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
