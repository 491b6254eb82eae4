package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache3.CacheKey;

/**
 * Identifies one page of a disk safe: the disk safe's key, the page number,
 * the page type and, for data pages, the number of the data file. A page
 * layer is owned by the version it was opened or created for.
 */
public class FileLayerVersion
	extends CacheKey
{
	private long page;
	private PageType type;
	private int dataFileId;

	public FileLayerVersion(CacheKey key, long page, PageType type)
	{
		this(key, page, type, -1);
	}

	public FileLayerVersion(CacheKey key, long page, PageType type, int dataFileId)
	{
		super(key);
		this.page = page;
		this.type = type;
		this.dataFileId = dataFileId;
	}

	public long getVersionId()
	{
		return this.page;
	}

	public long getOwnerId()
	{
		return this.page;
	}

	public long getPageNumber()
	{
		return this.page;
	}

	public long getValue()
	{
		return this.page;
	}

	public long getNumber()
	{
		return this.page;
	}

	/**
	 * @return The stamp written into the page header: the page number.
	 */
	public long getStamp()
	{
		return this.page;
	}

	/**
	 * @return The number of the data file, -1 for journal pages.
	 */
	public int getVersionNumber()
	{
		return this.dataFileId;
	}

	public PageType getType()
	{
		return this.type;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof FileLayerVersion) || !super.equals(o))
			return false;
		FileLayerVersion other = (FileLayerVersion) o;
		return this.page == other.page && this.type == other.type
			&& this.dataFileId == other.dataFileId;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + (int) (this.page ^ (this.page >>> 32)) * 7 + this.dataFileId;
	}

	@Override
	public String toString()
	{
		return super.toString() + " " + this.type + " page " + this.page
			+ (this.dataFileId >= 0 ? " file " + this.dataFileId : "");
	}
}
