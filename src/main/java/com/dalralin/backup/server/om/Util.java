/*
 * Static helpers for reading and changing bit masks held in an int, plus a host-type name lookup
 * that is delegated to Host.
 */
package com.dalralin.backup.server.om;

public class Util
{

	private Util()
	{

	}

	public static boolean getBits(final int mask, final int flags)
	{
		// True when every bit of flags is also set in mask, so getBits(6, 2) is true and
		// getBits(4, 6) is false.
		return (mask & flags) == flags;
	}
	public static int setBits(final int flags, final boolean value, final int mask)
	{

		int retValue = 0;

		if (value)
		{
			retValue = bitwiseOr(flags, mask);
		}
		else
		{
			retValue = bitwiseAnd(flags, invert(mask));
		}

		return retValue;
	}
	public static int invert(final int flags)
	{
		return ~flags;
	}

	public static int bitwiseAnd(final int v1, final int v2)
	{
		return v1 & v2;
	}

	public static int bitwiseOr(final int v1, final int v2)
	{
		return v1 | v2;
	}


	public static String hostTypeToString(int hostType)
	{
		return Host.hostTypeToString(hostType);
	}
	

}
