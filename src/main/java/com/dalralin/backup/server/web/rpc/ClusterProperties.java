/*
 * Keeps one process-wide set of key/value settings that mirrors a properties file on disk. The
 * file path is built from a JVM system property followed by a fixed file name. getInstance creates
 * the single instance on first use, and its constructor loads the file at once. Every setProperty
 * or removeProperty call writes the whole set back to the file straight away. getNodeID uses that
 * write-through: it returns the stored node UUID, or generates and saves one so that later calls
 * and restarts get the same value.
 */
package com.dalralin.backup.server.web.rpc;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.uuid.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClusterProperties extends Properties {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static ClusterProperties singleton;
    /**
     * Set once by the constructor, so every later load and store uses the same path.
     */
    private File propertiesFile;
    private static Logger logger = Logger.getLogger(ClusterProperties.class.getName());

    private static final long serialVersionUID = 1L;
    public static final String RPC_CONTROL_SERVER_IP_PROPERTY_NAME, CLUSTER_NODE_UUID_PROPERTY_NAME,
            CLUSTER_PROPERTIES_FILE_NAME;

    /**
     * Index 5 is the system property name read for the install directory, index 3 is the header
     * comment written by store, and the other entries are log messages.
     */
    private static final String[] clusterPropertyStrings;

    static {
        RPC_CONTROL_SERVER_IP_PROPERTY_NAME = decode("");
        CLUSTER_PROPERTIES_FILE_NAME = decode("");
        CLUSTER_NODE_UUID_PROPERTY_NAME = decode("");
        clusterPropertyStrings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its position mod 5, so position 7 gives 7 % 5 =
        // 2 and key 102; applying the same pass twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The method is static synchronized, so two threads calling it for the first time cannot
     * create two instances.
     */
    public static synchronized ClusterProperties getInstance() {
        if (singleton == null)
            singleton = new ClusterProperties();

        return singleton;
    }

    private ClusterProperties() {
        // The path is fixed here, so changing the system property later does not move the file.
        propertiesFile = new File(getClusterPropertiesLocation());
        load();
    }

    public synchronized void load() {
        try {
            // This creates an empty file on first run so the FileInputStream below can open it; if
            // the file already exists it is left as it is.
            propertiesFile.createNewFile();
            if (logger.isDebugEnabled())
                logger.debug(clusterPropertyStrings[1] +
                        propertiesFile.getAbsolutePath()
                );
            load(new FileInputStream(propertiesFile));
        } catch (IOException e) {
            // I/O errors are logged and not rethrown, so the caller keeps whatever entries were
            // already in memory.
            logger.error(clusterPropertyStrings[0], e);
        }
    }

    public synchronized void store() {
        try {
            propertiesFile.createNewFile();
            if (logger.isDebugEnabled())
                logger.debug(clusterPropertyStrings[2] +
                        propertiesFile.getAbsolutePath()
                );
            // The whole table is rewritten each time, with index 3 as the header comment.
            store(new FileOutputStream(propertiesFile), clusterPropertyStrings[3]);
        } catch (IOException e) {
            logger.error(clusterPropertyStrings[4], e);
        }
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // Persisting on every set means a run of N updates writes the file N times.
        Object result = super.setProperty(key, value);
        store();
        return result;
    }

    public synchronized Object removeProperty(String key) {
        Object result = super.remove(key);
        store();
        return result;
    }

    public synchronized UUID getNodeID() {
        UUID result = null;
        // A null default makes a missing key fall through to generation below.
        String uuid = getProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, null);
        try {
            if (uuid != null)
                result = new UUID(uuid);
        } catch (UUIDFormatException e) {
            // A stored value that fails to parse is treated as missing and replaced by a new ID.
            result = null;
        }

        if (result == null) {
            result = new UUIDGenerator().generate();
            // setProperty stores the file, so the new ID survives a restart.
            setProperty(ClusterProperties.CLUSTER_NODE_UUID_PROPERTY_NAME, result.toString());
        }
        return result;
    }

    public static String getClusterPropertiesLocation() {
        // If the system property is unset this is null, and string concatenation turns it into the
        // text "null" at the front of the path.
        String installDir = System.getProperty(clusterPropertyStrings[5]);
        return installDir + "" + ClusterProperties.CLUSTER_PROPERTIES_FILE_NAME;
    }
}
