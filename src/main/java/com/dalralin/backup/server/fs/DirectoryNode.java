/*
 * A directory entry whose map, keyed by child name, gives child inode ids.
 */
package com.dalralin.backup.server.fs;

import java.util.Map;

public interface DirectoryNode extends FsEntry {

	Map getEntries();

}
