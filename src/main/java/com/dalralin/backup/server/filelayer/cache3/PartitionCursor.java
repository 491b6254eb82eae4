package com.dalralin.backup.server.filelayer.cache3;

/**
 * A cursor over the data files of a disk safe.
 */
public class PartitionCursor
	extends RecordCursor
{
	protected PartitionCursor(PartitionFileLayer source)
	{
		super(source);
	}
}
