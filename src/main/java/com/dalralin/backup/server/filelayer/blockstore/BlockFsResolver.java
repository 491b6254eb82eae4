/*
 * Turns a block sequence into a navigator over the file system stored in it, which
 * DefaultBlockFsResolver builds through AbstractFileSystem.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

public interface BlockFsResolver
{
    BlockNavigator resolveFile(BlockSequence blockSource)
            throws FsException, IOException;
}
