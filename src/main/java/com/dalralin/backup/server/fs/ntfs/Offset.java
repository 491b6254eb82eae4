/*
 * Wraps a long as a filesystem inode id, with equality by value.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsInodeId;

public class Offset implements FsInodeId {
  private long value;

  public Offset(long value) {
    this.value = value;
  }

  @Override
  public long getId() {
    return value;
  }

  @Override
  public boolean equals(final Object object) {
    if (!(object instanceof Offset))
      return false;

    return ((Offset)object).getId() == getId();
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits, so 1 and 4294967297 share a hash code while staying unequal.
    return (int)getId();
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }
}
