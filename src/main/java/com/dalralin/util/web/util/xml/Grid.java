package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A table of rows for the file browser.
 */
public class Grid
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final List<GridRow> rows = new ArrayList<GridRow>();

	public void addRow(GridRow row)
	{
		this.rows.add(row);
	}
}
