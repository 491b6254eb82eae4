/*
 * Holds a fixed-size segment header decoded from a byte array: readBlock walks a running offset
 * through three four-byte fields and then three two-byte fields, storing each through its setter,
 * and size reports a fixed record length to DataSource callers.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;

public class SegmentHeader implements DataSource
{
  protected long sequence;
  protected long timestamp;
  protected long checksum;
  protected int flagsA;
  protected int flagsB;
  protected int flagsC;

  @Override
  public int size()
  {
    // Fixed for every instance; readBlock itself touches only the first 18 bytes of it.
    return 32;
  }

  public long getSequence()
  {
    return this.sequence;
  }

  public void setSequence(final long value)
  {
    this.sequence = value;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(final long value)
  {
    this.timestamp = value;
  }

  public long getChecksum()
  {
    return this.checksum;
  }

  public void setChecksum(final long value)
  {
    this.checksum = value;
  }

  public int getFlagsA()
  {
    return this.flagsA;
  }

  public void setFlagsA(final int value)
  {
    this.flagsA = value;
  }

  public int getFlagsB()
  {
    return this.flagsB;
  }

  public void setFlagsB(final int value)
  {
    this.flagsB = value;
  }

  public int getFlagsC()
  {
    return this.flagsC;
  }

  public void setFlagsC(final int value)
  {
    this.flagsC = value;
  }

  @Override
  public void readBlock(final byte[] data, final int offset) throws FsException
  {
    // Each read advances i by the width just read, so the fields sit back to back at offsets 0, 4,
    // 8, 12, 14 and 16 from offset, and the caller must supply at least offset + 18 bytes.
    int i = offset;
    setSequence(ByteCodec.readUInt32(data, i));
    i += 4;
    setTimestamp(ByteCodec.readUInt32(data, i));
    i += 4;
    setChecksum(ByteCodec.readUInt32(data, i));
    i += 4;
    setFlagsA(ByteCodec.readUInt16(data, i));
    i += 2;
    setFlagsB(ByteCodec.readUInt16(data, i));
    i += 2;
    setFlagsC(ByteCodec.readUInt16(data, i));
  }
}
