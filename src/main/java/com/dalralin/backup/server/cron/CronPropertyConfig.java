package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The option category of the scheduler. The scheduler reads no options of
 * its own, so the category holds none.
 */
public class CronPropertyConfig extends PropertyConfig {
	public static final String CATEGORY = "cron";

	@Override
	public void applyProperties(Properties props, Hashtable results) {
	}

	@Override
	public String getCategory() {
		return CATEGORY;
	}
}
