package com.dalralin.util.web.util;

import java.io.Serializable;

/** A plain select box entry.
 */
public class SelectOption
	implements Option, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String value;
	private final String label;

	public SelectOption(String value, String label)
	{
		this.value = value;
		this.label = label;
	}

	public SelectOption(int value, String label)
	{
		this(String.valueOf(value), label);
	}

	@Override
	public String getValue()
	{
		return this.value;
	}

	@Override
	public String getLabel()
	{
		return this.label;
	}
}
