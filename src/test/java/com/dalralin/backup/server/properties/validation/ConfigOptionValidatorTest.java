package com.dalralin.backup.server.properties.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.util.InvalidArgumentException;

import org.junit.Test;

public class ConfigOptionValidatorTest
{
	private static ConfigOption option(int type, long min, long max) throws InvalidArgumentException
	{
		ConfigOption option = new ConfigOption("test.option", null, "a test option", "Test", min, max);
		option.setConfigOptionType(type);
		return option;
	}

	@Test
	public void numbersMustParseAndLieInRange() throws Exception
	{
		ConfigOption option = option(ConfigOption.NUMBER_TYPE, 1, 10);
		assertTrue(option.isValidDisplayValue("10"));
		assertFalse(option.isValidDisplayValue("11"));
		assertNotNull(option.getErrorMessage());
		assertFalse(option.isValidDisplayValue("ten"));
		assertFalse(option.isValidDisplayValue(""));
		assertTrue(option(ConfigOption.OPTIONAL_NUMBER_TYPE, 1, 10).isValidDisplayValue(""));
	}

	@Test
	public void booleansAndDoubles() throws Exception
	{
		assertTrue(option(ConfigOption.BOOLEAN_TYPE, 0, 0).isValidDisplayValue("FALSE"));
		assertFalse(option(ConfigOption.BOOLEAN_TYPE, 0, 0).isValidDisplayValue("yes"));
		assertTrue(option(ConfigOption.DOUBLE_TYPE, 0, 0).isValidDisplayValue("2.5"));
		assertFalse(option(ConfigOption.DOUBLE_TYPE, 0, 0).isValidDisplayValue("2,5"));
	}

	@Test
	public void predefinedValuesOnly() throws Exception
	{
		ConfigOption option = option(ConfigOption.DEFAULT_RESULTS_PER_PAGE_TYPE, 0, 0);
		assertEquals(DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES.length, option.getPossibleDisplayValues().length);
		assertTrue(option.isValidDisplayValue("25"));
		assertFalse(option.isValidDisplayValue("26"));
	}

	@Test
	public void certificatesMustParse() throws Exception
	{
		ConfigOption option = option(ConfigOption.CERTIFICATE_TYPE, 0, 0);
		assertFalse(option.isValidDisplayValue(""));
		assertFalse(option.isValidDisplayValue("not a certificate"));
		assertTrue(option(ConfigOption.PRIVATE_KEY_TYPE, 0, 0).isValidDisplayValue("line one\nline two"));
	}

	@Test
	public void unknownTypesAreRefused()
	{
		try
		{
			ConfigOptionValidator.getValidator(17);
			fail();
		}
		catch (InvalidArgumentException expected)
		{
		}
	}
}
