package com.dalralin.backup.server.properties.validation;

/** A validator for values of several lines (keys and certificates in PEM text). */
public class MultiLineConfigOptionValidator
	extends ConfigOptionValidator
{
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isValidValue(String value, long min, long max)
	{
		setErrorMessage(null);
		if (value == null || value.trim().length() == 0)
		{
			setErrorMessage("A value is required.");
			return false;
		}
		return true;
	}
}
