package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;

/**
 * A file of fixed-size pages that BlockFileLayer pages live in: the journal.
 * A page layer reads and writes its page through getIndexFile at
 * getPageOffset, and passes its dirty state on to the record file.
 */
public abstract class RecordFile
	extends FileLayer
{
	/**
	 * @return The file holding the pages.
	 */
	public abstract BackingFile getIndexFile();

	/**
	 * @return The offset of the given page in the file.
	 */
	public abstract long getPageOffset(long pageNumber);

	/**
	 * Mark the record file dirty or clean.
	 */
	@Override
	public void setDirty(boolean b)
		throws FileLayerException
	{
		super.setDirty(b);
	}

	/**
	 * Take the state of a page: a damaged page marks the record file dirty.
	 */
	@Override
	public void setState(int state)
		throws FileLayerException
	{
		super.setState(state);
	}
}
