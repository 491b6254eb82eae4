package com.dalralin.backup.server.filelayer.cache3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.cache2.IncrementalLayerCache;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/**
 * A disk safe's layer and recovery point files are handed back to their
 * caches when their first write fails, so they don't stay open.
 */
public class FileLayerCacheTest
{
	private final Host host = new Host(new UUID(1L, 2L)) {};
	private final Set set = new Set(host, 0, 6, 1, 0);
	private final Partition partition = new Partition("/dev/sdz1", host, null, 0, null);

	@Test
	public void aLayerWhoseFirstBlockCannotBeWrittenIsReleased() throws Exception
	{
		FileLayerCache cache = FileLayerCache.getInstance();
		try {
			// the host has no volume, so no storage disk is picked for the data file
			cache.acquire(host, set, partition, 0, 0, null, 4096, true, null);
			fail("a disk safe was written without a storage disk");
		} catch (Exception expected) {
		}
		PartitionFileLayer layer = cache.acquire(host, set, partition, false);
		assertEquals(1, layer.counter.get());
		cache.release(layer);
	}

	@Test
	public void aRecoveryPointFileThatCannotBeCreatedLeavesTheCache() throws Exception
	{
		IncrementalLayerCache writers = new IncrementalLayerCache(new PartitionFileLayer(host, set, partition));
		Incremental incremental = new Incremental(7L) {
			{
				set = FileLayerCacheTest.this.set;
				device = partition;
			}
		};
		try {
			// no storage disk is assigned to the set for the recovery point file
			writers.writeData(incremental, 0L, new byte[16], 0, null);
			fail("a recovery point file was made without a storage disk");
		} catch (Exception expected) {
		}
		Field open = IncrementalLayerCache.class.getDeclaredField("openLayers");
		open.setAccessible(true);
		assertTrue(((Map) open.get(writers)).isEmpty());
	}
}
