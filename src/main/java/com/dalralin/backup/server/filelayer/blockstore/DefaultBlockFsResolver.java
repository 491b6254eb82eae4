package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

public class DefaultBlockFsResolver implements BlockFsResolver
{
    public BlockNavigator resolveFile(BlockSequence blockSource)
            throws FsException, IOException
    {
        FileSystem fs = AbstractFileSystem.createFileSystem(blockSource);
        return fs.openReader();
    }
}
