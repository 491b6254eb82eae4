/*
 * Declares a cursor that is attached to one DataBlock at a time and reports its position, limit,
 * count and remaining space, plus whether it is full.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;

public interface BlockCursor {

    public void reset2();

    public void attach(DataBlock b)
            throws FileLayerException,BlockNotFoundException;
    
    public int getPosition();
    
    public int getLimit();
    
    public int getCount();
    
    public int getRemaining();
    
    public boolean isFull();
    
}
