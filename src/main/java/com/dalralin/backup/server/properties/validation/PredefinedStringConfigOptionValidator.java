package com.dalralin.backup.server.properties.validation;

/** A validator whose values must be one of {@link #getPossibleDisplayValues()}. */
public abstract class PredefinedStringConfigOptionValidator
	extends ConfigOptionValidator
{
	private static final long serialVersionUID = 1L;

	@Override
	public abstract String[] getPossibleDisplayValues();

	@Override
	public boolean isValidValue(String value, long min, long max)
	{
		setErrorMessage(null);
		for (String possible : getPossibleDisplayValues())
		{
			if (possible.equals(value))
			{
				return true;
			}
		}
		setErrorMessage("The value must be one of the listed values.");
		return false;
	}
}
