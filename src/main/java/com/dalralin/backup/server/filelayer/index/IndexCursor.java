package com.dalralin.backup.server.filelayer.index;

import com.dalralin.backup.server.filelayer.cache2.IndexHolder;

/**
 * A position in the index of a recovery point (IndexedRecordFile), moved
 * from one block to the next by IndexedRecordFile.readBlock.
 */
public class IndexCursor
	extends IndexHolder
{
	public IndexCursor()
	{
		super();
	}
}
