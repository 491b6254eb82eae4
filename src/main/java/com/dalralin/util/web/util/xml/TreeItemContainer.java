package com.dalralin.util.web.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a browser tree that holds tree items.
 */
public abstract class TreeItemContainer
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected final List<TreeItem> children = new ArrayList<TreeItem>();

	public void addChild(TreeItem item)
	{
		this.children.add(item);
	}
}
