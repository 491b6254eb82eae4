package com.dalralin.backup.server.filelayer.blockfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.util.uuid.UUID;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A journal (IndexFile) with one page (BlockFileLayer) written, saved,
 * closed and read back from the disk.
 */
public class JournalPageTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final CacheKey KEY = new CacheKey(new UUID(1L, 2L), 7L, "/dev/sda1");

	private static BlockEntry entry(long block, long revision)
	{
		BlockEntry e = new BlockEntry();
		e.setFileNumber(block);
		e.setIncrementalId(revision);
		e.getRecordHash()[0] = (byte) block;
		e.validate();
		return e;
	}

	@Test
	public void entriesSurviveCloseAndReopen()
		throws Exception
	{
		File f = new File(this.folder.getRoot(), "journal");
		IndexFile journal = new IndexFile(null);
		journal.create(f, null);
		BlockFileLayer page = new BlockFileLayer();
		page.resize(journal.getPageSize());
		page.setWritable(true);
		page.create(journal.createPage(KEY, 0), journal, journal.getPageOffset(0));

		BlockPointer first = new BlockPointer();
		page.appendBlock(first, entry(100, 3));
		page.writeData(first, new RecordAddress(0, 5, 9));
		BlockPointer second = new BlockPointer();
		page.appendBlock(second, entry(101, 4));
		page.writeData(second, new RecordAddress(0, 5, 11));
		page.freeBlock(first);
		BlockPointer third = new BlockPointer();
		page.appendBlock(third, entry(102, 4));
		assertEquals(2, third.length);
		page.writeData(third, new RecordAddress(1, 6, 10));
		assertEquals(journal.getPageSize() - 2, page.getUsedCount());
		page.save();
		journal.close();

		IndexFile reopened = new IndexFile(null);
		reopened.open(f);
		assertTrue(reopened.refreshPageCount());
		assertEquals(1, reopened.getPageCount());
		BlockFileLayer back = new BlockFileLayer();
		back.resize(reopened.getPageSize());
		back.open(reopened, reopened.createPage(KEY, 0));
		assertEquals(reopened.getPageSize() - 2, back.getUsedCount());

		BlockEntry e = new BlockEntry();
		RecordAddress a = new RecordAddress();
		assertTrue(back.readBlock(third, e, a));
		assertEquals(102L, e.getBlockNumber());
		assertEquals(4L, e.getRevision());
		assertTrue(a.matches(new RecordAddress(1, 6, 10)));
		assertTrue(back.readBlock(second, e, a));
		assertEquals(101L, e.getBlockNumber());
		assertEquals(11, a.slot);
		reopened.close();
	}

	@Test
	public void pageLeftDirtyNeedsRewrite()
		throws Exception
	{
		File f = new File(this.folder.getRoot(), "journal");
		IndexFile journal = new IndexFile(null);
		journal.create(f, null);
		BlockFileLayer saved = new BlockFileLayer();
		saved.resize(journal.getPageSize());
		saved.create(journal.createPage(KEY, 0), journal, journal.getPageOffset(0));
		saved.appendBlock(new BlockPointer(), entry(1, 1));
		saved.save();
		BlockFileLayer unsaved = new BlockFileLayer();
		unsaved.resize(journal.getPageSize());
		unsaved.create(journal.createPage(KEY, 1), journal, journal.getPageOffset(1));
		unsaved.appendBlock(new BlockPointer(), entry(2, 1));
		// the journal is not closed: its header stays marked dirty
		journal.getIndexFile().close();

		IndexFile repair = new IndexFile(null);
		repair.setDirtyAllowed(true);
		repair.open(f);
		BlockFileLayer page0 = new BlockFileLayer();
		page0.resize(repair.getPageSize());
		page0.attach(repair, repair.createPage(KEY, 0));
		assertTrue(page0.hasValidMagic());
		assertFalse(page0.needsRewrite());
		BlockFileLayer page1 = new BlockFileLayer();
		page1.resize(repair.getPageSize());
		page1.attach(repair, repair.createPage(KEY, 1));
		assertTrue(page1.needsRewrite());
		try
		{
			new BlockFileLayer().open(repair, repair.createPage(KEY, 1));
			fail("a dirty journal page opened");
		}
		catch (DirtyException expected)
		{
		}
		repair.getIndexFile().close();
	}
}
