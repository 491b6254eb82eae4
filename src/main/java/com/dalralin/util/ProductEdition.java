package com.dalralin.util;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseManager;

/**
 * The edition of the installed product, from its product code.
 */
public class ProductEdition
{
	private ProductEdition()
	{
	}

	public static boolean isAdvanced()
	{
		return LicenseManager.isAdvancedEdition(BUServer.getProductCode());
	}

	public static boolean isEnterprise()
	{
		return LicenseManager.isEnterpriseEdition(BUServer.getProductCode());
	}
}
