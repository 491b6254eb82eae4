/*
 * Holds the path, inode and inode id of one entry found while walking a backed-up file system. All
 * three fields are transient, so a serialized subclass such as CheckedDirectory carries none of
 * them and they must be set again after loading.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.FsInodeId;

public class CheckedFile
{

    protected transient String path = null;
    protected transient Inode inode = null;
    protected transient FsInodeId inodePtr = null;
    
    public CheckedFile()
    {

    }
    
    /**
     * The path starts as given, and CheckedFileList builds it as the parent directory's path
     * followed directly by the entry name.
     */
    public CheckedFile(String path, Inode inode, FsInodeId inodePtr)
    {
        setPath(path);
        setInodePtr(inodePtr);
        setInode(inode);
    }
    public String getPath()
    {
        return path;
    }
    public void setPath(String path)
    {
        this.path = path;
    }
    public Inode getInode()
    {
        return inode;
    }
    public void setInode(Inode inode)
    {
        this.inode = inode;
    }
    public FsInodeId getInodePtr()
    {
        return inodePtr;
    }
    public void setInodePtr(FsInodeId inodePtr)
    {
        this.inodePtr = inodePtr;
    }
    
    /**
     * This static flag is shared by every instance and read by CheckedDirectory and
     * CheckedFileList; while it is true, their loops stop after the first element.
     */
    public static boolean singleStepMode = false;

}
