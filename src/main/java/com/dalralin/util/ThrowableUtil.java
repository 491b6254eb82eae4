package com.dalralin.util;

/**
 * Text of an exception; see {@link ErrorMessages#describe(Throwable)}.
 */
public class ThrowableUtil
{
	private ThrowableUtil()
	{
	}

	public static String describe(Throwable t)
	{
		return ErrorMessages.describe(t);
	}
}
