package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/** The logging category of the server's config options. */
public class LoggingPropertyConfig extends PropertyConfig {
    public static final String CATEGORY = "Logging";

    @Override
    public void applyProperties(final Properties prop, final Hashtable props) {
        for (Object name : this.configOptions.keySet()) {
            this.updateConfigOption((String) name, prop.getProperty((String) name), props);
        }
    }

    @Override
    public String getCategory() {
        return LoggingPropertyConfig.CATEGORY;
    }
}
