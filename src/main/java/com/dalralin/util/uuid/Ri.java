package com.dalralin.util.uuid;

/**
 * The same generator as {@link UUIDGenerator}, under the short name some
 * callers use.
 */
public class Ri
	extends UUIDGenerator
{
	public UUID Ra()
	{
		return generate();
	}
}
