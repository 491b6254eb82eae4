package com.dalralin.backup.server.fs.stream;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBlockStore
  implements BlockDevice
{
  protected RandomAccessFile file;
  protected int blockSize;
  protected BlockCache cache;
  protected long offset;
  private static final int defaultCacheSize = 1048576;
  private static final String closeFailureMessage;

  static
  {
    closeFailureMessage = decode("");
  }

  // Decodes the class's obfuscated string constant.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 85;
          break;
        case 1:
          mask = 120;
          break;
        case 2:
          mask = 30;
          break;
        case 3:
          mask = 11;
          break;
        default:
          mask = 2;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public FileBlockStore(RandomAccessFile file, int blockSize)
  {
    this(file, blockSize, 0L);
  }

  public FileBlockStore(RandomAccessFile file, int blockSize, long offset)
  {
    this.file = file;
    this.blockSize = blockSize;
    this.offset = offset;

    this.cache = new BlockCache(blockSize, defaultCacheSize);
  }

  @Override
  public int getBlockSize()
  {
    return this.blockSize;
  }

  @Override
  public synchronized void setBlockSize(int blockSize)
  {
    this.cache.resize(blockSize);
    this.blockSize = blockSize;
  }

  private byte[] readCached(long blockNumber)
  {
    return (byte[])this.cache.get(blockNumber);
  }

  private byte[] readFromFile(long blockNumber)
    throws IOException
  {
    byte[] stored = new byte[this.blockSize];

    this.file.seek(blockNumber * this.blockSize + this.offset);
    this.file.readFully(stored);
    this.cache.put(blockNumber, stored);

    return stored;
  }

  @Override
  public synchronized byte[] readBlock(long blockNumber)
    throws IOException
  {
    byte[] result = readCached(blockNumber);
    if (result == null) result = readFromFile(blockNumber);
    return result;
  }

  @Override
  public void close()
    throws IOException
  {
    this.file.close();
    try {
      this.cache.clear();
    }
    catch (Exception e) {
      throw new IOException(closeFailureMessage);
    }
  }
}
