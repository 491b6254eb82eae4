package com.dalralin.backup.server.web.rpc.spapi;

/** Conversions of the API's XML-RPC values. */
public class TypeUtil
{
	/** The values as an array of Integer, as XML-RPC sends arrays. */
	public static Object[] toObjectArray(int[] values)
	{
		if (values == null) {
			return new Object[0];
		}
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = Integer.valueOf(values[i]);
		}
		return result;
	}

	/** The XML-RPC array of numbers as ints; null gives null. */
	public static int[] toIntArray(Object[] values)
	{
		if (values == null) {
			return null;
		}
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = ((Number) values[i]).intValue();
		}
		return result;
	}
}
