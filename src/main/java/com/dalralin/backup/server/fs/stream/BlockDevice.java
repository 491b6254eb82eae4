package com.dalralin.backup.server.fs.stream;

import java.io.IOException;

public abstract interface BlockDevice
{
  public abstract byte[] readBlock(long paramLong)
    throws IOException;

  public abstract int getBlockSize();

  public abstract void setBlockSize(int paramInt);

  public abstract void close()
    throws IOException;
}
