/*
 * Keeps one PropertyConfig per category in a static table and routes callers to the right one by
 * category name. The table is filled once, when the class loads, according to the server's role in
 * BUServer and a feature flag, so the role must already be set by then. The lookup methods only
 * read the table, and applyProperties hands the call to the category's own applyProperties.
 * initProperties can first clear all stored option values when a given system property is present.
 * It then invokes a method by reflection on the categories through callMethodOnAll.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ArchivePropertyConfig;
import com.dalralin.backup.server.LoggingPropertyConfig;
import com.dalralin.backup.server.NetworkPropertyConfig;
import com.dalralin.backup.server.cluster.client.ClusterAuthPropertyConfig;
import com.dalralin.backup.server.cron.CronPropertyConfig;
import com.dalralin.backup.server.filelayer.FileLayerPropertyConfig;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.WebPropertyConfig;
import com.dalralin.backup.server.web.ThrottlePropertyConfig;
import com.dalralin.backup.server.web.ScreenDefaults;
import com.dalralin.backup.server.web.ServerPropertyConfig;
import com.dalralin.backup.server.web.ReplicationPropertyConfig;
import com.dalralin.backup.server.web.DefaultPropertyConfig;
import com.dalralin.util.Features;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyConfigurator {
    /**
     * Message fragments built once at class load and used by index in log lines and results
     * entries.
     */
    private static final String[] strings = new String[] {
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars("")),
            decode(toMaskedChars("")), decode(toMaskedChars("")), decode(toMaskedChars(""))
    };
    private static Logger logger = Logger.getLogger(PropertyConfigurator.class.getName());
    /**
     * Category name to PropertyConfig; as a Hashtable it synchronizes access and rejects null
     * keys, so lookups must guard against a null category.
     */
    private static final Hashtable propertyConfigHashtable = new Hashtable();

    static {

        //standalone, client and cluster servers load the web property configs
        if (BUServer.isStandalone() || BUServer.isClient() || BUServer.isCluster()) {
            propertyConfigHashtable.put(decode(toMaskedChars("")), new DefaultPropertyConfig());
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ServerPropertyConfig());
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ReplicationPropertyConfig());
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ScreenDefaults());
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ThrottlePropertyConfig());
        }
        // Cron is registered for standalone and replica servers but not clients; file layer and
        // web configs only for standalone and clients.
        if (BUServer.isStandalone() || BUServer.isClient() || BUServer.isReplica()) {
            if (!BUServer.isClient()) {
                propertyConfigHashtable.put(decode(toMaskedChars("")), new CronPropertyConfig());
            }
            if (BUServer.isStandalone() || BUServer.isClient()) {
                propertyConfigHashtable.put(decode(toMaskedChars("")), new FileLayerPropertyConfig());
                propertyConfigHashtable.put(decode(toMaskedChars("")), new WebPropertyConfig());
            }
        }
        if (BUServer.isStandalone() || BUServer.isClient() || BUServer.isReplica()) {
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ArchivePropertyConfig());
        }
        if (BUServer.isClient()) {
            propertyConfigHashtable.put(decode(toMaskedChars("")), new ClusterAuthPropertyConfig());
        }
        // Network settings are registered for every role.
        propertyConfigHashtable.put(decode(toMaskedChars("")), new NetworkPropertyConfig());
        // Logging settings depend only on the feature flag, not on the server role.
        if (Features.isEnabled()) {
            propertyConfigHashtable.put(decode(toMaskedChars("")), new LoggingPropertyConfig());
        }
    }


    public static Object[] getAvailableCategories() {
        // Sorted by natural String order, so uppercase names come before lowercase ones.
        Object[] categories = propertyConfigHashtable.keySet().toArray();
        Arrays.sort(categories);
        return categories;
    }

    public static PropertyConfig getPropertyConfig(String category) {
        // Returns null for an unknown category, and a null category makes Hashtable.get throw
        // NullPointerException.
        return (PropertyConfig) propertyConfigHashtable.get(category);
    }

    public static Collection getConfigOptions(String category) {
        // A null or unknown category yields an empty list rather than null.
        if (category != null && propertyConfigHashtable.containsKey(category)) {
            PropertyConfig propertyConfig = (PropertyConfig) propertyConfigHashtable.get(category);
            return propertyConfig.getConfigOptions();
        }
        return new ArrayList();
    }

    public static ConfigOption getConfigOption(String category, String optionName) throws OMNotFoundException {
        ConfigOption co = null;
        if (category != null && propertyConfigHashtable.containsKey(category)) {
            PropertyConfig propertyConfig = (PropertyConfig) propertyConfigHashtable.get(category);
            co = propertyConfig.getConfigOption(optionName);
        }
        // An unknown category and an unknown option end in the same OMNotFoundException.
        if (co == null) {
            throw Peer.getOMNFE();
        }
        return co;
    }


    /**
     * The extra strings[7] entry naming the category is added when the category is null or
     * unknown, or when updateCount is nonzero after the category applied its properties.
     */
    public static void applyProperties(String category, Properties props, Hashtable results) {
        if (category != null && propertyConfigHashtable.containsKey(category)) {
            PropertyConfig propertyConfig = (PropertyConfig) propertyConfigHashtable.get(category);
            propertyConfig.applyProperties(props, results);
            if (PropertyConfig.updateCount == 0) {
                return;
            }
        }
        results.put(strings[7], "" + category + strings[8]);
    }

    public static void initProperties() {
        // Presence of the strings[10] system property, whatever its value, clears every stored
        // option value before any category reinitializes.
        if (System.getProperties().containsKey(strings[10])) {
            ConfigOptionProperties.getInstance().removeAll();
            logger.warn(strings[9]);
        }
        // Invokes the method named strings[11] with no arguments on the categories.
        callMethodOnAll(strings[11], null, null);
    }

    /**
     * When updateCount is nonzero only the first category from the enumeration is visited, and
     * Hashtable key order is unspecified, so which one is visited is not fixed.
     */
    private static void callMethodOnAll(String methodName, Object[] methodArgs, Class[] methodParamTypes) {
        boolean update = false;
        if (PropertyConfig.updateCount != 0) {
            update = true;
        }
        Enumeration en = propertyConfigHashtable.keys();
        for (String categoryName = null; en.hasMoreElements(); ) {
            categoryName = (String) en.nextElement();
            callMethodOnCategory(categoryName, methodName, methodArgs, methodParamTypes);
            if (update) break;
        }

    }

    private static void callMethodOnCategory(String category, String methodName, Object[] methodArgs,
                                             Class[] methodParamTypes) {
        Method method = null;
        Class clazz = null;
        PropertyConfig propertyConfig = (PropertyConfig) propertyConfigHashtable.get(category);
        if (logger.isDebugEnabled()) logger.debug(strings[1] + methodName + strings[5] + category + strings[4]);
        if (propertyConfig != null) {
            try {
                // getDeclaredMethod finds only methods declared by the concrete class itself, not
                // inherited ones; null parameter types and arguments select and call a no-argument
                // method.
                method = propertyConfig.getClass().getDeclaredMethod(methodName, methodParamTypes);
                method.invoke(propertyConfig, methodArgs);
            } catch (Exception e) {
                // Any failure, including a missing method, is logged at error level only when
                // debug is enabled and otherwise silently ignored, so the loop in callMethodOnAll
                // continues with the next category.
                if (logger.isDebugEnabled())
                    logger.error(strings[3] + methodName + strings[0] + propertyConfig.getClass().getName(), e);
            }
        } else {
            // An unknown category is likewise reported only when debug logging is on.
            if (logger.isDebugEnabled())
                logger.error(strings[2] + category + strings[6]);
        }
    }

    // single-character strings carry an extra mask on their only character
    private static char[] toMaskedChars(String s) {
        // Only a one-character string gets this extra XOR with 0x45, applied before decode, so its
        // single character is XORed with 0x45 and then with 76.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x45;
        }
        return cs;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] cs) {
        // Works in place on the given array, with the key cycling by index modulo 5; for example
        // index 3 uses 97.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 69;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // intern() returns the pooled instance, so equal results share one object.
        return new String(cs).intern();
    }

}
