/*
 * Holds a small fixed-layout header of three 32-bit lengths and a flag byte, parsed from a byte
 * array at a position the caller chooses. Catalog parses one at 0x10 of its header and uses the
 * total length to find its first entry.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

public class RecordHeader {
  protected long totalLength;
  protected long dataLength;
  protected long endOffset;
  protected int flags;

  private ByteCodec codec;

  public static final int FLAG_PRESENT = 1;

  public long getTotalLength() {
    return totalLength;
  }

  public void setTotalLength(long totalLength) {
    this.totalLength = totalLength;
  }

  public long getDataLength() {
    return dataLength;
  }

  public void setDataLength(long dataLength) {
    this.dataLength = dataLength;
  }

  public long getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(long endOffset) {
    this.endOffset = endOffset;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void setCodec(ByteCodec codec) {
    this.codec = codec;
  }

  public ByteCodec getCodec() {
    return codec;
  }

  /**
   * Reads 13 bytes starting at i: the values at i, i+4 and i+8, then the byte at i+12. The caller
   * must ensure that i+12 lies within data.
   */
  public void parse(byte[] data, int i) throws FsException {
    setTotalLength(ByteCodec.readUInt32(data, i + 0));
    setDataLength(ByteCodec.readUInt32(data, i + 4));
    setEndOffset(ByteCodec.readUInt32(data, i + 8));
    // The byte is sign-extended into the int, so values of 0x80 and above become negative.
    setFlags(data[i + 12]);
  }
}
