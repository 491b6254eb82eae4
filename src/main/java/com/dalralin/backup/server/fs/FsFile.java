package com.dalralin.backup.server.fs;

public interface FsFile extends FsEntry {

}
