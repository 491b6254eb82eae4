package com.dalralin.util;

/**
 * Features that only the advanced and enterprise editions of the product
 * offer (the logging settings).
 */
public class Features
{
	private Features()
	{
	}

	public static boolean isEnabled()
	{
		return ProductEdition.isAdvanced() || ProductEdition.isEnterprise();
	}
}
