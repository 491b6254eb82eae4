/*
 * Declares an empty class that implements Codec and has no members of its own.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.Codec;

public class FsNodeBase implements Codec {
}
