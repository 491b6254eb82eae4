package com.dalralin.backup.server.web.archiverun;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.web.browser.BrowseKey;

import org.junit.Test;

/** The checked folders and files of an archive download. */
public class ArchiveRunPageTest
{
	@Test
	public void aRequestWithFileKeysAloneIsRead() throws Exception
	{
		BrowseKey key = new BrowseKey();
		key.set(1L, "", "/dev/sda1", 2L, 3L, 4L);
		ArchiveRunPage page = new ArchiveRunPage();
		page.fileList = key.format();

		page.splitPaths();
		page.parseDirAndFileStates();

		assertEquals(0, page.dirStates.length);
		assertEquals(Long.valueOf(3L), page.fileStates[0]);
	}
}
