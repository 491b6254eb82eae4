package com.dalralin.backup.server.filelayer.io;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.BackingFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The buffered writer of the file lists.
 */
public class QuotaWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void choppySkipStopsAtTheBufferEnd()
		throws Exception
	{
		BackingFile file = new BackingFile(new File(this.folder.getRoot(), "out"), "rw", false);
		QuotaWriter writer = new QuotaWriter(file, 16) {
			{
				keepLimit = true;
			}
		};
		writer.skipBytes(40);
		writer.writeByte((byte) 1);
		writer.forceFlush();
		assertEquals(17L, writer.getPosition());
		file.close();
	}
}
