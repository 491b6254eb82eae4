package com.dalralin.util.key;

/** Text forms of product codes.
 */
public final class ProductCodeFormatter
{
	private ProductCodeFormatter()
	{
	}

	/** The code in hexadecimal, with the name of its edition. */
	public static String format(long code)
	{
		return getProductName(code) + " (" + String.format("%08X", code) + ")";
	}

	/** Same as {@link #format(long)}. */
	public static String formatCode(long code)
	{
		return format(code);
	}

	/** The edition a product code stands for (the edition codes of LicenseManager). */
	public static String getProductName(long code)
	{
		if (code >= 3974885619L && code <= 3974885622L)
		{
			return "Advanced Edition";
		}
		if (code >= 3974885623L && code <= 3974885626L)
		{
			return "Enterprise Edition";
		}
		return "Unknown product";
	}
}
