/*
 * Declares an FsFile with an empty body, adding no state or behavior of its own.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FsFile;

public class EmptyBlockReader implements FsFile
{
}
