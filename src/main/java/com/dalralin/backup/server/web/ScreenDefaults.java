package com.dalralin.backup.server.web;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/** Configuration category of the screens' defaults. */
public class ScreenDefaults extends PropertyConfig
{
	public static final String CATEGORY = "Screens";
	/** Property of the default refresh interval of the screens, in milliseconds. */
	public static final String REFRESH_INTERVAL = "screen.refresh.interval";

	/** The value of the property, or -1 when it is not set. */
	public static int getInt(String key)
	{
		return getIntegerProperty(key);
	}

	@Override
	public String getCategory()
	{
		return CATEGORY;
	}

	@Override
	public void initProperties()
	{
		super.initProperties();
		initConfigOption(REFRESH_INTERVAL, "Refresh interval of the screens (ms)", "30000", ConfigOption.NUMBER_TYPE, 0L, Integer.MAX_VALUE);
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
