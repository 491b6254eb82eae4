package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.blockfile.RecordFile;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;

public abstract class PagedFileLayer extends RecordFile
{
	public PagedFileLayer(PartitionFileLayer partitionLayer) throws FileLayerException
	{
	}
}
