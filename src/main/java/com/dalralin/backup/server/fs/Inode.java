/*
 * Describes an inode's mode, owner ids, times, size and block count, with constants for reading
 * the mode word. The file type sits in the bits under TYPE_MASK, and the permissions sit in the
 * low twelve bits.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.task.worker.ItemVisitor;
import com.dalralin.util.ServerException;

public interface Inode {	

	/**
	 * Masking mode 0x81A4 gives 0x8000, which is TYPE_REGULAR.
	 */
	public static final int TYPE_MASK = 0xF000;

    /* The various file types */
    public static final int TYPE_DIRECTORY = 0x4000;
    public static final int TYPE_CHAR_DEVICE = 0x2000;
    public static final int TYPE_BLOCK_DEVICE = 0x6000;
    public static final int TYPE_REGULAR = 0x8000;
    public static final int TYPE_FIFO = 0x1000;
    public static final int TYPE_SYMLINK = 0xA000;
    public static final int TYPE_SOCKET = 0xC000;
    
    /* Special permission bits */
    public static final int PERM_SPECIAL_MASK = 0x0E00;

    /**
     * For mode 0x81A4 the owner bits give 0x0180; shifted right by six that is 6, which is
     * ACCESS_READ plus ACCESS_WRITE.
     */
    public static final int OWNER_PERM_MASK = 0x01C0;
    public static final int GROUP_PERM_MASK = 0x0038;
    public static final int OTHER_PERM_MASK = 0x0007;
    
    /* Individual access bits */
    public static final int ACCESS_NONE = 0;
    public static final int ACCESS_EXECUTE = 1;
    public static final int ACCESS_WRITE = 2;
    public static final int ACCESS_READ = 4;
    
    /* Access modes when opening a file */
    public static final int OPEN_NONE = ACCESS_NONE;
    /**
     * The open modes share the access bit values.
     */
    public static final int OPEN_EXECUTE = ACCESS_EXECUTE;
    public static final int OPEN_WRITE = ACCESS_WRITE;
    public static final int OPEN_READ = ACCESS_READ;

	public int getMode();
	public void setMode(int mode);
	
	public long getUid();
	public void setUid(long uid);
	
	public long getGid();
	public void setGid(long gid);
	
	public long getAtime();
	public void setAtime(long atime);

	public long getMtime();
	public void setMtime(long mtime);
	
	public long getCtime();
	public void setCtime(long ctime);
	
	public long getSize();
	public void setSize(long size);
	
	public long getBlocks();
	public void setBlocks(long blocks);
	
	/**
	 * Declares UnsupportedOperationException, so an implementation may reject attaching a visitor.
	 */
	public void setTaskWorker(ItemVisitor visitorWorker) throws UnsupportedOperationException, ServerException;

	
}
