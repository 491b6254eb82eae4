package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebException;

import com.dalralin.backup.server.fs.FileSystemSession;

/** The file system session of a recovery point for the browser: the file
 *	system of the incremental's partition, opened with the passphrase given.
 */
public class FsSession
	extends FileSystemSession
{
	public FsSession(Incremental incremental, String passphrase)
	{
		super(incremental.getHost(), incremental.getSet(), (Partition) incremental.getDevice(), incremental, passphrase);
	}

	@Override
	public void open() throws WebException
	{
		try {
			super.open();
		} catch (WebException e) {
			throw e;
		} catch (ServerException e) {
			throw new WebException("Cannot open the recovery point's file system", e);
		}
	}
}
