/*
 * Wraps a long as an inode id whose equality compares only that value.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.FsInodeId;

public class RecordId
  implements FsInodeId
{
  private long value;

  public RecordId(long value)
  {
    this.value = value;
  }

  @Override
  public long getId() {
    return this.value;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof RecordId)) {
      return false;
    }
    return ((RecordId)other).getId() == getId();
  }

  @Override
  public int hashCode() {
    // The cast keeps the low 32 bits, so ids 1 and 4294967297 share a hash but are still unequal.
    return (int)getId();
  }
}
