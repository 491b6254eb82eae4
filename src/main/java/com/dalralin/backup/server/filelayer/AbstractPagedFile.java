package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

public abstract class AbstractPagedFile extends FileLayer
{
	public AbstractPagedFile(PartitionFileLayer owner) throws FileLayerException
	{
	}
}
