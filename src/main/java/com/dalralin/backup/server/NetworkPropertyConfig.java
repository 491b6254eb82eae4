package com.dalralin.backup.server;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/** The network category of the server's config options: the addresses the server accepts. */
public class NetworkPropertyConfig extends PropertyConfig {
    public static final String CATEGORY = "Network";
    public static final String SERVER_ALLOW_IP = "server.allow.ip";

    @Override
    public void initProperties() {
        this.initConfigOption(NetworkPropertyConfig.SERVER_ALLOW_IP, "The addresses allowed to connect to this server", "", ConfigOption.MULTIPLE_IP_ADDRESS_TYPE, 0L, 0L);
    }

    @Override
    public void applyProperties(final Properties prop, final Hashtable props) {
        this.updateConfigOption(NetworkPropertyConfig.SERVER_ALLOW_IP, prop.getProperty(NetworkPropertyConfig.SERVER_ALLOW_IP), props);
    }

    @Override
    public String getCategory() {
        return NetworkPropertyConfig.CATEGORY;
    }
}
