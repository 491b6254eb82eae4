package com.dalralin.util.web.util.xml;

/** The root of a browser tree: the key of the node it was built for and the
 * items under it.
 */
public class Tree
	extends TreeItemContainer
{
	private static final long serialVersionUID = 1L;

	protected final String key;

	public Tree(String key)
	{
		this.key = key;
	}
}
