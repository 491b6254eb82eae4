/*
 * Empty common type for the entries that getEntry returns.
 */
package com.dalralin.backup.server.fs;

public interface FsEntry {

}
