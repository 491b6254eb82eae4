/*
 * Collects CheckedFilePath entries in insertion order. The constructor calls setup to create the
 * list, so a subclass that overrides setup also chooses the list type.
 */
package com.dalralin.backup.server.filelayer.list.checked;

import java.util.LinkedList;
import java.util.List;

public class CheckedFilePaths
{
    
    protected List fileList;
    public CheckedFilePaths()
    {
        setup();
        
    }
    
    public void addFile(CheckedFilePath fp)
    {
        fileList.add(fp);
    }
    
    protected void setup()
    {
        fileList = new LinkedList();
    }
    
    /**
     * Returns the live list, so changes made through it change this collection.
     */
    public List getList()
    {
        return fileList;
    }
    
    /**
     * Appends the given entries after any already held, rather than replacing them.
     */
    public void loadList(List list)
    {
        fileList.addAll(list);
    }

}
