package com.dalralin.backup.server.fs;

/**
 * The on-disk record that identifies a file system: the header that
 * {@link FileSystem#open} reads and hands back once the volume is recognised
 * (the ext superblock, the NTFS boot sector, the ReiserFS superblock).
 */
public interface BinaryRecord {

}
