package com.dalralin.backup.server.fs;

/**
 * An entry that holds no data of its own, such as a socket.
 */
public interface Codec extends FsEntry {

}
