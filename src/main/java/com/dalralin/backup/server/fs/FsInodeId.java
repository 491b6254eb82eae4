/*
 * Identifies an inode by the long value from getId.
 */
package com.dalralin.backup.server.fs;

public interface FsInodeId {

	public long getId();
	
}
