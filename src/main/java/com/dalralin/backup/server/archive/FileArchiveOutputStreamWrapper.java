/*
 * Contract for an archive format writer: it wraps a destination stream, adds named entries read
 * from a block stream along with their inode and file-system entry, closes the archive and reports
 * its MIME type.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public abstract interface FileArchiveOutputStreamWrapper extends Serializable
{
	public abstract OutputStream open(OutputStream outputStream)
            throws ServerException;

	public abstract void write(String name, Inode inode, FsEntry fsEntry, BlockInputStream blockInputStream)
            throws ServerException;

	public abstract void close()
            throws IOException;

	public abstract String getMIMEType();
}
