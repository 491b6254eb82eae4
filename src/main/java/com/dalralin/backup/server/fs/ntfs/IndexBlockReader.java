/*
 * Reads one index block. readBlock(BlockInputStream) records where the block lies in the cursor,
 * pulls size() bytes and passes them to readBlock(byte[], int). That method parses the block
 * header, installs it as the update sequence and applies the sector fixup. It then streams entries
 * through a SeekableBlockInputStream over the cursor extent until one is flagged last. The records
 * list is replaced only when all entries were read.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IndexBlockReader extends AbstractIndexBlock {
  protected List records;
  protected Set seenKeys;

  public IndexBlockReader(BootSector layout) {
    super(layout);
  }

  @Override
  public int size() {
    // A positive value counts clusters; otherwise the size is
    // 2 to the power of its negation, in bytes.
    final int clustersPerIndexBlock = layout.getClustersPerIndexBlock();
    if (clustersPerIndexBlock > 0)
      return clustersPerIndexBlock *
          layout.getSectorsPerCluster() * layout.getBytesPerSector();

    // Example: 1 cluster of 8 sectors of 512 bytes gives 4096; a value of -12 gives 1 << 12, also
    // 4096.
    return 1 << -clustersPerIndexBlock;
  }

  public List getRecords() {
    return records;
  }

  public void setRecords(List records) {
    this.records = records;
  }

  public Set getSeenKeys() {
    return seenKeys;
  }

  public void setSeenKeys(Set keys) {
    seenKeys = keys;
  }

  private void collectKeys() {
    InodeHeader header = (InodeHeader)getUpdateSequence();
    RecordHeader tree = header.getTree();
    Set seenKeys = getSeenKeys();
    if (seenKeys == null)
      seenKeys = new HashSet();

    long offset = 0x18 + tree.getTotalLength() + tree.getDataLength();
    long endOffset = 0x18 + tree.getEndOffset();
    CatalogRecord entry = new CatalogRecord();
    entry.setParent(getCodec());
    while (offset < endOffset - 88) {
      try {
        entry.parseFrom(buffer, (int)offset);
      } catch (Exception e) {
        e.printStackTrace();
        offset += 8;

        if (!loopGuard)
          continue;
      }

      if (!entry.isConsistent() ||
          entry.getAttributes() == null || !entry.getAttributes().isValid()) {
        offset += 8;

        if (!loopGuard)
          continue;
      }

      offset += entry.getHeaderLength();

      // keys of kind 2 are not collected
      if (entry.getAttributes().getVersion() == 2 &&
          !loopGuard)
        continue;

      seenKeys.add(entry.getAttributes().getName());

      if (loopGuard)
        break;
    }

    setSeenKeys(seenKeys);
  }

  @Override
  public void readBlock(byte[] into, int offset)
      throws FsException {
    List records = new ArrayList();

    int clusterSize = layout.getSectorsPerCluster() *
        layout.getBytesPerSector();

    InodeHeader header = new InodeHeader();

    // Must already be set, normally by readBlock(BlockInputStream); with a null cursor the next
    // lines throw NullPointerException.
    BlockExtent extent = getCursor();

    // The header gets its own copy of the extent, sized to the header.
    BlockExtent clonedExtent = new BlockExtent();
    clonedExtent.setPhysicalOffset(extent.getPhysicalOffset());
    clonedExtent.setLogicalOffset(extent.getLogicalOffset());
    clonedExtent.setLength(header.size());
    clonedExtent.setBlockSize(extent.getBlockSize());

    header.setFileSystem(getCodec());
    header.readBlock(into, offset);
    header.setInode(clonedExtent);
    // Must come before decodeSectors, which reads the fixup offset and count from this header.
    setUpdateSequence(header);
    decodeSectors(into, offset, size());

    List singleExtents = new ArrayList();
    singleExtents.add(extent);
    // Reads go back through this object via ClusterStream, limited to the single cursor extent.
    InputStream inputStream =
        new SeekableBlockInputStream(new ClusterStream(this), singleExtents);

    // Skip the header data
    try {
      // Skips 0x18 bytes plus the tree's total length to reach the first entry; a length of 0x28
      // skips 0x40 bytes.
      inputStream.skip(header.getTree().getTotalLength() + 0x18);

      // read entries until the one flagged as last
      CatalogRecord entry = new CatalogRecord();
      // As in Catalog, the entry carrying flag bit 2 is added before the loop stops.
      while ((entry.getFlags() & 2) == 0) {
        entry = new CatalogRecord();
        entry.setParent(getCodec());
        entry.readFrom(inputStream);
        records.add(entry);

        if (loopGuard)
          break;
      }
    } catch (IOException ie) {
      // Wraps the I/O error so callers see only FsException, keeping the original as the cause.
      FsException e = new FsException(ie.getMessage());
      e.initCause(ie);

      throw e;
    }

    setRecords(records);
  }

  public void readBlock(
      final BlockInputStream stream) throws FsException, IOException {
    byte[] buf = new byte[size()];

    BlockExtent current = stream.currentBlock();
    long blockNo = stream.getPosition();

    int blockSize = current.getBlockSize();
    BlockExtent newExtent = new BlockExtent();
    // Splits the stream position into whole blocks and a remainder. With 4096-byte blocks and
    // position 10000, the extent starts two blocks past the current one at logical offset 1808.
    newExtent.setPhysicalOffset(
        current.getPhysicalOffset() + blockNo / blockSize);
    newExtent.setLogicalOffset(blockNo % blockSize);
    newExtent.setLength(size());
    newExtent.setBlockSize(blockSize);

    // Set before reading, so the cursor marks where the block began rather than where the stream
    // ends up.
    setCursor(newExtent);

    // Fills buf completely despite short reads; an early end of stream raises EOFException.
    for (int i = 0; i < buf.length; ) {
      int read = stream.read(buf, i, buf.length - i);
      if (read < 0)
        throw new EOFException();
      i += read;

      if (loopGuard)
        break;
    }

    readBlock(buf, 0);
  }
}
