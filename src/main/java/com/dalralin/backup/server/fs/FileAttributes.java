/*
 * An entry that reports read and write permission, mode and size.
 */
package com.dalralin.backup.server.fs;

public interface FileAttributes extends FsEntry {

	boolean isReadable();

	boolean isWritable();

	int getMode();

	int getSize();

}
