package com.dalralin.util.web.util;

import java.util.Hashtable;

/** Named values of a request or a session. A value is a String, a String[]
 * (a parameter given several times) or any object stored with
 * {@link #setObject(String, Object)}. The typed getters read the text of a
 * value; a missing or unreadable value gives the default.
 */
public class Parameters
	extends Hashtable<String, Object>
{
	private static final long serialVersionUID = 1L;

	/** True if the value is "true" or "on" (a checked box), in any case. */
	public boolean getBoolean(String name)
	{
		String s = getString(name);
		return "true".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s);
	}

	/** Same as {@link #getBoolean(String)}. */
	public Boolean getBool(String name)
	{
		return Boolean.valueOf(getBoolean(name));
	}

	public int getInt(String name, int defaultValue)
	{
		Integer i = getInteger(name);
		return i == null ? defaultValue : i.intValue();
	}

	/** The value as an Integer, or null if missing or not a number. */
	public Integer getInteger(String name)
	{
		String s = getString(name);
		if (s == null)
		{
			return null;
		}
		try
		{
			return Integer.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** The values as numbers, or null if missing; values that are not
	 * numbers are left out.
	 */
	public int[] getInts(String name)
	{
		String[] strings = getStrings(name);
		if (strings == null)
		{
			return null;
		}
		int[] ints = new int[strings.length];
		int n = 0;
		for (String s : strings)
		{
			try
			{
				ints[n] = Integer.parseInt(s.trim());
				n++;
			}
			catch (NumberFormatException e)
			{
				// not a number: left out
			}
		}
		if (n == ints.length)
		{
			return ints;
		}
		int[] result = new int[n];
		System.arraycopy(ints, 0, result, 0, n);
		return result;
	}

	/** The value as a long, or 0 if missing or not a number. */
	public long getLong(String name)
	{
		return getLong(name, 0L);
	}

	public long getLong(String name, long defaultValue)
	{
		String s = getString(name);
		if (s == null)
		{
			return defaultValue;
		}
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public Object getObject(String name)
	{
		return get(name);
	}

	/** The value as text (the first one of several), or null if missing. */
	public String getString(String name)
	{
		Object value = get(name);
		if (value == null)
		{
			return null;
		}
		if (value instanceof String[])
		{
			String[] values = (String[]) value;
			return values.length > 0 ? values[0] : null;
		}
		return value.toString();
	}

	public String getString(String name, String defaultValue)
	{
		String s = getString(name);
		return s == null ? defaultValue : s;
	}

	/** All values as text, or null if missing. */
	public String[] getStrings(String name)
	{
		Object value = get(name);
		if (value == null)
		{
			return null;
		}
		if (value instanceof String[])
		{
			return (String[]) value;
		}
		return new String[] { value.toString() };
	}

	public String[] getStrings(String name, String[] defaultValue)
	{
		String[] s = getStrings(name);
		return s == null ? defaultValue : s;
	}

	public void setInt(String name, int value)
	{
		put(name, String.valueOf(value));
	}

	/** Sets the value, or removes it if null. */
	public void setInteger(String name, Integer value)
	{
		setObject(name, value == null ? null : value.toString());
	}

	public void setInts(String name, int[] values)
	{
		if (values == null)
		{
			remove(name);
			return;
		}
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++)
		{
			strings[i] = String.valueOf(values[i]);
		}
		put(name, strings);
	}

	public void setLong(String name, long value)
	{
		put(name, String.valueOf(value));
	}

	/** Sets the value, or removes it if null. */
	public void setObject(String name, Object value)
	{
		if (value == null)
		{
			remove(name);
		}
		else
		{
			put(name, value);
		}
	}

	/** Sets the value, or removes it if null. */
	public void setString(String name, String value)
	{
		setObject(name, value);
	}

	/** Sets the values, or removes them if null. */
	public void setStrings(String name, String[] values)
	{
		setObject(name, values);
	}
}
