package com.dalralin.util.key;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.File;

import org.junit.Test;

public class KeyLicenseInfoTest
{
	@Test
	public void reportsTheKeyMissingWithoutALicenceFile()
	{
		assumeFalse(new File(System.getProperty("user.dir"), KeyLicenseInfo.LICENSE_FILE_NAME).isFile());

		KeyLicenseInfo info = KeyLicenseInfo.getInstance();
		info.reload();
		assertTrue(info.isLoaded());
		assertFalse(info.keyFileExists());
		assertTrue(info.isKeyMissing());
		assertFalse(info.isKeyOK());
		assertFalse(info.isLicenseActivated());
		assertNull(info.getFeature(Feature.HOSTS_TYPE_0));
		assertNotNull(info.getLastErrorMsg());
	}
}
