package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;

/**
 * Where the files of the disk safes are kept.
 */
public class FileLayerFactory
{
	private FileLayerFactory()
	{
	}

	/**
	 * Finds the directories of the disk safes (see PartitionFileLayer).
	 */
	public static class StorageLocator
	{
		private StorageLocator()
		{
		}

		/**
		 * @return The directory of the set on the storage disk:
		 * disk/volume/host/set.
		 */
		public static File getStorageDirectory(Host host, Set set, StorageDisk disk, boolean create)
			throws FileLayerException
		{
			return PartitionFileLayer.getSetDirectory(host, set, disk, create);
		}
	}
}
