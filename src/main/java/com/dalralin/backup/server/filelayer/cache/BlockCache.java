package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.DirtyFileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.blockfile.BlockFileLayer;
import com.dalralin.backup.server.filelayer.blockfile.IndexFile;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.freelist.FreeListFile;
import com.dalralin.backup.server.filelayer.freelist.PagedFile;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * The open pages of one disk safe: a pool of page objects (journal pages or
 * data pages) that are opened on the page asked for and saved when they
 * are handed back.
 */
public class BlockCache
{
	private static Logger log = Logger.getLogger(BlockCache.class.getName());

	private CacheKey key;
	private int pageBytes;
	private int cachePages;
	private GenericObjectPool journalPages;
	private GenericObjectPool dataPages;

	/**
	 * @param key The disk safe.
	 * @param capacity The number of pages kept open at most.
	 * @param pageBytes The distance between two pages of the file cached.
	 * @param cachePages The number of idle pages kept.
	 */
	public BlockCache(CacheKey key, int capacity, int pageBytes, int cachePages)
	{
		this.key = key;
		this.pageBytes = pageBytes;
		this.cachePages = cachePages;
		this.journalPages = createPool(new JournalPageFactory(), capacity, cachePages);
		this.dataPages = createPool(new DataPageFactory(), capacity, cachePages);
	}

	private static GenericObjectPool createPool(PageFactory factory, int capacity, int idle)
	{
		GenericObjectPool pool = new GenericObjectPool(factory);
		pool.setMaxActive(capacity);
		pool.setMaxIdle(Math.max(idle, 0));
		pool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
		return pool;
	}

	private Object borrow(GenericObjectPool pool)
		throws FileLayerException
	{
		try
		{
			return pool.borrowObject();
		}
		catch (FileLayerException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new FileLayerException("no page free in the cache of " + this.key, e);
		}
	}

	private void giveBack(GenericObjectPool pool, Object page, boolean broken)
		throws FileLayerException
	{
		try
		{
			if (broken)
				pool.invalidateObject(page);
			else
				pool.returnObject(page);
		}
		catch (Exception e)
		{
			throw new FileLayerException("cannot return a page to the cache of " + this.key, e);
		}
	}

	/**
	 * @return The given page of the journal, opened.
	 */
	public BlockFileLayer getBlock(IndexFile journal, int page)
		throws FileLayerException, DirtyException
	{
		BlockFileLayer layer = (BlockFileLayer) borrow(this.journalPages);
		boolean opened = false;
		try
		{
			layer.resize(journal.getPageSize());
			layer.setWritable(true);
			layer.open(journal, journal.createPage(this.key, page));
			opened = true;
			return layer;
		}
		finally
		{
			if (!opened)
				giveBack(this.journalPages, layer, true);
		}
	}

	/**
	 * Save the journal page and hand it back.
	 */
	public void releaseBlock(BlockFileLayer layer)
		throws FileLayerException
	{
		giveBack(this.journalPages, layer, false);
	}

	/**
	 * @return The given page of the data file, opened.
	 */
	public DirtyFileLayer get(PagedFile file, int page)
		throws FileLayerException, DirtyException
	{
		FreeListFile layer = (FreeListFile) borrow(this.dataPages);
		boolean opened = false;
		try
		{
			FileLayerVersion version = file.newPage(this.key, page);
			if (!layer.isOpen() || !version.equals(layer.getHeader()))
				layer.configure(file.getPageStride(), file.getEntriesPerPage());
			layer.setWritable(true);
			layer.open(file, version);
			opened = true;
			return layer;
		}
		finally
		{
			if (!opened)
				giveBack(this.dataPages, layer, true);
		}
	}

	/**
	 * Save the data page and hand it back.
	 */
	public void release(FreeListFile layer)
		throws FileLayerException
	{
		giveBack(this.dataPages, layer, false);
	}

	/**
	 * Close the pools; idle pages were saved when they were handed back.
	 */
	public void close()
		throws FileLayerException
	{
		try
		{
			this.journalPages.close();
			this.dataPages.close();
		}
		catch (Exception e)
		{
			throw new FileLayerException("cannot close the cache of " + this.key, e);
		}
	}

	/**
	 * Saves a page handed back; a page that cannot be saved is dropped.
	 */
	private abstract static class SavingPageFactory
		extends PageFactory
	{
		@Override
		public void passivateObject(Object o)
			throws Exception
		{
			DirtyFileLayer page = (DirtyFileLayer) o;
			if ((page.isOpen() || page.isReady()) && page.needsSave())
				page.save();
		}

		@Override
		public void destroyObject(Object o)
			throws Exception
		{
			try
			{
				((DirtyFileLayer) o).close();
			}
			catch (Exception e)
			{
				log.warn("cannot close a page dropped from the cache", e);
			}
		}
	}

	private static class JournalPageFactory
		extends SavingPageFactory
	{
		@Override
		public PageType getPageType()
		{
			return PageType.IDX_PAGE_TYPE;
		}

		@Override
		public DirtyFileLayer createPage()
			throws FileLayerException
		{
			return new BlockFileLayer();
		}
	}

	private static class DataPageFactory
		extends SavingPageFactory
	{
		@Override
		public PageType getPageType()
		{
			return PageType.DATA_PAGE_TYPE;
		}

		@Override
		public DirtyFileLayer createPage()
			throws FileLayerException
		{
			return new FreeListFile();
		}
	}
}
