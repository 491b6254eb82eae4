package com.dalralin.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Hex;

/**
 * Reads and writes numbers in byte arrays, most significant byte first
 * (big-endian, network order). Each writer returns the number of bytes it
 * wrote. A field that does not fit in the array throws {@link UtilException}.
 */
public final class ByteUtil
{
	private ByteUtil()
	{
	}

	/**
	 * Checks that len bytes from off lie inside buf.
	 */
	private static void check(byte[] buf, int off, int len)
		throws UtilException
	{
		if (buf == null)
		{
			throw new UtilException("No buffer");
		}
		if (off < 0 || off > buf.length - len)
		{
			throw new UtilException("Field of " + len + " bytes at offset " + off
				+ " lies outside a buffer of " + buf.length + " bytes");
		}
	}

	private static long get(byte[] buf, int off, int len)
		throws UtilException
	{
		check(buf, off, len);
		long v = 0;
		for (int i = 0; i < len; i++)
		{
			v = (v << 8) | (buf[off + i] & 0xFF);
		}
		return v;
	}

	private static int put(byte[] buf, int off, int len, long v)
		throws UtilException
	{
		check(buf, off, len);
		for (int i = len - 1; i >= 0; i--)
		{
			buf[off + i] = (byte) v;
			v >>>= 8;
		}
		return len;
	}

	// ---- readers ----

	public static boolean getBoolean(byte[] buf, int off)
		throws UtilException
	{
		return get(buf, off, 1) != 0;
	}

	public static byte getByte(byte[] buf, int off)
		throws UtilException
	{
		return (byte) get(buf, off, 1);
	}

	public static byte readByte(byte[] buf, int off)
		throws UtilException
	{
		return getByte(buf, off);
	}

	/** @return the signed 16-bit value at off. */
	public static int getShort(byte[] buf, int off)
		throws UtilException
	{
		return (short) get(buf, off, 2);
	}

	public static short readShort(byte[] buf, int off)
		throws UtilException
	{
		return (short) get(buf, off, 2);
	}

	public static int getUnsignedShort(byte[] buf, int off)
		throws UtilException
	{
		return (int) get(buf, off, 2);
	}

	public static int readUnsignedShort(byte[] buf, int off)
		throws UtilException
	{
		return getUnsignedShort(buf, off);
	}

	public static int getInt(byte[] buf, int off)
		throws UtilException
	{
		return (int) get(buf, off, 4);
	}

	public static int readInt(byte[] buf, int off)
		throws UtilException
	{
		return getInt(buf, off);
	}

	public static long getUnsignedInt(byte[] buf, int off)
		throws UtilException
	{
		return get(buf, off, 4);
	}

	public static long readUnsignedInt(byte[] buf, int off)
		throws UtilException
	{
		return getUnsignedInt(buf, off);
	}

	public static long readUInt32(byte[] buf, int off)
		throws UtilException
	{
		return getUnsignedInt(buf, off);
	}

	public static long getLong(byte[] buf, int off)
		throws UtilException
	{
		return get(buf, off, 8);
	}

	public static long readLong(byte[] buf, int off)
		throws UtilException
	{
		return getLong(buf, off);
	}

	public static long readLongFrom(byte[] buf, int off)
		throws UtilException
	{
		return getLong(buf, off);
	}

	// ---- writers ----

	public static int putBoolean(byte[] buf, int off, boolean value)
		throws UtilException
	{
		return put(buf, off, 1, value ? 1 : 0);
	}

	public static int putByte(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 1, value);
	}

	public static int putUnsignedByte(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 1, value);
	}

	public static int writeByte(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 1, value);
	}

	public static int writeUInt8(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 1, value);
	}

	public static int putShort(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 2, value);
	}

	public static int putUnsignedShort(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 2, value);
	}

	public static int writeShort(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 2, value);
	}

	public static int writeUnsignedShort(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 2, value);
	}

	public static int putInt(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 4, value);
	}

	public static int putUnsignedInt(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 4, value);
	}

	public static int writeInt(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 4, value);
	}

	public static int writeUInt32(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 4, value);
	}

	public static int writeUnsignedInt(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 4, value);
	}

	public static int putLong(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 8, value);
	}

	public static int writeLong(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 8, value);
	}

	public static int writeUInt64(byte[] buf, int off, long value)
		throws UtilException
	{
		return put(buf, off, 8, value);
	}

	/**
	 * Writes a value of 0..0x7FFF in one byte when below 0x80, else in two
	 * bytes with the top bit of the first one set.
	 */
	public static int putVarInt(byte[] buf, int off, int value)
		throws UtilException
	{
		if (value < 0 || value > 0x7FFF)
		{
			throw new UtilException("Value " + value + " does not fit in a variable-length field");
		}
		if (value < 0x80)
		{
			return put(buf, off, 1, value);
		}
		return put(buf, off, 2, 0x8000 | value);
	}

	/**
	 * Writes the 2-byte length that precedes a variable-length field.
	 */
	public static int putLengthPrefix(byte[] buf, int off, int len)
		throws UtilException
	{
		if (len < 0 || len > 0xFFFF)
		{
			throw new UtilException("Length " + len + " does not fit in a length prefix");
		}
		return put(buf, off, 2, len);
	}

	/**
	 * Writes a header's 2-byte signature value.
	 */
	public static int fillSignature(byte[] buf, int off, int value)
		throws UtilException
	{
		return put(buf, off, 2, value);
	}

	// ---- text, streams, command line ----

	public static String toHex(byte[] bytes)
	{
		return bytes == null ? "null" : new String(Hex.encodeHex(bytes));
	}

	public static String toHexString(byte[] bytes)
	{
		return toHex(bytes);
	}

	/**
	 * Closes c, if not null, ignoring any error.
	 */
	public static void closeQuietly(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}
	}

	public static void closeStream(Closeable c)
	{
		closeQuietly(c);
	}

	/**
	 * Copies the parsed options into System properties: each flag given is set
	 * to "true", each value option given to its value, so that the program
	 * reads its settings with System.getProperty.
	 * @param programName the calling program's name (not needed here)
	 * @return the command line.
	 */
	public static CommandLine processCommandLine(CommandLine line, Options options,
		String[] flagOptions, String[] valueOptions, String programName)
	{
		if (flagOptions != null)
		{
			for (int i = 0; i < flagOptions.length; i++)
			{
				if (line.hasOption(flagOptions[i]))
				{
					System.setProperty(flagOptions[i], "true");
				}
			}
		}
		if (valueOptions != null)
		{
			for (int i = 0; i < valueOptions.length; i++)
			{
				String value = line.getOptionValue(valueOptions[i]);
				if (value != null)
				{
					System.setProperty(valueOptions[i], value);
				}
			}
		}
		return line;
	}
}
