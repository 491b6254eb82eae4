package com.dalralin.backup.server.properties.validation;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

/**
 * Checks and converts the values of a config option of one type. Validators travel with their
 * {@link ConfigOption} over XML-RPC, so they are serializable.
 */
public abstract class ConfigOptionValidator
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int configOptionType;
	private String errorMessage;

	/** Returns the validator for the config option type, one of the ConfigOption.*_TYPE values. */
	public static ConfigOptionValidator getValidator(int type)
		throws InvalidArgumentException
	{
		ConfigOptionValidator validator;
		switch (type)
		{
		case ConfigOption.SYSLOG_FACILITY_TYPE:
			validator = new SyslogFacilityConfigOptionValidator();
			break;
		case ConfigOption.CERTIFICATE_TYPE:
			validator = new X509CertificateConfigOptionValidator();
			break;
		case ConfigOption.PRIVATE_KEY_TYPE:
			validator = new MultiLineConfigOptionValidator();
			break;
		case ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE:
			validator = new DefaultResultsPerPageConfigOptionValidator();
			break;
		default:
			if (type < ConfigOption.BOOLEAN_TYPE || type > ConfigOption.MULTIPLE_IP_ADDRESS_TYPE)
			{
				throw new InvalidArgumentException("Unknown config option type " + type);
			}
			validator = new ConfigOptionValidator()
			{
				private static final long serialVersionUID = 1L;
			};
			break;
		}
		validator.configOptionType = type;
		return validator;
	}

	/** Checks a stored value; numbers must lie within min and max where max is above min. */
	public boolean isValidValue(String value, long min, long max)
	{
		setErrorMessage(null);
		int type = getConfigOptionType();
		boolean optional = type == ConfigOption.OPTIONAL_NUMBER_TYPE || type == ConfigOption.OPTIONAL_STRING_TYPE;
		if (value == null || value.length() == 0)
		{
			if (optional || type == ConfigOption.STRING_TYPE)
			{
				return true;
			}
			setErrorMessage("A value is required.");
			return false;
		}
		try
		{
			switch (type)
			{
			case ConfigOption.BOOLEAN_TYPE:
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
				{
					setErrorMessage("The value must be true or false.");
					return false;
				}
				return true;
			case ConfigOption.NUMBER_TYPE:
			case ConfigOption.OPTIONAL_NUMBER_TYPE:
			case ConfigOption.MEMORY_TYPE:
				return isInRange(Long.parseLong(value.trim()), min, max);
			case ConfigOption.DOUBLE_TYPE:
				Double.parseDouble(value.trim());
				return true;
			default:
				return true;
			}
		}
		catch (NumberFormatException e)
		{
			setErrorMessage("The value must be a number.");
			return false;
		}
	}

	private boolean isInRange(long number, long min, long max)
	{
		if (max > min && (number < min || number > max))
		{
			setErrorMessage("The value must be from " + min + " to " + max + ".");
			return false;
		}
		return true;
	}

	public boolean isValidDisplayValue(String displayValue, long min, long max)
	{
		return isValidValue(displayValueToStoredValue(displayValue), min, max);
	}

	public String storedValueToDisplayValue(String value)
	{
		return value;
	}

	public String displayValueToStoredValue(String displayValue)
	{
		return displayValue;
	}

	public String[] getPossibleDisplayValues()
	{
		return null;
	}

	public int getConfigOptionType()
	{
		return configOptionType;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	protected void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
