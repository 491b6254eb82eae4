package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.properties.PropertyConfig;

import java.util.Hashtable;
import java.util.Properties;

/**
 * The configuration category of the disk safe storage. The file layer reads
 * its tuning values as system properties where it uses them, so the
 * category has no options of its own to apply.
 */
public class FileLayerPropertyConfig extends PropertyConfig {
    public static final String CATEGORY = "FileLayer";

    @Override
    public void applyProperties(final Properties prop, final Hashtable props) {
    }

    @Override
    public String getCategory() {
        return FileLayerPropertyConfig.CATEGORY;
    }
}
