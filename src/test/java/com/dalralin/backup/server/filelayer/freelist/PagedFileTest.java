package com.dalralin.backup.server.filelayer.freelist;

import static org.junit.Assert.assertNotSame;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A data file object that is closed and opened on another file. */
public class PagedFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aReopenedFileDoesNotKeepThePageTableOfTheFileItClosed() throws Exception
	{
		Host host = new Host(new UUID(1L, 2L)) {};
		Set set = new Set(host, 0, 6, 1, 0);
		Partition partition = new Partition("/dev/sdz1", host, null, 0, null);
		PartitionFileLayer layer = new PartitionFileLayer(host, set, partition) {};
		File first = new File(folder.getRoot(), "1.db");
		File second = new File(folder.getRoot(), "2.db");
		PagedFile other = new PagedFile(layer);
		other.create(0L, new OMDataFile(2L, set, null, partition), second, 0, 0, null, 4096, false, null);
		other.close();

		PagedFile file = new PagedFile(layer);
		file.create(0L, new OMDataFile(1L, set, null, partition), first, 0, 0, null, 4096, false, null);
		PageTable released = file.getPageTable();
		file.close();
		file.open(second);
		file.ensurePageTable();

		assertNotSame(released, file.getPageTable());
	}
}
