package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.entry.BlockItem;
import com.dalralin.backup.server.fs.entry.StatItem;
import com.dalralin.backup.server.fs.header.InodeRecord;
import com.dalralin.backup.server.fs.ntfs.FileEntry;
import com.dalralin.util.ServerException;

/**
 * Visits the inode of a file, whatever file system it comes from; the inode
 * hands itself over with {@code Inode.setTaskWorker}.
 */
public interface ItemVisitor {
	public void visit(InodeRecord inode) throws UnsupportedOperationException, ServerException;

	public void visit(StatItem item) throws UnsupportedOperationException, ServerException;

	public void visit(BlockItem item) throws UnsupportedOperationException, ServerException;

	public void visit(FileEntry entry) throws UnsupportedOperationException, ServerException;
}
