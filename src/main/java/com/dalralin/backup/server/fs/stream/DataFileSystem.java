package com.dalralin.backup.server.fs.stream;

import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockEntry;
import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.blockfile.RecordAddress;
import com.dalralin.backup.server.filelayer.cache2.BlockPointer;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.freelist.BlockDecoder;
import com.dalralin.backup.server.filelayer.io.InputBlockDecoder;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class DataFileSystem
  implements BlockDevice
{
  private static Logger logger;
  protected int blockSize;
  protected int storedBlockSize;
  protected long cacheLimit;
  protected IndexedRecordFile layer;
  protected BlockReader reader;
  protected BlockDecoder config;
  protected CryptoKey cipher;
  protected BlockCache cache;
  protected InputBlockDecoder file;
  protected int flags;
  protected DataBlock buffer;
  protected BlockPointer request;
  protected BlockEntry context;
  protected RecordAddress state;
  protected int version;
  protected byte[] keyData;
  protected ByteBuffer byteBuffer;
  protected boolean verifyChecksums;
  private static final String[] STRINGS;

  static
  {
    STRINGS = new String[] {
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
    };
    logger = Logger.getLogger(DataFileSystem.class.getName());
  }

  // Decodes the class's obfuscated string constants.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 80;
          break;
        case 1:
          mask = 80;
          break;
        case 2:
          mask = 96;
          break;
        case 3:
          mask = 115;
          break;
        default:
          mask = 41;
          break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public DataFileSystem(IndexedRecordFile layer, BlockReader reader, BlockDecoder config)
    throws ServerException, InvalidArgumentException
  {
    this(layer, reader, config, null);
  }

  public DataFileSystem(IndexedRecordFile layer, BlockReader reader, BlockDecoder config, CryptoKey cipher)
    throws ServerException, InvalidArgumentException
  {
    this.layer = layer;
    this.reader = reader;
    this.config = config;
    this.cipher = cipher;
    initialize();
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

  /**
   * Check the checksum of each block decoded, against its entry's.
   */
  public void setVerifyChecksums(boolean verifyChecksums)
  {
    this.verifyChecksums = verifyChecksums;
  }

  private void initialize()
    throws ServerException, InvalidArgumentException
  {
    this.blockSize = this.storedBlockSize = this.config.getBlockSize();
    this.file = new InputBlockDecoder(this.blockSize, 1, this.config.getFlags(), this.config.getVersion(), this.cipher);

    this.keyData = this.file.getKeyData();
    this.byteBuffer = this.file.getByteBuffer();

    this.version = 0;
    this.cacheLimit = Long.getLong(STRINGS[10], 8388608L).longValue();
    this.cache = new BlockCache(this.blockSize, this.cacheLimit);

    this.buffer = new DataBlock();
    this.request = new BlockPointer();
    this.context = new BlockEntry();
    this.state = new RecordAddress();
  }

  private byte[] readCached(long blockNumber)
  {
    return (byte[])this.cache.get(blockNumber);
  }

  private byte[] readAdjusted(long blockNumber)
    throws IOException
  {
    boolean flagged = BlockInputStream.flagged;
    byte[] result = new byte[this.blockSize];

    if (this.blockSize == this.storedBlockSize) {
      long targetBlock = blockNumber;

      byte[] stored = readFromLayer(targetBlock);
      System.arraycopy(stored, 0, result, 0, this.blockSize);
      this.cache.put(targetBlock, result);

      return result;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(STRINGS[11] + this.blockSize + STRINGS[12] + this.storedBlockSize + STRINGS[14]);
    }

    if (this.blockSize < this.storedBlockSize)
    {
      // one stored block holds several requested blocks: copy the matching slice
      if (this.storedBlockSize % this.blockSize == 0)
      {
        long targetBlock = blockNumber / (this.storedBlockSize / this.blockSize);
        int targetOffset = (int)(this.blockSize * (blockNumber % (this.storedBlockSize / this.blockSize)));

        byte[] stored = readFromLayer(targetBlock);
        System.arraycopy(stored, targetOffset, result, 0, this.blockSize);
        if (!flagged) {
          this.cache.put(blockNumber, result);
          return result;
        }
      }
    }
    else if (this.blockSize > this.storedBlockSize)
    {
      // one requested block spans several stored blocks: join them in order
      if (this.blockSize % this.storedBlockSize == 0)
      {
        long targetBlock = blockNumber * (this.blockSize / this.storedBlockSize);

        int count = this.blockSize / this.storedBlockSize;

        for (int i = 0; i < count; i++) {
          byte[] stored = readFromLayer(targetBlock + i);
          System.arraycopy(stored, 0, result, i * this.storedBlockSize, this.storedBlockSize);

          if (flagged) break;
        }
        if (!flagged) {
          this.cache.put(blockNumber, result);
          return result;
        }
      }
    }

    throw new IOException(STRINGS[15] + this.blockSize + STRINGS[13] + this.storedBlockSize + "");
  }

  private byte[] readFromLayer(long blockNumber)
    throws IOException
  {
    this.file.prepare();
    this.buffer.reset();
    try
    {
      if (!this.layer.lookup(blockNumber, this.request)) {
        return new byte[this.storedBlockSize];
      }
    }
    catch (FileLayerException layerException) {
      logger.error(STRINGS[2], layerException);
      throw new IOException(STRINGS[2]);
    }

    try
    {
      this.reader.read(this.request, this.context, this.state);
    }
    catch (FileLayerException layerException) {
      logger.error(STRINGS[9], layerException);
      throw new IOException(STRINGS[9]);
    } catch (DirtyException layerException) {
      logger.error(STRINGS[3]);
      throw new IOException(STRINGS[2]);
    } catch (CorruptBlockException corruptBlockException) {
      logger.warn(STRINGS[5] + blockNumber + STRINGS[4]);
      return new byte[this.storedBlockSize];
    }

    this.context.populate(this.buffer);

    this.buffer.setKeyData(this.keyData);
    this.buffer.setByteBuffer(this.byteBuffer);
    this.buffer.setVersion(this.version);
    try {
      this.config.decode(this.state, this.request, true, this.keyData, this.version, this.context.getFlags());
    } catch (FileLayerException callbackException) {
      logger.warn(STRINGS[6], callbackException);
      throw new IOException(STRINGS[6]);
    }
    catch (DirtyException callbackException) {
      logger.error(STRINGS[3]);
      throw new IOException(STRINGS[2]);
    }

    try
    {
      this.file.decode(this.buffer);
      if (logger.isDebugEnabled()) logger.debug(STRINGS[8] + this.buffer.toString());
      this.file.attach(this.buffer);
      if (this.verifyChecksums) this.file.verifyChecksum(this.buffer);
    } catch (FileLayerException decodeException) {
      logger.error(STRINGS[7], decodeException);
      throw new IOException(STRINGS[7]);
    }

    return this.buffer.getData();
  }

  @Override
  public synchronized byte[] readBlock(long blockNumber)
    throws IOException
  {
    byte[] result = readCached(blockNumber);
    if (result == null) result = readAdjusted(blockNumber);
    return result;
  }

  @Override
  public void close()
    throws IOException
  {
    this.file.release();
    try {
      this.cache.clear();
    }
    catch (Exception e) {
      String message = e.getMessage();
      if (message == null) message = e.getClass().getName();
      logger.error(STRINGS[0], e);
      throw new IOException(STRINGS[1] + message);
    }
  }
}
