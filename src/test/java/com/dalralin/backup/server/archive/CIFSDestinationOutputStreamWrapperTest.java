package com.dalralin.backup.server.archive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CIFSDestinationOutputStreamWrapperTest
{
	@Test
	public void credentialsAreEscapedInTheShareAddress()
	{
		CIFSDestinationOutputStreamWrapper wrapper = new CIFSDestinationOutputStreamWrapper();
		wrapper.setCifsUsername("backup@office");
		wrapper.setCifsPassword("p/w:100%\u00e9");
		wrapper.setCifsRemoteHost("fileserver");
		wrapper.setCifsArchiveName("");
		String url = wrapper.generateURL();
		assertTrue(url, url.contains("backup%40office"));
		assertTrue(url, url.contains("p%2Fw%3A100%25\u00e9"));
		assertFalse(url, url.contains("@"));
	}
}
