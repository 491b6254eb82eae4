package com.dalralin.util.key;

import java.io.Serializable;

/** A feature of a licence key: its code and its value, a limit or a flag.
 * A limit of {@link #UNLIMITED} has no bound.
 */
public class Feature
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The value of a limit without bound. */
	public static final long UNLIMITED = 0xFFFFFFFFL;

	/** Limit on the hosts of type 0. */
	public static final long HOSTS_TYPE_0 = 3974883046L;
	/** Flag: the control panel module. */
	public static final long CONTROL_PANEL = 3974883049L;
	/** Limit on the hosts with MySQL backup. */
	public static final long MYSQL_HOSTS = 3974883050L;
	/** Limit on the disk usage of all volumes, in GB. */
	public static final long DISK_USAGE_GB = 3974883052L;
	/** Limit on the hosts of type 1. */
	public static final long HOSTS_TYPE_1 = 3974883053L;
	/** Flag: cloud use. */
	public static final long CLOUD = 3974883054L;
	/** Limit on the hosts with archiving. */
	public static final long ARCHIVING_HOSTS = 3974883055L;

	private final long code;
	private final long value;

	public Feature(long code, long value)
	{
		this.code = code;
		this.value = value;
	}

	public long getValue()
	{
		return this.value;
	}

	public boolean getValueAsBoolean()
	{
		return this.value != 0;
	}

	/** The value of a flag. */
	public static long valueOf(boolean b)
	{
		return b ? 1L : 0L;
	}

	/** True if the feature is a flag rather than a limit. */
	public static boolean isBooleanFeature(long code)
	{
		return code == CONTROL_PANEL || code == CLOUD;
	}

	/** The name of a feature. */
	public static String featureToString(long code)
	{
		if (code == HOSTS_TYPE_0)
		{
			return "Hosts (type 0)";
		}
		if (code == HOSTS_TYPE_1)
		{
			return "Hosts (type 1)";
		}
		if (code == CONTROL_PANEL)
		{
			return "Control panel module";
		}
		if (code == MYSQL_HOSTS)
		{
			return "MySQL module";
		}
		if (code == DISK_USAGE_GB)
		{
			return "Disk usage";
		}
		if (code == CLOUD)
		{
			return "Cloud";
		}
		if (code == ARCHIVING_HOSTS)
		{
			return "Archiving";
		}
		return "Feature " + code;
	}

	/** The value of a feature as text. */
	public static String valueToString(long code, long value)
	{
		if (isBooleanFeature(code))
		{
			return value != 0 ? "Yes" : "No";
		}
		if (value == UNLIMITED)
		{
			return "Unlimited";
		}
		if (code == DISK_USAGE_GB)
		{
			return value + " GB";
		}
		return Long.toString(value);
	}
}
