package com.dalralin.backup.server.filelayer.blockstore;

/**
 * The compression of the blocks of a sequence, as stored in the block store.
 */
public enum CompressionType
{
	NONE(0),
	ZLIB(1);

	private final int value;

	private CompressionType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	/**
	 * @return The type with the given stored value.
	 * @exception IllegalArgumentException if no type has the value.
	 */
	public static CompressionType valueOf(int value)
	{
		for (CompressionType type : values())
		{
			if (type.value == value)
				return type;
		}
		throw new IllegalArgumentException("unknown compression type " + value);
	}
}
