package com.dalralin.util.web.util;

import java.util.Vector;

/** The entries of a named select box of a form, with the value selected.
 */
public class SelectBox
	extends Vector<Option>
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private String selected;

	public SelectBox(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public void setSelected(String value)
	{
		this.selected = value;
	}

	public void setSelected(int value)
	{
		this.selected = String.valueOf(value);
	}
}
