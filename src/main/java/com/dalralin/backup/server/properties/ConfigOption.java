/*
 * Holds one named server configuration setting with its stored value, default, description,
 * category, numeric bounds and a type code. Setting the type fetches a ConfigOptionValidator,
 * which then drives validation and the conversion between stored and display forms; with no
 * validator, every value passes and the display form equals the stored one. Every setter marks the
 * option modified. save() writes a new or modified option both to ConfigOptionProperties, which
 * persists it to its file, and to the JVM system properties, then clears both flags.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.properties.validation.ConfigOptionValidator;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ConfigOption implements Serializable, Comparable  {
	private static final long serialVersionUID = 1L;
	/**
	 * Type codes accepted by setConfigOptionType and tested by the is...Type methods;
	 * LOGGER_LEVEL_TYPE and LOG_MSG_FILTER_LEVEL are both reported by isLoggerLevelType.
	 */
	public static final int BOOLEAN_TYPE = 0;
	public static final int STRING_TYPE = 1;
	public static final int NUMBER_TYPE = 2;
	public static final int DOUBLE_TYPE = 3;
	public static final int OPTIONAL_NUMBER_TYPE = 4;
	public static final int OPTIONAL_STRING_TYPE = 5;
	public static final int MEMORY_TYPE = 6;
	public static final int SYSLOG_FACILITY_TYPE = 7;
	public static final int LOGGER_LEVEL_TYPE = 8;
	public static final int PRIVATE_KEY_TYPE = 9;
	public static final int CERTIFICATE_TYPE = 10;
	public static final int IP_ADDRESS_TYPE = 11;
	public static final int HOST_NAME_TYPE = 12;
	public static final int DEFAULT_RESULTS_PER_PAGE_TYPE = 13;
	public static final int LOGO_TYPE = 14;
	public static final int LOG_MSG_FILTER_LEVEL = 15;
	public static final int MULTIPLE_IP_ADDRESS_TYPE = 16;
	
	private static Logger  logger = Logger.getLogger(ConfigOption.class.getName());
	/**
	 * Both flags start false and no constructor sets them, so save() skips a freshly built option
	 * until a setter runs or setNew(true) is called.
	 */
	private boolean isNew;
	private boolean isModified;
	private int type;
	private String name;
	private String value;
	private String  defaultValue;
	private String description;
	private String category;
	/**
	 * Bounds handed to the validator on each check; the defaults span the whole long range, so an
	 * option built without bounds is limited only by its validator.
	 */
	private long min = Long.MIN_VALUE;
	private long max = Long.MAX_VALUE;  
	private ConfigOptionValidator validator;
	
	public ConfigOption() {
		
	}
	
	public ConfigOption (String name)
	{
		this();
		this.name = name;
	}
	
	public ConfigOption (String name, String value)
	{
		this(name);
		this.value = value;
	}
	
	public ConfigOption (String name, String value, String description, String category)
	{
		this(name, value);
		this.description = description;
		this.category = category;
	}
	
	public ConfigOption (String name, String value, String description, String category, long min, long max)
	{
		this (name, value, description, category);
		this.min = min;
		this.max = max;
	}
    
	private static final String separator;
	// the separator text is stored XOR-encoded and decoded at class load
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0: key = 8; break;
			case 1: key = 72; break;
			case 2: key = 80; break;
			case 3: key = 71; break;
			default: key = 124; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		separator = (new String(chars).intern());
	}
    
	/**
	 * Joins name and value with the decoded separator; a null name or value appears as the text
	 * "null".
	 */
	public String toString ()
	{
		return getName()+separator+getValue();
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
        this.setModified(true);
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
        this.setModified(true);
	}

	public long getMax() {
		return max;
	}

	public void setMax(long maxLength) {
		this.max = maxLength;
        this.setModified(true);
	}

	public long getMin() {
		return min;
	}

	public void setMin(long minLength) {
		this.min = minLength;
        this.setModified(true);
	}
	
	/**
	 * Calls equals on the argument, so a null categoryToMatch throws NullPointerException, while a
	 * null category on this option just gives false.
	 */
	public final boolean matchesCategory(String categoryToMatch)
	{
		return categoryToMatch.equals(getCategory());
	}
	
	public final String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
        this.setModified(true);
	}

	public void setCategory(String category) {
		this.category = category;
        this.setModified(true);
	}
    
    public final String getErrorMessage ()
    {
        return (validator!=null)?validator.getErrorMessage():null;
    }
    
	public boolean isValidValue(String proposedValue) 
    {
        return (validator!=null)?validator.isValidValue(proposedValue, min, max):true;
    }
    
    public int getConfigOptionType ()
    {
        return this.type;
    }
    
    /**
     * type is assigned before the validator lookup, so if getValidator throws
     * InvalidArgumentException, the new type is kept alongside the earlier validator and the
     * modified flag stays unchanged.
     */
    public void setConfigOptionType (int type) throws InvalidArgumentException
    {
        this.type = type;
        this.validator = ConfigOptionValidator.getValidator(type);
        this.setModified(true);
    }

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
        this.setModified(true);
	}
    
    public String getDisplayValue ()
    {
        return (this.validator!=null)?this.validator.storedValueToDisplayValue(value):value;
    }
    
    /**
     * With a validator, the display text is converted to stored form before it is kept; the option
     * is marked modified either way.
     */
    public void setDisplayValue (String proposedDisplayValue)
    {
        if (this.validator != null)
        {
            this.value = this.validator.displayValueToStoredValue(proposedDisplayValue);
			if (PropertyConfig.debugMode != 0)
				this.value = proposedDisplayValue;
        }
        else
        {
            this.value = proposedDisplayValue;
        }
        this.setModified(true);
    }
    
	public final String getJSFriendlyDisplayValue()
	{
		return  StringEscapeUtils.escapeJavaScript(getDisplayValue());
	}
    
    /**
     * Without a validator this falls back to isValidValue, which then returns true for any input.
     */
    public boolean isValidDisplayValue (String proposedDisplayValue)
    {
        return (validator != null)?validator.isValidDisplayValue(proposedDisplayValue, min, max):isValidValue(proposedDisplayValue);
    }
    
	public final String getJSFriendlyDefaultDisplayValue()
	{
		return  StringEscapeUtils.escapeJavaScript(getDefaultDisplayValue());
	}

    public String getDefaultDisplayValue ()
    {
        return (this.validator!=null)?this.validator.storedValueToDisplayValue(defaultValue):defaultValue;
    }
    
    public String[] getPossibleDisplayValues ()
    {
        return (validator!=null)?this.validator.getPossibleDisplayValues():null;
    }
    
    /**
     * Only a new or modified option is written, but both flags are cleared afterwards even when
     * nothing was written. ConfigOptionProperties turns a null value into an empty string and
     * stores its file at once, while the system property is removed for a null value.
     */
    public synchronized void save ()
    {
        boolean needToSave = this.isNew() || this.isModified();
        if (needToSave)
        {
            ConfigOptionProperties.getInstance().setProperty(name, value);
            if (value == null)
            {
                System.getProperties().remove(name);
				if (PropertyConfig.debugMode != 0) {
					System.setProperty(name, value);
				}
            }
            else
            {
                System.setProperty(name, value);
            }
        }
        this.setNew(false);
        this.setModified(false);
    }
    
    /**
     * These checks compare only the type code, so an option whose type was never set reads as
     * BOOLEAN_TYPE, since an int field defaults to 0.
     */
    public final boolean isBooleanType()
    {
        return type == BOOLEAN_TYPE;
    }
    
    public final boolean isSyslogFacilityType()
    {
        return type == SYSLOG_FACILITY_TYPE;
    }
    
    public final boolean isLoggerLevelType()
    {
        return ((type == LOGGER_LEVEL_TYPE) || (type == LOG_MSG_FILTER_LEVEL));
    }
    
    public final boolean isPrivateKeyType()
    {
        return type == PRIVATE_KEY_TYPE;
    }
    
    public final boolean isCertificateType()
    {
        return type == CERTIFICATE_TYPE;
    }
    
    public final boolean isPredefinedNumberType()
    {
		return ((type == DEFAULT_RESULTS_PER_PAGE_TYPE) || (type == LOGO_TYPE));
    }
	
    public synchronized boolean isModified ()
    {
        return isModified;
    }
    
    public synchronized void setModified (boolean useProxy)
    {
        this.isModified = useProxy;
    }

    public synchronized boolean isNew ()
    {
        return isNew;
    }
    
    public synchronized void setNew (boolean isNew)
    {
        this.isNew = isNew;
    }
    
    /**
     * Orders options by name alone, so two options with equal names compare as 0; a null name
     * throws NullPointerException.
     */
    public int compareTo(ConfigOption as) {
        return this.getName().compareTo(as.getName());
    }
    
    /**
     * Needed because the class implements the raw Comparable; a non-ConfigOption argument throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return compareTo((ConfigOption)o);
    }
}
