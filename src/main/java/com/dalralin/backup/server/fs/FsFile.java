package com.dalralin.backup.server.fs;

public interface FsFile extends FsEntry {

	/** The inode size of a revision 0 ext volume, which has no size field. */
	public static final int RCB_ENC_ASCII = 128;

	public static final int statsFlag = 0;

}
