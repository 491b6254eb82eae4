/*
 * Manages a paged index file: a fixed header at the start of the file, followed by equal-sized
 * page entries from byte 34, with a free-space layer held alongside it as its backing. create
 * writes a fresh header into an empty file, and open reads and checks an existing one.
 * allocatePage appends pages and rewrites the stored page count, while save and close write the
 * count and the flushing state back out. create or open must run before any page is used, and
 * close clears the state through reset.
 */
package com.dalralin.backup.server.filelayer.blockfile;

import com.dalralin.backup.server.filelayer.FileLayerVersion;
import com.dalralin.backup.server.filelayer.PageType;
import com.dalralin.backup.server.filelayer.PagedFileLayer;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.util.ByteUtil;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndexFile extends PagedFileLayer
{
  public static final String TYPE_NAME;
  /**
   * These header constants are written by writeHeader and compared on open by readHeader through
   * checkValue, checkVersion and checkIntValue.
   */
  private static final long HEADER_MAGIC = 3924097254L;
  private static final long VERSION = 196864L;
  private static final long HEADER_CHECK = 3874286056L;
  private static final long FOOTER_MAGIC = 4041733346L;
  private static final int HEADER_SIZE = 20;

  /**
   * These are the byte positions of the header fields, and writeHeader and readHeader both use
   * them. Moving one changes where fields sit on disk, so files written before the change would be
   * read at the wrong positions.
   */
  protected static final long OFFSET_MAGIC = 0L;

  protected static final long OFFSET_MAGIC_CHECK = 4L;

  protected static final long OFFSET_HEADER_SIZE = 8L;
  protected static final long OFFSET_VERSION = 10L;

  /**
   * This slot also holds the dirty marker (see updateDirtyField and readDirtyField).
   */
  private static final long OFFSET_PAGE_LIMIT = 14L;

  private static final long OFFSET_ROOT_PAGE = 16L;

  private static final long OFFSET_PAGE_SIZE = 20L;

  private static final long OFFSET_COUNT_B = 22L;

  private static final long OFFSET_PAGE_COUNT = 26L;

  private static final long OFFSET_CHECKSUM = 30L;
  /**
   * Page 0 starts here, right after the header, and both getPageOffset and refreshPageCount count
   * from this position.
   */
  protected static final long FIRST_PAGE_OFFSET = 34L;
  private FreeSpaceFileLayer backing;
  private int pageSize;
  /**
   * When this is false, readHeader rejects a file whose needs-flush marker is set. It must
   * therefore be set before open.
   */
  private boolean dirtyAllowed = false;
  /**
   * This is loaded from the header on open and cleared by create. save uses it to decide which
   * flushing state to leave.
   */
  private boolean needsFlush = true;
  /**
   * forceWrite sets this, and save reads it without clearing it.
   */
  private boolean forceWrite = false;

  private static Logger log = Logger.getLogger(IndexFile.class.getName());

  private static final String[] messages;

  // Messages are stored XOR-masked and unmasked when the class is loaded.
  static
  {
    String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    TYPE_NAME = decode("");
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      messages[i] = decode(encoded[i]);
    }
  }

  /**
   * Each char is XORed with one of five masks, picked by its position modulo 5, and the result is
   * interned. Because XOR undoes itself, applying this twice returns the input.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 46;
        break;
      case 1:
        mask = 90;
        break;
      case 2:
        mask = 57;
        break;
      case 3:
        mask = 105;
        break;
      default:
        mask = 34;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public IndexFile(PartitionFileLayer partitionFileLayer) throws com.dalralin.backup.server.filelayer.FileLayerException {
    super(partitionFileLayer);
    // This leaves page size and count at -1, so create or open must follow before any page offset
    // is computed.
    reset();
  }

  public synchronized int getPageSize() {
    return this.pageSize;
  }

  public synchronized long getFileLength() {
    // With no pages, the length is just the header, which is page 0's offset (34). Otherwise it is
    // the start of the last page plus one page span: with a last page number of 3, it is
    // getPageOffset(2) plus the span.
    if (getLastPageNumber() == 0L) {
      return getPageOffset(0L);
    }
    return getPageOffset(getLastPageNumber() - 1L) + getPageSpan();
  }

  @Override
  public synchronized String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(super.toString());
    s.append(messages[10]).append(this.pageSize).append("\n");
    return s.toString();
  }

  public synchronized void create(File f, QuotaTracker quotaTracker) throws InvalidArgumentException, com.dalralin.backup.server.filelayer.FileLayerException { ensureClosed();
    openFile(f, false);
    try
    {
      // Only an empty file is accepted here, so a non-zero length raises FileLayerException rather
      // than overwriting existing data.
      raf.seek(0L);
      long fileLength = raf.length();
      long position = raf.getPosition();
      if ((fileLength != 0L) || (position != 0L)) {
        throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[6]);
      }
    }
    catch (IOException e) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[5], e);
    }
    // A new file starts with flushing on and no pending flush. It then gets a 1024-byte page size
    // and zero pages before writeHeader stores these fields.
    setFlushing(true);
    this.needsFlush = false;

    this.pageSize = 1024;
    this.entrySize = BlockFileLayer.fileSizeFor(this.pageSize);
    setPageCount(0);
    writeHeader();
    setDirty(true);
    // The quota is charged only the header length here, because pages are charged one span each in
    // allocatePage.
    if (quotaTracker != null)
      quotaTracker.addUsage(getFileLength());
  }

  public synchronized void open(File f)
    throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException
  {
    ensureClosed();
    openFile(f, true);
    reload();
  }

  @Override
  public synchronized void save()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    // pendingCount is read once up front, so changes to it during save do not alter the outcome.
    int i = RecordAddress.pendingCount;

    if (hasChanges()) {
      writePageCount();

      if (this.dirty) {
        try {
          this.raf.flush();
        }
        catch (IOException e) {
          throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[13], e);
        }
      }

      // Trace: with needsFlush set, no forceWrite and a pendingCount of 0, flushing is left on.
      // With a pendingCount of 2, flushing is turned on and then off. With forceWrite and a count
      // of 0, it is only turned off. If needsFlush is clear, flushing is turned off.
      if (this.needsFlush) {
        if (this.forceWrite) {
          setFlushing(false);
          if (i == 0)
          {
            return;
          }

        }

        setFlushing(true);

        if (i == 0)
        {
          return;
        }

      }

      setFlushing(false);
    }
  }

  @Override
  public synchronized void close()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    try
    {
      save();
      if (this.backing != null) {
        this.backing.close();
      }
    } finally {
      // This finally block closes the file and the backing's file and resets state even when save
      // or the backing close throws.
      if (this.raf != null) {
        this.raf.close();
      }

      if ((this.backing != null) && (this.backing.getFile() != null)) {
        this.backing.getFile().close();
      }
      reset();
    }
  }

  protected synchronized BlockFileLayer allocatePage(BlockFileLayer blockFileLayer, QuotaTracker quotaTracker)
    throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException
  {
    // The new page takes the current last page number, so pages are always appended at the end.
    // The count is raised only after the block is created, so a failing create leaves it
    // unchanged, and the new count goes to the header at once.
    FileLayerVersion v = createPage(this.partitionLayer.getIdentity(), getLastPageNumber());

    blockFileLayer.create(v, this, getPageOffset(v.getPageNumber()));
    this.pageCount += 1;
    writePageCount();
    if (quotaTracker != null)
      quotaTracker.addUsage(getPageSpan());
    return blockFileLayer;
  }

  public synchronized long getPageOffset(long pageNumber)
  {
    // For example, with an entrySize of 1000, page 3 begins at 34 + 3 × 1000 = 3034.
    return FIRST_PAGE_OFFSET + pageNumber * this.entrySize;
  }

  @Override
  protected synchronized void updateDirtyField() throws com.dalralin.backup.server.filelayer.FileLayerException {
    // The dirty marker lives in the header slot at OFFSET_PAGE_LIMIT, which is the same position
    // writeHeader uses for the page limit and readHeader reads it from.
    writeDirtyMarker(OFFSET_PAGE_LIMIT);
  }

  @Override
  protected synchronized int readDirtyField()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    return readDirtyMarker(OFFSET_PAGE_LIMIT);
  }

  private void reset()
  {
    // A value of -1 marks size and count as not loaded until create or readHeader sets them.
    this.pageSize = -1;
    this.pageCount = -1;
    setDirty(false);
    this.backing = null;
  }

  /**
   * The backing is created on first use and loaded only if it is not yet loaded, so repeated calls
   * are cheap.
   */
  public synchronized void openBacking()
    throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException
  {
    createBacking();

    if (!this.backing.isLoaded())
      this.backing.load();
  }

  public synchronized void createBacking()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    if (this.backing == null)
      this.backing = new FreeSpaceFileLayer(this);
  }

  public synchronized FreeSpaceFileLayer getBacking()
  {
    return this.backing;
  }

  /**
   * Each field is written at its fixed offset, and the header ends with the footer magic at
   * OFFSET_CHECKSUM. IOException and UtilException from the buffer helpers are wrapped in
   * FileLayerException.
   */
  private void writeHeader() throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    try
    {
      writeLong(HEADER_MAGIC, 0L);
      writeLong(HEADER_CHECK, OFFSET_MAGIC_CHECK);

      ByteUtil.putInt(this.intBytes, 0, HEADER_SIZE);
      writeBytes(this.intBuffer, OFFSET_HEADER_SIZE);

      ByteUtil.putLong(this.longBytes, 0, VERSION);
      writeBytes(this.longBuffer, OFFSET_VERSION);

      ByteUtil.putInt(this.intBytes, 0, getPageLimit());
      writeBytes(this.intBuffer, OFFSET_PAGE_LIMIT);

      ByteUtil.putLong(this.longBytes, 0, this.rootPageOffset);
      writeBytes(this.longBuffer, OFFSET_ROOT_PAGE);

      ByteUtil.putInt(this.intBytes, 0, this.pageSize);
      writeBytes(this.intBuffer, OFFSET_PAGE_SIZE);

      ByteUtil.putLong(this.longBytes, 0, this.pageCount);
      writeBytes(this.longBuffer, OFFSET_COUNT_B);
    }
    catch (IOException e)
    {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[11], e);
    } catch (UtilException e) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[12], e);
    }
    writeLong(FOOTER_MAGIC, OFFSET_CHECKSUM);
  }

  private void readHeader() throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException {
    try {
      checkValue(HEADER_MAGIC, readLong(0L));
      checkValue(HEADER_CHECK, readLong(OFFSET_MAGIC_CHECK));

      readBytes(this.intBuffer, OFFSET_HEADER_SIZE);
      int i = ByteUtil.getInt(this.intBytes, 0);

      readBytes(this.longBuffer, OFFSET_VERSION);
      // The version is checked here, before the header size that was just read.
      checkVersion(VERSION, ByteUtil.getLong(this.longBytes, 0));

      checkIntValue(HEADER_SIZE, i);

      readBytes(this.intBuffer, OFFSET_PAGE_LIMIT);
      setPageLimit(ByteUtil.getInt(this.intBytes, 0));

      this.needsFlush = readNeedsFlush();

      readBytes(this.longBuffer, OFFSET_ROOT_PAGE);
      setRootPageOffset(ByteUtil.getLong(this.longBytes, 0));

      readBytes(this.intBuffer, OFFSET_PAGE_SIZE);
      setPageSize(ByteUtil.getInt(this.intBytes, 0));

      // entrySize is derived from the stored page size, so getPageOffset gives correct positions
      // only once this line has run.
      this.entrySize = BlockFileLayer.fileSizeFor(this.pageSize);

      readBytes(this.longBuffer, OFFSET_COUNT_B);
      setPageCount((int)ByteUtil.getLong(this.longBytes, 0));

      // The fields above are already loaded when this DirtyException is thrown. To open such a
      // file, call setDirtyAllowed(true) first.
      if ((readNeedsFlush()) && (!this.dirtyAllowed))
        throw new com.dalralin.backup.server.filelayer.DirtyException(messages[9], this.partitionLayer.getIdentity());
    }
    catch (IOException e)
    {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[8]);
    }
    catch (UtilException e) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[7]);
    }
  }

  private void reload() throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException {
    // The page count is cleared before the header is read, and the file is marked dirty once it
    // has loaded.
    setPageCount(0);
    readHeader();
    setDirty(true);
  }

  private void writePageCount() throws com.dalralin.backup.server.filelayer.FileLayerException {
    try {
      ByteUtil.putLong(this.longBytes, 0, this.pageCount);
      writeBytes(this.longBuffer, OFFSET_COUNT_B);
    }
    catch (IOException e)
    {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[3]);
    }
    catch (UtilException e) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[4]);
    }
  }

  private void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  private void setPageCount(int pageCount) {
    this.pageCount = pageCount;
  }

  @Override
  public FileLayerVersion createPage(CacheKey identity, long fileOffset)
  {
    return new FileLayerVersion(identity, fileOffset, PageType.IDX_PAGE_TYPE);
  }

  public synchronized long getRootPageNumber()
    throws com.dalralin.backup.server.filelayer.FileLayerException, com.dalralin.backup.server.filelayer.DirtyException
  {
    // The result is the backing free-space layer's getFreeBytes value, and the backing is opened
    // and loaded on the first call.
    if (this.backing == null)
    {
      openBacking();
    }
    return this.backing.getFreeBytes();
  }

  public boolean isDirtyAllowed() {
    return this.dirtyAllowed;
  }

  public void setDirtyAllowed(boolean allowed) {
    this.dirtyAllowed = allowed;
  }

  public void forceWrite() {
    this.forceWrite = true;
  }

  public boolean refreshPageCount()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    try
    {
      long fileSize = this.raf.length();
      int entrySize = BlockFileLayer.fileSizeFor(this.pageSize);

      if (fileSize <= FIRST_PAGE_OFFSET) {
        return false;
      }
      // This is ceiling division over the bytes after the header, so a trailing partial entry
      // counts as a page. For example, with an entrySize of 1000 and a file size of 2534: (2500 +
      // 999) / 1000 = 3.
      long newPageCount = (fileSize - FIRST_PAGE_OFFSET + (entrySize - 1)) / entrySize;
      if (this.pageCount == newPageCount) {
        return false;
      }
      // The in-memory count and the header are updated only when the computed count differs, and
      // true reports that change.
      log.info(messages[0] + this.pageCount + messages[1] + newPageCount + "");
      this.pageCount = (int)newPageCount;
      writePageCount();
      return true;
    }
    catch (IOException e) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[2]);
    }
  }

  @Override
  protected void setFlushing(boolean enabled)
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    super.setFlushing(enabled);
  }

  @Override
  protected void setPageLimit(int pageLimit)
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    super.setPageLimit(pageLimit);
  }
}
