package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.entry.BlockItem;
import com.dalralin.backup.server.fs.entry.StatItem;
import com.dalralin.backup.server.fs.header.InodeRecord;
import com.dalralin.backup.server.fs.ntfs.FileEntry;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ServerException;

import java.nio.ByteBuffer;

/**
 * Collects the attributes of a restored file (mode, owner, group, times and
 * size) into a {@link KeyValueMap}, which the file restore sends to the agent
 * with the file.
 */
public class AttributeVisitor implements ItemVisitor {
	public static final String MODE = "mode";
	public static final String UID = "uid";
	public static final String GID = "gid";
	public static final String ATIME = "atime";
	public static final String MTIME = "mtime";
	public static final String CTIME = "ctime";
	public static final String SIZE = "size";

	private String path;
	private KeyValueMap attributes;
	private FileSystemSession session;

	public AttributeVisitor(String path, KeyValueMap attributes, FileSystemSession session) {
		this.path = path;
		this.attributes = attributes;
		this.session = session;
	}

	public void visit(InodeRecord inode) throws UnsupportedOperationException, ServerException {
		collect(inode.getMode(), inode.getUid(), inode.getGid(), inode.getAtime(), inode.getMtime(), inode.getCtime(), inode.getSize());
	}

	public void visit(StatItem item) throws UnsupportedOperationException, ServerException {
		collect(item.getMode(), item.getUid(), item.getGid(), item.getAtime(), item.getMtime(), item.getCtime(), item.getSize());
	}

	public void visit(BlockItem item) throws UnsupportedOperationException, ServerException {
		collect(item.getMode(), item.getUid(), item.getGid(), item.getAtime(), item.getMtime(), item.getCtime(), item.getSize());
	}

	public void visit(FileEntry entry) throws UnsupportedOperationException, ServerException {
		collect(entry.getMode(), entry.getUid(), entry.getGid(), entry.getAtime(), entry.getMtime(), entry.getCtime(), entry.getSize());
	}

	private void collect(int mode, long uid, long gid, long atime, long mtime, long ctime, long size) {
		attributes.put(MODE, intBytes(mode));
		attributes.put(UID, longBytes(uid));
		attributes.put(GID, longBytes(gid));
		attributes.put(ATIME, longBytes(atime));
		attributes.put(MTIME, longBytes(mtime));
		attributes.put(CTIME, longBytes(ctime));
		attributes.put(SIZE, longBytes(size));
	}

	private static byte[] intBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	private static byte[] longBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}
}
