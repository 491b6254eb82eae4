package com.dalralin.backup.server.web.browser;

/** Attribute and image names of the file browser's tree items. */
public interface Browsable
{
	public static final String checkedAttribute = "checked";
	public static final String disabledAttribute = "disabled";
	public static final String expandableAttribute = "expandable";
	public static final String leafAttribute = "leaf";
	public static final String rootImage = "root";
	public static final String setImage = "set";
	public static final String dateImage = "date";
	public static final String deviceImage = "device";
	public static final String directoryImage = "directory";
	public static final String incrementalImage = "incremental";
}
