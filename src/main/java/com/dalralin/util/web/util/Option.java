package com.dalralin.util.web.util;

/** An entry of a select box: the value sent and the label shown.
 */
public interface Option
{
	public String getValue();

	public String getLabel();
}
