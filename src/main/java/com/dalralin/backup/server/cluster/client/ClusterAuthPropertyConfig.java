/*
 * Registers a single option, keyed by CLUSTER_SERVER_ALLOW_IP, under its own category with the
 * property framework. initProperties declares the option with its default value. applyProperties
 * copies the incoming value for the same key into it and reports through the given table. The
 * static getter reads that key from JVM system properties, not from this object. All three strings
 * are decoded once when the class loads.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

public class ClusterAuthPropertyConfig extends PropertyConfig {
    public static final String CATEGORY;
    public static final String CLUSTER_SERVER_ALLOW_IP;
    private static final String defaultValue;

    @Override
    public void initProperties() {
        // The option is declared under the same key that applyProperties later reads and that
        // getClusterServerAllowIP looks up.
        this.initConfigOption(ClusterAuthPropertyConfig.CLUSTER_SERVER_ALLOW_IP, ClusterAuthPropertyConfig.defaultValue, "", 11, 0L, 0L);
    }

    @Override
    public void applyProperties(final Properties prop, final Hashtable props) {
        // Properties.getProperty returns null when the key is absent, so updateConfigOption
        // receives null in that case.
        this.updateConfigOption(ClusterAuthPropertyConfig.CLUSTER_SERVER_ALLOW_IP, prop.getProperty(ClusterAuthPropertyConfig.CLUSTER_SERVER_ALLOW_IP), props);
    }

    @Override
    public String getCategory() {
        return ClusterAuthPropertyConfig.CATEGORY;
    }

    public static String getClusterServerAllowIP() {
        // Returns null when no system property has this key.
        return System.getProperty(ClusterAuthPropertyConfig.CLUSTER_SERVER_ALLOW_IP);
    }

    // Decodes an obfuscated string constant by XOR with a five-value key.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The key and category are fixed for the life of the JVM once this block runs.
        defaultValue = decode("");
        CATEGORY = decode("");
        CLUSTER_SERVER_ALLOW_IP = decode("");
    }
}
