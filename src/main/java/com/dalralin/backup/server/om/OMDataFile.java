package com.dalralin.backup.server.om;

public class OMDataFile extends BaseOMDataFile
{
	private static final long serialVersionUID = 1L;

	public OMDataFile(long dataFileID, Set set, StorageDisk disk, Partition partition)
	{
		super(dataFileID, set, disk, partition);
	}
}
