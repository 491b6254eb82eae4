package com.dalralin.util.uuid;

/**
 * Makes new random (version 4) UUIDs.
 */
public class UUIDGenerator
{
	public UUIDGenerator()
	{
	}

	public UUID generate()
	{
		java.util.UUID uuid = java.util.UUID.randomUUID();
		return new UUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}

	public UUID generateUUID()
	{
		return generate();
	}
}
