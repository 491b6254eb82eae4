package com.dalralin.backup.server.filelayer.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file list (the files of a recovery point), created and read.
 */
public class FileListTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void createdListIsReadFromItsFile()
		throws Exception
	{
		BackingFile file = new BackingFile(new File(this.folder.getRoot(), "list"), "rw", false);
		FileList list = new FileList(file);
		list.create(5L, 9L, null);
		try
		{
			list.readRoot();
			fail("an empty list has no root");
		}
		catch (FileLayerException expected)
		{
			// the end of the file is reached where the root would start
		}
		file.close();
	}

	@Test
	public void anEntryReadTwiceReadsTheSameBytes()
		throws Exception
	{
		BackingFile file = new BackingFile(new File(this.folder.getRoot(), "list"), "rw", false);
		FileList list = new FileList(file);
		list.create(5L, 9L, null);
		file.write(ByteBuffer.wrap(new byte[] { 0, 1 }), 28L); // not an entry's magic
		String[] messages = new String[2];
		for (int i = 0; i < messages.length; i++)
		{
			try
			{
				list.readFileAtOffset(28L);
				fail("no entry at 28");
			}
			catch (FileLayerException e)
			{
				messages[i] = e.getMessage();
			}
		}
		assertEquals(messages[0], messages[1]);
		file.close();
	}
}
