package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Set;

/**
 * What the files of a disk safe need to know of the disk safe
 * (PartitionFileLayer) that holds them: its set, its key and its page caches.
 */
public class LayerContext
{
	private PartitionFileLayer partitionLayer;

	public LayerContext(PartitionFileLayer partitionLayer)
	{
		this.partitionLayer = partitionLayer;
	}

	/**
	 * @return The set (disk safe) the files belong to.
	 */
	public Set getDataSet()
	{
		return this.partitionLayer.getSet();
	}

	public Set getVolume()
	{
		return getDataSet();
	}

	/**
	 * @return The cache of the data file pages.
	 */
	public BlockCache getCache()
	{
		return this.partitionLayer.getPrimaryCache();
	}

	/**
	 * @return The cache of the journal pages.
	 */
	public BlockCache getBlockCache()
	{
		return this.partitionLayer.getSecondaryCache();
	}

	/**
	 * @return The key of the disk safe.
	 */
	public CacheKey getIdentifier()
	{
		return this.partitionLayer.getIdentity();
	}

	public CacheKey getHost()
	{
		return getIdentifier();
	}
}
