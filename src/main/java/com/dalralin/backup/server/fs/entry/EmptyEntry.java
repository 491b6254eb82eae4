/*
 * An FsFile that declares no members of its own.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.FsFile;

public class EmptyEntry implements FsFile {
}
