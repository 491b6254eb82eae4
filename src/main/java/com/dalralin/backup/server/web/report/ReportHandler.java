package com.dalralin.backup.server.web.report;

/** Attribute and image names of the report trees. */
public interface ReportHandler
{
	public static final String attrEnabled = "enabled";
	public static final String attrExpandable = "expandable";
	public static final String attrLeaf = "leaf";
	public static final String attrSelected = "selected";
	public static final String imageRoot = "root";
	public static final String imageSet = "set";
	public static final String imageIncremental = "incremental";
	public static final String imageInstance = "instance";
	public static final String imageGroup = "group";
	public static final String imageItem = "item";
}
