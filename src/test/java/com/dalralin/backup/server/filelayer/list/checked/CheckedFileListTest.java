package com.dalralin.backup.server.filelayer.list.checked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules of the selection of files to restore: directory states, the
 * root selected in full, and the directories kept.
 */
public class CheckedFileListTest
{
	@Test
	public void directoryStates()
		throws Exception
	{
		CheckedFileList list = new CheckedFileList(5, 9, "/dev/sda1");
		list.addDirStates(new String[] { "12" }, new String[] { "-1", "7" });

		assertTrue(list.hasAnyChecked());
		assertFalse(list.isCheckedFull());
		assertTrue(list.isDirCheckedFull(12));
		assertTrue(list.isDirCheckedPartial(7));
		assertEquals(CheckedFileList.CHECKED_NONE, list.getDirState(8));
		assertTrue(list.isSameList(5, 9, "/dev/sda1"));
		assertFalse(list.isSameList(5, 10, "/dev/sda1"));
	}

	@Test
	public void rootCheckedInFullChecksEveryDirectory()
	{
		CheckedFileList list = new CheckedFileList(1, 1, "d");
		list.addDirStates(new Long[] { Long.valueOf(CheckedFileList.ROOT_VALUE) }, new Long[0]);
		assertTrue(list.isCheckedFull());
		assertTrue(list.isDirCheckedFull(4711));

		CheckedFileList none = new CheckedFileList(1, 1, "d");
		none.addDirStates(new Long[0], new Long[0]);
		assertFalse(none.hasAnyChecked());
	}

	@Test
	public void uncheckedDirectoriesAreDropped()
	{
		CheckedFileList list = new CheckedFileList(1, 1, "d");
		CheckedDirectory kept = new CheckedDirectory(Long.valueOf(7));
		kept.checkFile("a.txt");
		list.putCheckedDirectory(kept);
		list.putCheckedDirectory(new CheckedDirectory(Long.valueOf(8)));
		list.addDirStates(new Long[0], new Long[] { Long.valueOf(7) });

		list.cleanUncheckedDirectories();
		assertNotNull(list.getDirectory(Long.valueOf(7)));
		assertNull(list.getDirectory(Long.valueOf(8)));
		assertTrue(list.getDirectory(Long.valueOf(7)).isFileChecked("a.txt"));
		assertFalse(list.getDirectory(Long.valueOf(7)).isFileChecked("b.txt"));
	}
}
