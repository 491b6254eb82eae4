package com.dalralin.backup.server.fs.stream;

public abstract interface StoreConstants
{
  public static final int maxBlockSize = 16777216;
}
