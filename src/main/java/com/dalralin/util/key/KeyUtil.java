package com.dalralin.util.key;

import org.apache.commons.codec.binary.Base64;

/** Text forms of key data.
 */
public final class KeyUtil
{
	private KeyUtil()
	{
	}

	/** The bytes as Base64 text. */
	public static String encode(byte[] bytes)
	{
		return Base64.encodeBase64String(bytes);
	}
}
