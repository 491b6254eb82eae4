package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

public class StoragePool extends BaseStoragePool
{
	private static final long serialVersionUID = 1L;

	/**
	 * Used by the peers to construct an existing storage pool
	 */
	protected StoragePool(UUID storagePoolID)
	{
		super(storagePoolID);
	}

	public StoragePool(String poolName)
	{
		super(poolName);
	}
}
