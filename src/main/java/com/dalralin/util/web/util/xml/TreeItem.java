package com.dalralin.util.web.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An item of a browser tree: its key, its text, its display attributes,
 * its image, named user data and the items under it.
 */
public class TreeItem
	extends TreeItemContainer
{
	private static final long serialVersionUID = 1L;

	protected final String key;
	protected final String text;
	protected final List<String> attributes = new ArrayList<String>();
	protected String image;
	protected final Map<String, String> userData = new LinkedHashMap<String, String>();

	public TreeItem(String key, String text)
	{
		this.key = key;
		this.text = text;
	}

	public void addAttribute(String attribute)
	{
		this.attributes.add(attribute);
	}

	public void setImageAttribute(String image)
	{
		this.image = image;
	}

	/** Adds a named value, kept as text. */
	public void addUserData(String name, Object value)
	{
		this.userData.put(name, String.valueOf(value));
	}

	public boolean hasChildren()
	{
		return !this.children.isEmpty();
	}
}
