package com.dalralin.backup.server;

/** The kinds of server a BUServer process can run as; the numeric value is what the database stores. */
public enum ServerType
{
	STAND_ALONE_SERVER(0, "Stand-alone", "SA"),
	CONTROL_SERVER(1, "Control", "CS"),
	WEB_SERVER(2, "Web", "WEB"),
	WORKER_SERVER(3, "Worker", "WS");

	private final int numericValue;
	private final String name;
	private final String shortName;

	private ServerType(int numericValue, String name, String shortName)
	{
		this.numericValue = numericValue;
		this.name = name;
		this.shortName = shortName;
	}

	public int getNumericValue()
	{
		return numericValue;
	}

	public String getShortName()
	{
		return shortName;
	}

	public static ServerType valueOf(int numericValue)
	{
		for (ServerType type : values())
		{
			if (type.numericValue == numericValue)
			{
				return type;
			}
		}
		throw new IllegalArgumentException("No server type " + numericValue);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
