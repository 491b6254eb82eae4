package com.dalralin.backup.server.web.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The validators of the archive and destination input options. */
public class UIInputOptionTest
{
	private static void assertInvalid(UIInputOption option, String value)
	{
		try {
			option.validate(value);
			fail("accepted " + value);
		} catch (UIInputValidationException e) {
			assertEquals(option.getParamName(), e.getParamName());
		}
	}

	@Test
	public void integerInputKeepsToItsRange() throws Exception
	{
		IntegerUIInputOption level = new IntegerUIInputOption("level", "Level", false, 5, 1, 9);
		assertEquals(Integer.valueOf(1), level.validate("1"));
		assertEquals(Integer.valueOf(9), level.validate("9"));
		assertInvalid(level, "0");
		assertInvalid(level, "10");
		assertInvalid(level, "five");
		assertInvalid(level, " ");
		assertNull(new IntegerUIInputOption("level", "Level", true).validate(""));
	}

	@Test(expected = IllegalArgumentException.class)
	public void integerInputNeedsAnOrderedRange()
	{
		new IntegerUIInputOption("level", "Level", false, null, 9, 1);
	}

	@Test
	public void stringInputKeepsToItsLength() throws Exception
	{
		StringUIInputOption name = new StringUIInputOption("name", "Name", null, false, 4, 10);
		assertEquals("abcd", name.validate("abcd"));
		assertInvalid(name, "abcde");
		assertInvalid(name, "");
		assertEquals("", new PasswordUIInputOption("pass", "Pass", true).validate(""));
		assertNull(new StringUIInputOption("nick", "Nick", null, true, 4, 10).validate(null));
	}

	@Test
	public void booleanInputReadsTrue() throws Exception
	{
		BooleanUIInputOption box = new BooleanUIInputOption("on", "On", true);
		assertEquals(Boolean.TRUE, box.validate("true"));
		assertEquals(Boolean.FALSE, box.validate(null));
	}

	@Test
	public void selectOptionsAcceptOnlyTheirKeys() throws Exception
	{
		Map<Integer, String> levels = new LinkedHashMap<Integer, String>();
		levels.put(1, "fast");
		levels.put(9, "best");
		IntegerUISelectOption level = new IntegerUISelectOption("level", "Level", false, 1, levels);
		assertEquals(Integer.valueOf(9), level.validate("9"));
		assertInvalid(level, "5");
		assertInvalid(level, "x");
		assertEquals(2, level.getSelectBox().size());

		Map<String, String> kinds = new LinkedHashMap<String, String>();
		kinds.put("zip", "Zip");
		StringUISelectOption kind = new StringUISelectOption("kind", "Kind", false, "zip", kinds);
		assertEquals("zip", kind.validate("zip"));
		assertInvalid(kind, "tar");
	}
}
