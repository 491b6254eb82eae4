package com.dalralin.backup.server.filelayer.blockfile;

import static org.junit.Assert.assertFalse;

import com.dalralin.backup.server.filelayer.LayerContext;
import com.dalralin.backup.server.om.Set;

import org.junit.Test;

/**
 * The free space data of a journal (IndexFile).
 */
public class FreeSpaceFileLayerTest
{
	@Test
	public void closeLeavesTheLayerToBeLoadedAgain()
		throws Exception
	{
		IndexFile journal = new IndexFile(null) {
			@Override
			public LayerContext getFileSystem()
			{
				return new LayerContext(null) {
					@Override
					public Set getDataSet()
					{
						return new Set(7L) {};
					}
				};
			}
		};
		// stands in for a load, whose file mode is a blank string here
		FreeSpaceFileLayer free = new FreeSpaceFileLayer(journal) {
			{
				setLoaded(true);
			}
		};
		free.close();
		assertFalse(free.isLoaded());
	}
}
