/*
 * Stores fixed-size sector records in one backing file, behind a header that holds the chunk size,
 * file version, block count, data size and total size. A new file goes through initialize, which
 * requires an empty file, writes the header and charges the header bytes to the quota. An existing
 * file goes through load, which checks the header's magic values and reads the sizes back. Both
 * paths set recordSize, and writeEntry and readEntry use it through entryOffset to place record N
 * at OFFSET_ENTRIES + N * recordSize.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PartitionFileLayer
  extends FileLayer
{
  private static Logger LOG = Logger.getLogger(PartitionFileLayer.class.getName());
  
  public static final String FILE_TYPE_NAME;
  /**
   * Written to the header by writeHeader and checked against the stored value by readHeader
   * through verifyChunkSize.
   */
  private static final long CHUNK_SIZE = 65536L;
  private static final long FILE_MAGIC = 4041339636L;
  private static final long HEADER_MAGIC = 4042582244L;
  private static final long HEADER_END_MAGIC = 4042454004L;
  private static final long ENTRY_MAGIC = 4042519540L;
  private static final int HEADER_SIZE = 22;
  private static final int INT_SIZE = 4;
  private static final int LONG_SIZE = 8;
  /**
   * Bytes per entry: 4 for the entry magic, 8 for the sector offset, then dataSize bytes of data.
   * It stays 0 until initialize or load sets it.
   */
  private long recordSize;
  /**
   * Eight-byte scratch array wrapped by longBuffer; writeEntry and readEntry both pass each
   * entry's sector offset through it.
   */
  protected byte[] longBytes;
  protected ByteBuffer longBuffer;
  protected byte[] dataBytes;
  protected ByteBuffer dataBuffer;
  /**
   * These header values are -1 after initFields until initialize or readHeader fills them.
   */
  private long blockCount;
  private long dataSize;
  private long totalSize;
  
  public PartitionFileLayer(BackingFile backingFile)
    throws FileLayerException
  {
    super(backingFile);
    
    initFields();
  }
  
  public void initialize(long fileVersion, long blockCount, long dataSize, long totalSize, QuotaTracker quotaTracker)
    throws UtilException, FileLayerException
  {
    // The counter is read before the work and written back plus one only when
    // ScreenState.trackingFlag is nonzero at the end.
    int i = SectorBuffer.trackingCount;
    ensureOpen();
    long size = 0L;
    try
    {
      size = this.file.length();
      // Only an empty file with its pointer at 0 may be initialized; any other file makes this
      // method throw before anything is written.
      if ((size != 0L) || (this.file.getFilePointer() != 0L)) {
        throw new FileLayerException(strings[11] + this.file.length() + strings[9] + this.file.getFilePointer() + strings[10]);
      }
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[8], e);
    }
    // Marks the layer modified so that a later save does not return early.
    setModified(true);
    
    this.fileVersion = fileVersion;
    this.blockCount = blockCount;
    this.dataSize = dataSize;
    this.totalSize = totalSize;
    
    // For example, a dataSize of 512 gives 8 + 4 + 512 = 524 bytes per record.
    this.recordSize = (LONG_SIZE + INT_SIZE + dataSize);
    this.dataBytes = new byte[(int)dataSize];
    Arrays.fill(this.dataBytes, (byte)0);
    this.dataBuffer = ByteBuffer.wrap(this.dataBytes);
    
    writeHeader();
    
    setOpen(true);
    
    // size is 0 here because of the check above, so the quota is charged the whole length that
    // writing the header produced.
    long before = size;
    try
    {
      size = this.file.length();
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[12], e);
    }
    quotaTracker.addUsage(size - before);
    if (ScreenState.trackingFlag != 0) {
      i++;
      SectorBuffer.trackingCount = i;
    }
  }
  
  public void load()
    throws FileLayerException
  {
    ensureOpen();
    
    readHeader();
    
    setOpen(true);
  }
  
  public void reset()
    throws FileLayerException
  {
    // Flushes pending changes before initFields drops the header values and marks the layer
    // closed; call load or initialize again before touching entries.
    save();
    
    initFields();
  }
  
  @Override
  public synchronized void save()
    throws FileLayerException
  {
    // The flag is cleared only after a successful sync, or directly when dirty is not set; a
    // failed sync throws and leaves the layer modified.
    if (!isModified()) {
      return;
    }
    if (this.dirty) {
      try
      {
        this.file.sync();
      }
      catch (IOException e)
      {
        throw new FileLayerException(strings[15], e);
      }
    }
    setModified(false);
  }
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append(super.toString());
    sb.append(strings[1]).append(this.fileVersion).append("\n");
    sb.append(strings[2]).append(this.blockCount).append("\n");
    sb.append(strings[0]).append(this.dataSize).append("\n");
    sb.append(strings[3]).append(this.totalSize).append("\n");
    return sb.toString();
  }
  
  public long getBlockCount()
  {
    return this.blockCount;
  }
  
  public long getDataSize()
  {
    return this.dataSize;
  }
  
  public long getTotalSize()
  {
    return this.totalSize;
  }
  
  public void writeEntry(long index, SectorBuffer data, QuotaTracker quotaTracker)
    throws FileLayerException
  {
    try
    {
      // For index 2 and a recordSize of 524, the entry starts at 36 + 2 * 524 = 1084: magic at
      // 1084, sector offset at 1088, data from 1096.
      long offset = entryOffset(index);
      
      writeLong(ENTRY_MAGIC, offset);
      offset += INT_SIZE;
      
      ByteUtil.putLong(this.longBytes, 0, data.getOffset());
      writeBuffer(this.longBuffer, offset);
      offset += LONG_SIZE;
      
      // dataBuffer now wraps the caller's array, replacing the zeroed buffer that initialize
      // created.
      this.dataBuffer = ByteBuffer.wrap(data.getData());
      writeBuffer(this.dataBuffer, offset);
      
      // The quota is charged a full recordSize on every call, including a rewrite of an index that
      // was already written.
      quotaTracker.addUsage(this.recordSize);
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[7], e);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[6], e);
    }
  }
  
  public void readEntry(long index, SectorBuffer data)
    throws FileLayerException
  {
    try
    {
      // Depends on recordSize from load or initialize; while it is still 0, every index maps to
      // offset 36.
      long offset = entryOffset(index);
      
      verify(ENTRY_MAGIC, readLong(offset));
      offset += INT_SIZE;
      
      readBuffer(this.longBuffer, offset);
      data.setOffset(ByteUtil.getLong(this.longBytes, 0));
      offset += LONG_SIZE;
      
      // The data bytes go straight into the buffer the SectorBuffer supplies, not into dataBuffer.
      readBuffer(data.getDataBuffer(), offset);
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[13], e);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[14], e);
    }
  }
  
  /**
   * Returns the layer to its unloaded state: sizes at -1, recordSize at 0, a fresh zeroed offset
   * scratch, and marked closed.
   */
  private void initFields()
  {
    this.recordSize = 0L;
    this.fileVersion = -1L;
    this.blockCount = -1L;
    this.dataSize = -1L;
    this.totalSize = -1L;
    
    this.longBytes = new byte[LONG_SIZE];
    Arrays.fill(this.longBytes, (byte)0);
    this.longBuffer = ByteBuffer.wrap(this.longBytes);
    
    setOpen(false);
  }
  
  /**
   * Fields are written in the order of the OFFSET_ constants. The short at OFFSET_DIRTY_FIELD is
   * headerChecksum(), taken after the header size and chunk size are written but before the
   * version and sizes.
   */
  private void writeHeader()
    throws FileLayerException
  {
    try
    {
      writeLong(FILE_MAGIC, 0L);
      writeLong(HEADER_MAGIC, OFFSET_HEADER_MAGIC);
      
      ByteUtil.putShort(this.headerBytes, 0, HEADER_SIZE);
      writeBuffer(this.headerBuffer, OFFSET_HEADER_SIZE);
      
      ByteUtil.putUnsignedInt(this.scratchBytes, 0, CHUNK_SIZE);
      writeBuffer(this.scratchBuffer, OFFSET_CHUNK_SIZE);
      
      ByteUtil.putShort(this.headerBytes, 0, headerChecksum());
      writeBuffer(this.headerBuffer, OFFSET_DIRTY_FIELD);
      
      ByteUtil.putUnsignedInt(this.scratchBytes, 0, this.fileVersion);
      writeBuffer(this.scratchBuffer, OFFSET_FILE_VERSION);
      
      ByteUtil.putUnsignedInt(this.scratchBytes, 0, this.blockCount);
      writeBuffer(this.scratchBuffer, OFFSET_BLOCK_COUNT);
      
      ByteUtil.putUnsignedInt(this.scratchBytes, 0, this.dataSize);
      writeBuffer(this.scratchBuffer, OFFSET_DATA_SIZE);
      
      ByteUtil.putUnsignedInt(this.scratchBytes, 0, this.totalSize);
      writeBuffer(this.scratchBuffer, OFFSET_TOTAL_SIZE);
      
      writeLong(HEADER_END_MAGIC, OFFSET_HEADER_END_MAGIC);
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[7], e);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[6], e);
    }
  }
  
  private void readHeader()
    throws FileLayerException
  {
    try
    {
      // Fields are read in file order, except that the chunk size is checked before the header
      // size that was read ahead of it.
      verify(FILE_MAGIC, readLong(0L));
      verify(HEADER_MAGIC, readLong(OFFSET_HEADER_MAGIC));
      
      readBuffer(this.headerBuffer, OFFSET_HEADER_SIZE);
      int headerSize = ByteUtil.getShort(this.headerBytes, 0);
      
      readBuffer(this.scratchBuffer, OFFSET_CHUNK_SIZE);
      long chunkSize = ByteUtil.getUnsignedInt(this.scratchBytes, 0);
      verifyChunkSize(CHUNK_SIZE, chunkSize);
      
      verify(HEADER_SIZE, headerSize);
      
      readBuffer(this.headerBuffer, OFFSET_DIRTY_FIELD);
      verify(ByteUtil.getShort(this.headerBytes, 0));
      
      readBuffer(this.scratchBuffer, OFFSET_FILE_VERSION);
      setFileVersion(ByteUtil.getUnsignedInt(this.scratchBytes, 0));
      
      readBuffer(this.scratchBuffer, OFFSET_BLOCK_COUNT);
      this.blockCount = ByteUtil.getUnsignedInt(this.scratchBytes, 0);
      
      readBuffer(this.scratchBuffer, OFFSET_DATA_SIZE);
      this.dataSize = ByteUtil.getUnsignedInt(this.scratchBytes, 0);
      // recordSize has to be rebuilt from the stored dataSize, because every entry offset is
      // computed from it.
      this.recordSize = (LONG_SIZE + INT_SIZE + this.dataSize);
      
      readBuffer(this.scratchBuffer, OFFSET_TOTAL_SIZE);
      this.totalSize = ByteUtil.getUnsignedInt(this.scratchBytes, 0);
      
      verify(HEADER_END_MAGIC, readLong(OFFSET_HEADER_END_MAGIC));
    }
    catch (IOException e)
    {
      throw new FileLayerException(strings[5]);
    }
    catch (UtilException e)
    {
      throw new FileLayerException(strings[4]);
    }
  }
  
  @Override
  protected int readDirtyField()
    throws FileLayerException
  {
    // The dirty field sits at offset 14, the same slot where writeHeader stores the header
    // checksum.
    return readField(OFFSET_DIRTY_FIELD);
  }
  
  @Override
  protected void updateDirtyField()
    throws FileLayerException
  {
    writeField(OFFSET_DIRTY_FIELD);
  }
  
  private long entryOffset(long index)
  {
    return OFFSET_ENTRIES + index * this.recordSize;
  }
  
  /**
   * Header layout: 4-byte magics at 0 and 4, a 2-byte header size at 8, a 4-byte chunk size at 10,
   * a 2-byte dirty field at 14, four 4-byte values from 16 to 31, the end magic at 32, and entries
   * from 36.
   */
  protected static final long OFFSET_FILE_MAGIC = 0L;
  protected static final long OFFSET_HEADER_MAGIC = 4L;
  protected static final long OFFSET_HEADER_SIZE = 8L;
  protected static final long OFFSET_CHUNK_SIZE = 10L;
  private static final long OFFSET_DIRTY_FIELD = 14L;
  protected static final long OFFSET_FILE_VERSION = 16L;
  protected static final long OFFSET_BLOCK_COUNT = 20L;
  protected static final long OFFSET_DATA_SIZE = 24L;
  protected static final long OFFSET_TOTAL_SIZE = 28L;
  protected static final long OFFSET_HEADER_END_MAGIC = 32L;
  protected static final long OFFSET_ENTRIES = 36L;
  private static final String[] strings;
  
  static
  {
    // Sixteen message fragments used by the exceptions and by toString, referred to by index
    // throughout the class.
    String[] decoded = new String[16];
    FILE_TYPE_NAME = decode("");
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    decoded[3] = decode("");
    decoded[4] = decode("");
    decoded[5] = decode("");
    decoded[6] = decode("");
    decoded[7] = decode("");
    decoded[8] = decode("");
    decoded[9] = decode("");
    decoded[10] = decode("");
    decoded[11] = decode("");
    decoded[12] = decode("");
    decoded[13] = decode("");
    decoded[14] = decode("");
    decoded[15] = decode("");
    strings = decoded;
  }
  
  /**
   * Decodes an obfuscated string constant by XOR-ing each character with a rotating five-value key.
   */
  private static String decode(String encoded)
  {
    // The key repeats every five characters through pos % 5, and interning returns the shared
    // String instance for equal text.
    char[] chars = encoded.toCharArray();
    int pos = 0;
    while (pos < chars.length)
    {
      int key;
      switch (pos % 5)
      {
      case 0: 
        key = 46;
        break;
      case 1: 
        key = 36;
        break;
      case 2: 
        key = 104;
        break;
      case 3: 
        key = 48;
        break;
      default: 
        key = 77;
      }
      chars[pos] = ((char)(chars[pos] ^ key));
      pos++;
    }
    return new String(chars).intern();
  }
}
