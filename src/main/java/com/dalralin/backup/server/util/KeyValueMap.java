package com.dalralin.backup.server.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named binary values (a file's attributes) in the order they were put, and their wire form for the
 * agent: per entry, a 32-bit big-endian name length, the name in UTF-8, a 32-bit value length and
 * the value.
 */
public class KeyValueMap
	extends LinkedHashMap<String, byte[]>
{
	private static final long serialVersionUID = 1L;

	/** Shared flag read by {@link XMLElement}; it stays false. */
	public static boolean toggle = false;

	public int serializedLength()
	{
		int length = 0;
		for (Map.Entry<String, byte[]> entry : entrySet())
		{
			length += 8 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + entry.getValue().length;
		}
		return length;
	}

	/** Writes the entries into the buffer from the offset on; returns the offset after them. */
	public int serialize(ByteBuffer buffer, int offset)
	{
		for (Map.Entry<String, byte[]> entry : entrySet())
		{
			byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
			buffer.putInt(offset, name.length);
			offset += 4;
			buffer.position(offset);
			buffer.put(name);
			offset += name.length;
			buffer.putInt(offset, entry.getValue().length);
			offset += 4;
			buffer.position(offset);
			buffer.put(entry.getValue());
			offset += entry.getValue().length;
		}
		buffer.position(0);
		return offset;
	}
}
