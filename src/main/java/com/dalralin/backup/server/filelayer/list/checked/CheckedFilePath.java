/*
 * Holds one path to include and whether it is a directory to take recursively; the one-argument
 * constructor leaves that flag false.
 */
package com.dalralin.backup.server.filelayer.list.checked;

public class CheckedFilePath
{

    protected String path;
    protected boolean recursiveDir = false;
    
    public CheckedFilePath(String path)
    {
        this.path = path;
    }
    
    public CheckedFilePath(String path, boolean recursiveDir)
    {
        this(path);
        this.recursiveDir = recursiveDir;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public boolean isRecursiveDir()
    {
        return this.recursiveDir;
    }

}
