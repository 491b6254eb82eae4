/*
 * Iterates the ids 0 through count minus one as Offset objects, creating a new object per step. A
 * count of zero or less yields nothing, and removal is not supported.
 */
package com.dalralin.backup.server.fs.ntfs;

import java.util.Iterator;

public class OffsetIterator implements Iterator {
  private long count;
  private long index;

  private static final String unsupportedMessage;

  static {
    String string = "";
    char[] az = string.toCharArray();
    for (int i = 0, m = az.length; i < m; ++i)
      az[i] ^= "DQA;`".charAt(i % 5);
    unsupportedMessage = new String(az).intern();
  }

  public OffsetIterator(long count) {
    this.count = count;
    this.index = 0;
  }

  @Override
  public boolean hasNext() {
    return index < count;
  }

  public Offset nextOffset() {
    // Returns the current index and then advances it; next delegates here.
    return new Offset(index++);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public Object next() {
    return nextOffset();
  }
}
