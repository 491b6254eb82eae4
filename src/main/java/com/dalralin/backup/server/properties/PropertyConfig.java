/*
 * Base for one category of configuration options. A subclass calls initConfigOption for each
 * option it defines. That call builds a ConfigOption from the value held in
 * ConfigOptionProperties, or from the given default, then saves it and keeps it in configOptions
 * under its name. updateConfigOption later changes one kept option from a display value and
 * reports problems into a caller-supplied Hashtable, and getConfigOptions and getConfigOption read
 * the same map. The static helpers read JVM system properties directly and do not use the map.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PropertyConfig {
    private Logger logger = Logger.getLogger(PropertyConfig.class.getName());
    /**
     * Maps each option name to its ConfigOption; a second option with the same name replaces the
     * first.
     */
    protected HashMap configOptions = null;
    /**
     * Static counters shared by every instance and by PropertyConfigurator: updateConfigOption
     * increments updateCount whenever ScreenState.counter is nonzero, and initConfigOption
     * increments ScreenState.counter whenever updateCount is nonzero.
     */
    public static int updateCount;
    public static int debugMode;
    /**
     * Message fragments built once at class load by decode and used by index as log and message
     * prefixes.
     */
    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    protected PropertyConfig() {
        configOptions = new HashMap();
    }

    public abstract String getCategory();

    public static boolean isPropertySet(String id) {
        return (System.getProperties().containsKey(id));
    }

    public static long getLongProperty(String id) {
        // Long.getLong yields -1 both when the property is absent and when its value does not
        // parse as a long, so -1 cannot tell the two apart.
        return Long.getLong(id, -1L);
    }

    public static int getIntegerProperty(String id) {
        return Integer.getInteger(id, -1);
    }

    public static boolean getBooleanProperty(String id) {
        // True only when the property is present and equals "true" ignoring case.
        return Boolean.getBoolean(id);
    }

    public static boolean getBooleanProperty(String id, boolean defaultValue) {
        // Presence is checked first, so an absent property yields defaultValue while a present
        // value such as "yes" yields false.
        if (System.getProperties().containsKey(id)) {
            return Boolean.getBoolean(id);
        }
        return defaultValue;
    }

    public static String getStringProperty(String id) {
        return System.getProperty(id, null);
    }

    /**
     * The update flag is read at entry, so the counter bump at the end depends on updateCount
     * before this call.
     */
    protected final void initConfigOption(final String name, final String desc, final String defaultValue, final int type, final long min, final long max) {
        boolean update = false;
        if (updateCount != 0) {
            update = true;
        }
        ConfigOption co = null;
        try {

            // A stored value wins over the default only if it passes isValidValue; type, min and
            // max are set first so the check can use them.
            if (ConfigOptionProperties.getInstance().containsKey(name)) {
                String value = ConfigOptionProperties.getInstance().getProperty(name, null);
                co = new ConfigOption(name, value);
                co.setDescription(desc);
                co.setCategory(getCategory());
                co.setMin(min);
                co.setMax(max);
                co.setConfigOptionType(type);
                if (!co.isValidValue(co.getValue())) {
                    co.setValue(defaultValue);
                }
                co.setDefaultValue(defaultValue);
            } else {
                co = new ConfigOption(name, defaultValue, desc, getCategory(), min, max);
                co.setConfigOptionType(type);
                co.setDefaultValue(defaultValue);
            }
            co.save();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[8] + co);
            }
        } catch (Exception e) {
            // On cluster or replica servers, the default is written to the system property of the
            // same name when the ClusterProperties entry strings[7] is absent, so the static
            // getters still find a value.
            logger.error(strings[6] + name + "", e);
            if (BUServer.isCluster() || BUServer.isReplica()) {
                if (ClusterProperties.getInstance().getProperty(strings[7]) == null) {
                    System.setProperty(name, defaultValue);
                }
            }
        }
        // co stays null if construction threw, but an option that failed only later, for example
        // in save, is still registered.
        if (co != null) {
            this.configOptions.put(co.getName(), co);
        }
        if (update) {
            ScreenState.counter++;
        }
    }

    /**
     * Returns true only when the saved value differs from the previous one; an unknown name or
     * invalid value adds a messages entry keyed by optionName instead of throwing.
     */
    public final boolean updateConfigOption(String optionName, String displayValue, Hashtable messages) {
        final boolean update = (updateCount != 0);
        boolean result = false;
        try {
            ConfigOption co = (ConfigOption) configOptions.get(optionName);
            if (co == null) {
                throw Peer.getOMNFE();
            }
            // A boolean option with a null display value is given strings[0] before validation.
            if (co.isBooleanType() && displayValue == null) {
                displayValue = strings[0];
            }
            String oldValue = co.getValue();
            // Each break skips the error message at the end of this block, so the message is added
            // when the display value is invalid, or when it is valid, the new value is non-null
            // and updateCount is nonzero.
            checked: {
                if (co.isValidDisplayValue(displayValue)) {
                    co.setDisplayValue(displayValue);
                    co.save();
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[4] + co);
                    }
                    if (oldValue != null) {
                        result = !oldValue.equals(co.getValue());
                        if (!update) {
                            break checked;
                        }
                    }
                    if (co.getValue() == null) {
                        break checked;
                    }
                    // Covers a null oldValue: any non-null new value counts as a change, so null
                    // to "5" gives true.
                    result = !co.getValue().equals(oldValue);
                    if (!update) {
                        break checked;
                    }
                }
                messages.put(optionName, strings[3] + co.getDescription() + strings[1] + co.getErrorMessage());
            }
        } catch (OMNotFoundException e) {
            logger.error(strings[5] + optionName + "", e);
            messages.put(optionName, strings[2]);
        }
        // Runs whether or not the update succeeded or the option was found.
        if (ScreenState.counter != 0) {
            updateCount++;
        }
        return result;
    }

    /**
     * Returns a new list, so callers can reorder or change it without touching the map; the sort
     * needs ConfigOption to be Comparable.
     */
    public Collection getConfigOptions() {
        ArrayList configOptionList = new ArrayList();
        configOptionList.addAll(configOptions.values());
        Collections.sort(configOptionList);
        return configOptionList;
    }

    public ConfigOption getConfigOption(String optionName) {
        return (ConfigOption) configOptions.get(optionName);
    }

    /**
     * Only empties the map; getConfigOption then returns null until options are initialized again.
     */
    public void initProperties() {
        configOptions.clear();
    }

    public abstract void applyProperties(final Properties props, Hashtable results);

    // XORs each character with a repeating five-value key
    private static String decode(String s) {
        // Each character is XORed with the key chosen by its index modulo 5, for example index 7
        // uses 120; applying it twice restores the input.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 24;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
