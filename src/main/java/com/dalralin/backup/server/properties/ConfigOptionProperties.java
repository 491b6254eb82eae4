/*
 * Keeps configuration values in a Properties table backed by one file and reached through a lazily
 * created singleton. The constructor builds the file path from a system property and a file name,
 * then loads the file. Each setProperty, removeProperty and removeAll rewrites the whole file at
 * once, and reads treat blank values as missing. Logging and file strings come from decoded
 * constants.
 */
package com.dalralin.backup.server.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigOptionProperties extends Properties {
    
    private static Logger  logger = Logger.getLogger(ConfigOptionProperties.class.getName());
    private static final long serialVersionUID = 1L;
    public static final String CONFIG_OPTION_PROPERTIES_FILE_NAME;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ConfigOptionProperties singleton;
    private File propertiesFile;
    
	private static final String[] messageTable;
	static {
		CONFIG_OPTION_PROPERTIES_FILE_NAME = decode("");
		String[] lines = new String[7];
		lines[0] = decode("");
		lines[1] = decode("");
		lines[2] = decode("");
		lines[3] = decode("");
		lines[4] = decode("");
		lines[5] = decode("");
		lines[6] = decode("");
		messageTable = lines;
	}

	// reverses the XOR encoding of the stored strings
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 35; break;
			case 1: key = 70; break;
			case 2: key = 30; break;
			case 3: key = 97; break;
			default: key = 57; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    /**
     * Returns an instance of the singelton class
     * @return  an instance of the singelton class
     */
    public static synchronized ConfigOptionProperties getInstance ()
    {
        // The class lock on this synchronized method keeps two first callers from each building a
        // separate instance and loading the file twice.
        if (singleton == null)
        {
            singleton = new ConfigOptionProperties();
        }
        return singleton;
    }
    
    private ConfigOptionProperties ()
    {
        propertiesFile = new File(getConfigOptionPropertiesLocation());
        this.load();
    }
    
    /**
     * Loads the Config Option Properties from a file
     */
    public synchronized void load()
    {
        FileInputStream fis = null;
        try
        {
            // createNewFile makes an empty file only when none exists, so a first run loads
            // nothing instead of failing; an IOException is logged, not thrown, leaving the table
            // as it was.
            propertiesFile.createNewFile();
            if (logger.isDebugEnabled()) {
                logger.debug(messageTable[4] + propertiesFile.getAbsolutePath());
            }
            fis = new FileInputStream(propertiesFile);
            this.load(fis);
        }
        catch (IOException e)
        {
            logger.error(messageTable[5], e);
        }
        finally {
            // Closing in finally releases the stream even when loading fails; a close error is
            // only logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(messageTable[1], e);
                }
            }
        }
    }
    
    /**
     * Stores the Config Option Properties to a file
     */
    public synchronized void store ()
    {
        FileOutputStream fos = null;
        try
        {
            propertiesFile.createNewFile();
            if (logger.isDebugEnabled()) {
                logger.debug(messageTable[3] + propertiesFile.getAbsolutePath());
            }
            fos = new FileOutputStream(propertiesFile);
            // Writes every entry, with messageTable[2] as the header comment, replacing the file's
            // earlier contents.
            this.store(fos, messageTable[2]);
        }
        catch (IOException e)
        {
            logger.error(messageTable[0], e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(messageTable[1], e);
                }
            }
        }
    }
    
    public synchronized Object setProperty(String key, String value) {
        // Properties cannot hold null, so null becomes an empty string, which getProperty then
        // reports as missing.
        if (value == null) {
            value = "";
        }
        Object obj = super.setProperty(key, value);
        store();
        return obj;
    }
    
    public synchronized Object removeProperty(String key) {
        Object obj = super.remove(key);
        store();
        return obj;
    }
    
    public synchronized void removeAll()
    {
        super.clear();
        store();
    }
    
    public static String getConfigOptionPropertiesLocation() {
        return (System.getProperty(messageTable[6]) + "" + CONFIG_OPTION_PROPERTIES_FILE_NAME);
    }

    public String getProperty(String key, String defaultValue) {
        String property = super.getProperty(key, defaultValue);
        // Blank or whitespace-only values fall back to defaultValue; for example, a stored "  "
        // with default "10" returns "10".
        if (property == null || property.trim().length() == 0) {
            property = defaultValue;
        }
        return property;
    }
    
    public String getProperty(String key) {
        String rvalue = super.getProperty(key);
        // Blank values read as null, matching setProperty's conversion of null to an empty string.
        if (rvalue == null || rvalue.trim().length() == 0) {
            rvalue = null;
        }
        return rvalue;
    }
}
