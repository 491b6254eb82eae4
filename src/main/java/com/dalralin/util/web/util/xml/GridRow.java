package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A row of a {@link Grid}: its id, its cells and named user data, all kept
 * as text.
 */
public class GridRow
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final String id;
	protected final List<String> cells = new ArrayList<String>();
	protected final Map<String, String> userData = new LinkedHashMap<String, String>();

	public GridRow(String id)
	{
		this.id = id;
	}

	public void addCell(Object value)
	{
		this.cells.add(String.valueOf(value));
	}

	public void addUserData(String name, Object value)
	{
		this.userData.put(name, String.valueOf(value));
	}
}
