/*
 * Narrows FileEntry to an entry that always reports a plain regular file with no permission bits,
 * and zero for uid, gid, times, size and blocks, ignoring what the parent read. Each setter throws
 * UnsupportedOperationException with its own message from a table filled once at class load. The
 * parent constructor still runs, so the standard information attribute is looked up and read as in
 * FileEntry. getLinks and setTaskWorker are inherited unchanged.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

public class ReadOnlyEntry extends FileEntry {
  /**
   * Eight messages, one per setter; the setters use the slots in no particular order.
   */
  private static final String[] messages;

  static {
    // kri steps from -1 through 6, each pass filling the next slot in index order, and the pass
    // for slot 7 leaves the loop.
    int kri = -1;
    String[] stringTable = new String[8];
    String[] out = stringTable;
    String temp = "";
    decode:
    while (true) {
      switch (kri) {
        default:
          char[] encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[0] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 0;
          continue;
        case 0: // 1
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[1] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 1;
          continue;
        case 1: // 2
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[2] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 2;
          continue;
        case 2: // 3
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[3] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 3;
          continue;
        case 3: // 4
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[4] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 4;
          continue;
        case 4: // 5
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[5] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 5;
          continue;
        case 5: // 6
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[6] = new String(encoded).intern();
          out = stringTable;
          temp = "";
          kri = 6;
          continue;
        case 6: // 7
          encoded = temp.toCharArray();
          for (int i = 0, m = encoded.length; i < m; ++i)
            encoded[i] ^= "`>9LQ".charAt(i % 5);
          out[7] = new String(encoded).intern();
          break decode;
      }
    }
    messages = stringTable;
  }

  public ReadOnlyEntry(NodeCache volume) throws FsException, IOException {
    super(volume);
  }

  @Override
  public int getMode() {
    // 32768 is 0x8000, the regular-file type bit alone, which is octal 100000 with no read or
    // write bits.
    return 32768;
  }

  @Override
  public void setMode(int mode) {
    throw new UnsupportedOperationException(messages[0]);
  }

  @Override
  public long getUid() {
    return 0;
  }

  @Override
  public void setUid(long uid) {
    throw new UnsupportedOperationException(messages[3]);
  }

  @Override
  public long getGid() {
    return 0;
  }

  @Override
  public void setGid(long gid) {
    throw new UnsupportedOperationException(messages[4]);
  }

  @Override
  public long getAtime() {
    // All times report 0, where the parent would derive them from the standard information.
    return 0;
  }

  @Override
  public void setAtime(long atime) {
    throw new UnsupportedOperationException(messages[2]);
  }

  @Override
  public long getMtime() {
    return 0;
  }

  @Override
  public void setMtime(long mtime) {
    throw new UnsupportedOperationException(messages[7]);
  }

  @Override
  public long getCtime() {
    return 0;
  }

  @Override
  public void setCtime(long ctime) {
    throw new UnsupportedOperationException(messages[1]);
  }

  @Override
  public long getSize() {
    return 0;
  }

  @Override
  public void setSize(long size) {
    throw new UnsupportedOperationException(messages[6]);
  }

  @Override
  public long getBlocks() {
    return 0;
  }

  @Override
  public void setBlocks(long blocks) {
    throw new UnsupportedOperationException(messages[5]);
  }
}
