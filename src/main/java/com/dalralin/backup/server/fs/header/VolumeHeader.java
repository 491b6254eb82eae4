/*
 * Decodes a fixed-layout volume header from a byte array into plain fields and exposes them
 * through getters and setters. parse requires a full 1024-byte header at the given offset and
 * reads a base section of fixed-width fields. When the revision value (kept in dh_key_size) is at
 * least 1, it also reads an extended section at fixed positions up to byte 383. It then checks the
 * magic number, revision and extended flags, wrapping any failure in a single FsException, and
 * bumps a shared statistics counter when enabled. Derived getters compute the block length and
 * pack pairs of 32-bit words into one long.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsFile;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.web.screens.ScreenRegistry;

public class VolumeHeader implements BinaryRecord
{
  /**
   * Several accessors read and write fields whose names differ from the accessor's own, for
   * example getSequence works on allocated__count and getRevision on dh_key_size, so trace a value
   * by the field it lands in.
   */
  protected long signature;
  protected long created_time;
  protected long modified_time;
  protected long fileCount;
  protected long block_count;
  protected long dh_total_size;
  protected long blockShift;
  protected long io_free_space;
  protected long rcb_flags;
  protected long rcb_data_offset;
  protected long rcb_index_offset;
  protected long rcb_meta_offset;
  protected long checksum_offset;
  protected int version_major;
  protected int version_minor;
  protected int magic_number;
  protected int allocated__count;
  protected int compression_mode;
  protected int hash_mode;
  protected long encryption_digest_level;
  protected long encryption_block_count;
  protected long key_length;
  protected long dh_key_size;
  protected int revision;
  protected int io_header_size;
  protected long level_count;
  protected int descriptor_size;
  protected int version_major_new;
  protected long version_minor_new;
  protected long dh_extended_flags;
  protected long dh_old;
  protected byte[] dh_block;
  protected byte[] dh_signature_block;
  protected byte[] dh_header_layout;
  protected long dh_body_size;
  protected byte dh_dedupe_count;
  protected byte padding;
  protected byte[] cfg;
  protected long rcb_dedupe_data_offset;
  protected long rcb_dedupe_hash_offset;
  protected long rcb_dedupe_hash_len;
  protected int[] blockMap;
  protected byte checksum;
  protected byte sparse_index;
  protected int footer_bitc;
  protected long cache_size;
  protected long cache_count;
  protected long io_block_offset;
  protected long compression_block;
  protected long encryption_mode;
  protected long footer_size;
  protected int footer_offset;
  protected int secondary_block_count;
  protected long secondary_blocks_block_offset;
  protected int secondary_blocks_total_size;
  protected int tmp_block_count;
  protected long map_offset;
  protected long manifest_table_offset;
  protected int protect_block;
  protected long protect_block_offset;
  private ByteCodec reader;
  private BlockExtent key;
  /**
   * Each group holds single-bit values meant to be ORed together; the ATTR bits start at 64, above
   * the highest ACL bit (16), so both groups fit in one word, as MASK_VALID combines them.
   */
  public static final int FLAG_NONE = 0;
  public static final int FLAG_ENABLED = 1;
  public static final int FLAG_HIGH = 128;
  public static final int FORMAT_V1 = 1;
  public static final int TYPE_BLOCK = 1;
  public static final int TYPE_LINK = 2;
  public static final int TYPE_DIR = 4;
  public static final int TYPE_ROOT = 8;
  public static final int TYPE_EXT = 16;
  public static final int TYPE_LOG = 32;
  public static final int MODE_READ = 1;
  public static final int MODE_WRITE = 2;
  public static final int MODE_APPEND = 4;
  public static final int MODE_TRUNCATE = 8;
  public static final int MODE_SYNC = 16;
  public static final int MODE_LOCK = 32;
  public static final int MODE_CREATE = 64;
  public static final int ACL_READ = 1;
  public static final int ACL_WRITE = 2;
  public static final int ACL_EXEC = 4;
  public static final int ACL_DELETE = 8;
  public static final int ACL_LIST = 16;
  public static final int ATTR_SYSTEM = 64;
  public static final int ATTR_HIDDEN = 128;
  public static final int ATTR_READONLY = 256;
  public static final int ATTR_ARCHIVE = 512;
  /**
   * 2 | 4 | 64 | 512 = 582; parse rejects extended flags that carry any bit outside this set.
   */
  public static final int MASK_VALID = ACL_WRITE | ACL_EXEC | ATTR_SYSTEM | ATTR_ARCHIVE;
  /**
   * parse compares the 16-bit field at byte 56 of the header with this value and rejects the
   * header on a mismatch.
   */
  public static final int MAGIC_NUMBER = 0x0000EF53;
  public static final int BLOCK_SIZE_BASE = 1024;
  public static final int PAGE_SIZE = 4096;

  /**
   * Fixed at 1024 for both layouts; parse demands this many bytes from the offset even though the
   * fields it reads end at byte 383.
   */
  public int getHeaderSize()
  {
    return BLOCK_SIZE_BASE;
  }

  public void setReader(final ByteCodec value)
  {
    this.reader = value;
  }

  public ByteCodec getReader()
  {
    return this.reader;
  }

  public BlockExtent getKey()
  {
    return this.key;
  }

  public void setKey(final BlockExtent value)
  {
    this.key = value;
  }

  public long getSignature()
  {
    return this.signature;
  }

  public void setSignature(final long value)
  {
    this.signature = value;
  }

  public long getCreatedTime()
  {
    return this.created_time;
  }

  public void setCreatedTime(final long value)
  {
    this.created_time = value;
  }

  public long getModifiedTime()
  {
    return this.modified_time;
  }

  public void setModifiedTime(final long value)
  {
    this.modified_time = value;
  }

  public long getFileCount()
  {
    return this.fileCount;
  }

  public void setFileCount(final long value)
  {
    this.fileCount = value;
  }

  public long getBlockCount()
  {
    return this.block_count;
  }

  public void setBlockCount(final long value)
  {
    this.block_count = value;
  }

  public long getTotalSize()
  {
    return this.dh_total_size;
  }

  public void setTotalSize(final long value)
  {
    this.dh_total_size = value;
  }

  public long getBlockShift()
  {
    return this.blockShift;
  }

  public void setBlockShift(final long value)
  {
    this.blockShift = value;
  }

  public long getBlockLength()
  {
    // The shift runs in int arithmetic and only then widens to long: shift 2 gives 1024 << 2 =
    // 4096 and shift 20 gives 2^30, but shift 21 gives a negative value, and Java uses only the
    // low five bits of the shift count, so 32 behaves like 0.
    return BLOCK_SIZE_BASE << (int)getBlockShift();
  }

  /**
   * Returns the value stored by setFreeSpace, which parse reads from byte 28; the value written by
   * setIndexOffset comes back from getIndexOffsetValue instead.
   */
  public long getIndexOffset()
  {
    return this.io_free_space;
  }

  public void setFreeSpace(final long value)
  {
    this.io_free_space = value;
  }

  public long getBlockCapacity()
  {
    // Same formula and the same int-overflow range as getBlockLength.
    return BLOCK_SIZE_BASE << (int)getBlockShift();
  }

  public long getFlags()
  {
    return this.rcb_flags;
  }

  public void setFlags(final long value)
  {
    this.rcb_flags = value;
  }

  public long getDataOffset()
  {
    return this.rcb_data_offset;
  }

  public void setDataOffset(final long value)
  {
    this.rcb_data_offset = value;
  }

  public long getIndexOffsetValue()
  {
    return this.rcb_index_offset;
  }

  public void setIndexOffset(final long value)
  {
    this.rcb_index_offset = value;
  }

  public long getMetaOffset()
  {
    return this.rcb_meta_offset;
  }

  public void setMetaOffset(final long value)
  {
    this.rcb_meta_offset = value;
  }

  public long getChecksumOffset()
  {
    return this.checksum_offset;
  }

  public void setChecksumOffset(final long value)
  {
    this.checksum_offset = value;
  }

  public int getFormatMajor()
  {
    return this.version_major;
  }

  public void setFormatMajor(final int value)
  {
    this.version_major = value;
  }

  public int getFormatMinor()
  {
    return this.version_minor;
  }

  public void setFormatMinor(final int value)
  {
    this.version_minor = value;
  }

  public int getMagicNumber()
  {
    return this.magic_number;
  }

  public void setMagicNumber(final int value)
  {
    this.magic_number = value;
  }

  public int getSequence()
  {
    return this.allocated__count;
  }

  public void setSequence(final int value)
  {
    this.allocated__count = value;
  }

  public int getCompression()
  {
    return this.compression_mode;
  }

  public void setCompression(final int value)
  {
    this.compression_mode = value;
  }

  public int getChecksumType()
  {
    return this.hash_mode;
  }

  public void setChecksumType(final int value)
  {
    this.hash_mode = value;
  }

  public long getKeyLength()
  {
    return this.encryption_digest_level;
  }

  public void setKeyLength(final long value)
  {
    this.encryption_digest_level = value;
  }

  public long getKeyCount()
  {
    return this.encryption_block_count;
  }

  public void setKeyCount(final long value)
  {
    this.encryption_block_count = value;
  }

  public long getExtentSize()
  {
    return this.key_length;
  }

  public void setExtentSize(final long value)
  {
    this.key_length = value;
  }

  /**
   * Returns dh_key_size, which parse reads from byte 76; parse uses it to pick the layout, and
   * getEncoding uses it to decide whether the encoding field holds data.
   */
  public long getRevision()
  {
    return this.dh_key_size;
  }

  public void setRevision(final long value)
  {
    this.dh_key_size = value;
  }

  public int getNodeCount()
  {
    return this.revision;
  }

  public void setNodeCount(final int value)
  {
    this.revision = value;
  }

  public int getNodeSize()
  {
    return this.io_header_size;
  }

  public void setNodeSize(final int value)
  {
    this.io_header_size = value;
  }

  public long getRootOffset()
  {
    return this.level_count;
  }

  public void setRootOffset(final long value)
  {
    this.level_count = value;
  }

  public int getEncoding()
  {
    // parse fills descriptor_size only when dh_key_size is at least 1, so for a base-layout header
    // the stored value never came from the data; ASCII is reported then, even if setEncoding
    // stored something else.
    if(this.dh_key_size == 0)
    {
      return FsFile.RCB_ENC_ASCII;
    }
    return this.descriptor_size;
  }

  public void setEncoding(final int value)
  {
    this.descriptor_size = value;
  }

  public int getAlignment()
  {
    return this.version_major_new;
  }

  public void setAlignment(final int value)
  {
    this.version_major_new = value;
  }

  public long getBodyOffset()
  {
    return this.version_minor_new;
  }

  public void setBodyOffset(final long value)
  {
    this.version_minor_new = value;
  }

  public long getExtendedFlags()
  {
    return this.dh_extended_flags;
  }

  public void setExtendedFlags(final long value)
  {
    this.dh_extended_flags = value;
  }

  public long getExtendedSize()
  {
    return this.dh_old;
  }

  public void setExtendedSize(final long value)
  {
    this.dh_old = value;
  }

  public byte[] getSalt()
  {
    return this.dh_block;
  }

  public void setSalt(final byte[] value)
  {
    this.dh_block = value;
  }

  public byte[] getIv()
  {
    return this.dh_signature_block;
  }

  public void setIv(final byte[] value)
  {
    this.dh_signature_block = value;
  }

  public byte[] getHash()
  {
    return this.dh_header_layout;
  }

  public void setHash(final byte[] value)
  {
    this.dh_header_layout = value;
  }

  public long getTimestamp()
  {
    return this.dh_body_size;
  }

  public void setTimestamp(final long value)
  {
    this.dh_body_size = value;
  }

  public byte getAlgorithm()
  {
    return this.dh_dedupe_count;
  }

  public void setAlgorithm(final byte value)
  {
    this.dh_dedupe_count = value;
  }

  public byte getPadding()
  {
    return this.padding;
  }

  public void setPadding(final byte value)
  {
    this.padding = value;
  }

  public byte[] getKeyData()
  {
    return this.cfg;
  }

  public void setKeyData(final byte[] value)
  {
    this.cfg = value;
  }

  public long getIndexSize()
  {
    return this.rcb_dedupe_data_offset;
  }

  public void setIndexSize(final long value)
  {
    this.rcb_dedupe_data_offset = value;
  }

  public long getBitmapOffset()
  {
    return this.rcb_dedupe_hash_offset;
  }

  public void setBitmapOffset(final long value)
  {
    this.rcb_dedupe_hash_offset = value;
  }

  public long getBitmapSize()
  {
    return this.rcb_dedupe_hash_len;
  }

  public void setBitmapSize(final long value)
  {
    this.rcb_dedupe_hash_len = value;
  }

  public int[] getBlockMap()
  {
    return this.blockMap;
  }

  public void setBlockMap(final int[] value)
  {
    this.blockMap = value;
  }

  public byte getCompressionType()
  {
    return this.checksum;
  }

  public void setCompressionType(final byte value)
  {
    this.checksum = value;
  }

  public byte getEncryptionType()
  {
    return this.sparse_index;
  }

  public void setEncryptionType(final byte value)
  {
    this.sparse_index = value;
  }

  public int getSegmentCount()
  {
    return this.footer_bitc;
  }

  public void setSegmentCount(final int value)
  {
    this.footer_bitc = value;
  }

  public long getSegmentOffset()
  {
    return this.cache_size;
  }

  public void setSegmentOffset(final long value)
  {
    this.cache_size = value;
  }

  public long getSegmentSize()
  {
    return this.cache_count;
  }

  public void setSegmentSize(final long value)
  {
    this.cache_count = value;
  }

  public long getLogOffset()
  {
    return this.io_block_offset;
  }

  public void setLogOffset(final long value)
  {
    this.io_block_offset = value;
  }

  public long getLogSize()
  {
    return this.compression_block;
  }

  public void setLogSize(final long value)
  {
    this.compression_block = value;
  }

  public long getRootStart()
  {
    return this.encryption_mode;
  }

  public void setRootStart(final long value)
  {
    this.encryption_mode = value;
  }

  public long getRootSize()
  {
    return this.footer_size;
  }

  public void setRootSize(final long value)
  {
    this.footer_size = value;
  }

  public int getEntryCount()
  {
    return this.footer_offset;
  }

  public void setEntryCount(final int value)
  {
    this.footer_offset = value;
  }

  public int getEntrySize()
  {
    return this.secondary_block_count;
  }

  public void setEntrySize(final int value)
  {
    this.secondary_block_count = value;
  }

  public long getEntryOffset()
  {
    return this.secondary_blocks_block_offset;
  }

  public void setEntryOffset(final long value)
  {
    this.secondary_blocks_block_offset = value;
  }

  public int getDirCount()
  {
    return this.secondary_blocks_total_size;
  }

  public void setDirCount(final int value)
  {
    this.secondary_blocks_total_size = value;
  }

  public int getDirSize()
  {
    return this.tmp_block_count;
  }

  public void setDirSize(final int value)
  {
    this.tmp_block_count = value;
  }

  public long getDirOffset()
  {
    return this.map_offset;
  }

  public void setDirOffset(final long value)
  {
    this.map_offset = value;
  }

  public long getDataEnd()
  {
    return this.manifest_table_offset;
  }

  public void setDataEnd(final long value)
  {
    this.manifest_table_offset = value;
  }

  public int getLinkCount()
  {
    return this.protect_block;
  }

  public void setLinkCount(final int value)
  {
    this.protect_block = value;
  }

  public long getLinkOffset()
  {
    return this.protect_block_offset;
  }

  public void setLinkOffset(final long value)
  {
    this.protect_block_offset = value;
  }

  // The packed getters join a high 32-bit word with its low 32-bit counterpart.
  public long getPackedLogInfo()
  {
    // Example: a value of 2 from setLogSize and a created time of 5 give 2·2^32 + 5 = 8589934597.
    // The high word loses any bits above 32, and the low word must be non-negative and below 2^32,
    // or its bits spill into the high half through the OR.
    return (compression_block << 32) | created_time;
  }

  public long getPackedRootInfo()
  {
    // Same packing, with the root start over the modified time.
    return (encryption_mode << 32) | modified_time;
  }

  public long getPackedRootSizeInfo()
  {
    // Same packing, with the root size over the file count.
    return (footer_size << 32) | fileCount;
  }

  public void parse(final byte[] data, final int offset) throws FsException
  {
    // Read once on entry; it decides only whether the statistics counter is bumped after a
    // successful parse.
    int statsFlag = FsFile.statsFlag;
    // Checked before any field is written, so a short array leaves the object untouched; for
    // example, offset 512 needs data.length of at least 1536.
    if (data.length < offset + getHeaderSize())
      throw new FsException(strings[4]);
    // i advances by each read's width, so the base fields lie at fixed offsets: thirteen 4-byte
    // values fill bytes 0-51, then six 2-byte values 52-63, four 4-byte values 64-79 and two
    // 2-byte values 80-83.
    int i = offset;
    setSignature(ByteCodec.readUInt32(data, i));
    i += 4;
    setCreatedTime(ByteCodec.readUInt32(data, i));
    i += 4;
    setModifiedTime(ByteCodec.readUInt32(data, i));
    i += 4;
    setFileCount(ByteCodec.readUInt32(data, i));
    i += 4;
    setBlockCount(ByteCodec.readUInt32(data, i));
    i += 4;
    setTotalSize(ByteCodec.readUInt32(data, i));
    i += 4;
    setBlockShift(ByteCodec.readUInt32(data, i));
    i += 4;
    setFreeSpace(ByteCodec.readInt32(data, i));
    i += 4;
    setFlags(ByteCodec.readUInt32(data, i));
    i += 4;
    setDataOffset(ByteCodec.readUInt32(data, i));
    i += 4;
    setIndexOffset(ByteCodec.readUInt32(data, i));
    i += 4;
    setMetaOffset(ByteCodec.readUInt32(data, i));
    i += 4;
    setChecksumOffset(ByteCodec.readUInt32(data, i));
    i += 4;
    setFormatMajor(ByteCodec.readUInt16(data, i));
    i += 2;
    setFormatMinor(ByteCodec.readInt16(data, i));
    i += 2;
    setMagicNumber(ByteCodec.readUInt16(data, i));
    i += 2;
    setSequence(ByteCodec.readUInt16(data, i));
    i += 2;
    setCompression(ByteCodec.readUInt16(data, i));
    i += 2;
    setChecksumType(ByteCodec.readUInt16(data, i));
    i += 2;
    setKeyLength(ByteCodec.readUInt32(data, i));
    i += 4;
    setKeyCount(ByteCodec.readUInt32(data, i));
    i += 4;
    setExtentSize(ByteCodec.readUInt32(data, i));
    i += 4;
    setRevision(ByteCodec.readUInt32(data, i));
    i += 4;
    setNodeCount(ByteCodec.readUInt16(data, i));
    i += 2;
    setNodeSize(ByteCodec.readUInt16(data, i));
    i += 2;
    // dh_key_size was just set by setRevision from byte 76, and from FORMAT_V1 upward the extended
    // block is read. When it is 0, nothing below is touched, so an instance reused for a second
    // parse keeps the extended values from the first.
    if (dh_key_size >= FORMAT_V1)
    {
      setRootOffset(ByteCodec.readUInt32(data, i));
      i += 4;
      setEncoding(ByteCodec.readUInt16(data, i));
      i += 2;
      setAlignment(ByteCodec.readUInt16(data, i));
      i += 2;
      setBodyOffset(ByteCodec.readUInt32(data, i));
      i += 4;
      setExtendedFlags(ByteCodec.readUInt32(data, i));
      i += 4;
      setExtendedSize(ByteCodec.readUInt32(data, i));
      i += 4;
      // A fresh array on each parse means arrays already handed out by getSalt, getIv or getHash
      // keep their old bytes.
      dh_block = new byte[16];
      System.arraycopy(data, i, dh_block, 0, 16);
      i += 16;
      dh_signature_block = new byte[16];
      System.arraycopy(data, i, dh_signature_block, 0, 16);
      i += 16;
      dh_header_layout = new byte[64];
      System.arraycopy(data, i, dh_header_layout, 0, 64);
      i += 64;
      setTimestamp(ByteCodec.readUInt32(data, i));
      i += 4;
      setAlgorithm(data[i]);
      i++;
      setPadding(data[i]);
      // Jumps to an absolute position from offset, not from i: padding sat at byte 205, so bytes
      // 206-207 are skipped and cfg starts at 208.
      i = offset + 208;
      cfg = new byte[16];
      System.arraycopy(data, i, cfg, 0, 16);
      i += 16;
      setIndexSize(ByteCodec.readUInt32(data, i));
      i += 4;
      setBitmapOffset(ByteCodec.readUInt32(data, i));
      i += 4;
      setBitmapSize(ByteCodec.readUInt32(data, i));
      // Fixed jump to byte 256, past the bitmap size read at 232.
      i = offset + 256;
      setSegmentOffset(ByteCodec.readUInt32(data, i));
      i += 4;
      setSegmentSize(ByteCodec.readUInt32(data, i));
      i += 4;
      setLogOffset(ByteCodec.readUInt32(data, i));
      // Fixed jump to byte 336, past the log offset read at 264.
      i = offset + 336;
      setLogSize(ByteCodec.readUInt32(data, i));
      i += 4;
      setRootStart(ByteCodec.readUInt32(data, i));
      i += 4;
      setRootSize(ByteCodec.readUInt32(data, i));
      i += 4;
      setEntryCount(ByteCodec.readUInt16(data, i));
      i += 2;
      setEntrySize(ByteCodec.readUInt16(data, i));
      i += 2;
      setEntryOffset(ByteCodec.readUInt32(data, i));
      i += 4;
      setDirCount(ByteCodec.readUInt16(data, i));
      i += 2;
      setDirSize(ByteCodec.readUInt16(data, i));
      i += 2;
      // i moves by 8 here, so this field spans bytes 360-367.
      setDirOffset(ByteCodec.readLong64(data, i));
      i += 8;
      setDataEnd(ByteCodec.readUInt32(data, i));
      i += 4;
      setLinkCount(ByteCodec.readUInt8(data, i));
      // The link count was read at 372; the last field, at 376-383, ends well inside the 1024
      // bytes checked on entry.
      i = offset + 376;
      setLinkOffset(ByteCodec.readLong64(data, i));
    }
    // Validation runs only after every field is stored, so on failure the object already holds the
    // parsed values. The catch wraps every exception, including the FsExceptions thrown here, in a
    // new FsException with strings[5] as its message; the specific reason is reachable only
    // through getCause.
    try
    {
      if (magic_number != MAGIC_NUMBER)
        throw new FsException(strings[2]);
      // Accepts only 0 and 1; for example, 2 fails with strings[1] followed by the number.
      if (dh_key_size < 0 || dh_key_size > FORMAT_V1)
        throw new FsException(strings[1] + dh_key_size);
      if (dh_key_size >= FORMAT_V1)
      {
        // Bits 1 and 16 lie outside MASK_VALID too, so the third test would catch them as well;
        // testing them first gives each its own message. For example, flags 10 pass the first two
        // tests, and 10 & ~582 = 8 is appended to strings[3].
        if ((dh_extended_flags & FLAG_ENABLED) != 0)
          throw new FsException(strings[6]);
        if ((dh_extended_flags & ACL_LIST) != 0)
          throw new FsException(strings[0]);
        if ((dh_extended_flags & ~MASK_VALID) != 0)
          throw new FsException(strings[3] + (dh_extended_flags & ~MASK_VALID) + "");
      }
    }
    catch (Exception exception) {
      FsException ize = new FsException(strings[5]);
      ize.initCause(exception);
      throw ize;
    }
    // Reached only when nothing was thrown, so the shared static counter counts successful parses
    // made while the flag was set.
    if (statsFlag != 0)
    {
      ScreenRegistry.statsCounter++;
    }
  }

  private static final String[] strings=new String[7];

  // Decodes the message strings; each char is XOR-ed with a repeating five-value key.
  static
  {
    // In parse, index 0 is used when ACL_LIST is set, 1 for a bad revision, 2 for a bad magic
    // number, 3 for unknown flag bits, 4 for short input, 5 for the wrapping exception and 6 when
    // FLAG_ENABLED is set.
    final String[] encoded = { "", "", "", "", "", "", "" };
    for (int stringIndex = 0; stringIndex < encoded.length; stringIndex++)
    {
      final char[] charArray = encoded[stringIndex].toCharArray();
      for (int keyi = 0; keyi < charArray.length; keyi++)
      {
        char key;
        // The key cycles through five values by position; for example, index 7 uses case 2 since 7
        // % 5 = 2.
        switch (keyi%5)
        {
          case 0:
            key=43;
            break;
          case 1:
            key=35;
            break;
          case 2:
            key=86;
            break;
          case 3:
            key=64;
            break;
          default:
            key=1;
        }

        charArray[keyi]=(char)(charArray[keyi]^key);
      }
      // Interned so that equal messages share one instance.
      strings[stringIndex]= new String(charArray).intern();
    }
  }
}
