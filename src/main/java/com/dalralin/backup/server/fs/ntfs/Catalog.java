/*
 * Parses a catalog from a stream. It starts with a fixed 0x20-byte header holding three 32-bit
 * fields, a flag byte and an embedded RecordHeader at 0x10, followed by variable-length
 * CatalogRecord entries. readFrom needs the codec set beforehand through setCodec, because it
 * passes the codec to the header and to every record. The record list is replaced only once all
 * entries have been read.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.FsException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Catalog {
  protected long magic;
  protected long count;
  protected long checksum;
  protected int flags;
  protected RecordHeader header;
  protected List records;

  private ByteCodec codec;

  public void setCodec(ByteCodec codec) {
    this.codec = codec;
  }

  public ByteCodec getCodec() {
    return codec;
  }

  public long getMagic() {
    return magic;
  }

  public void setMagic(long magic) {
    this.magic = magic;
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }

  public long getChecksum() {
    return checksum;
  }

  public void setChecksum(long checksum) {
    this.checksum = checksum;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public RecordHeader getHeader() {
    return header;
  }

  public void setHeader(RecordHeader header) {
    this.header = header;
  }

  public List getRecords() {
    return records;
  }

  public void setRecords(List records) {
    this.records = records;
  }

  public void readFrom(
      final InputStream stream) throws FsException, IOException {
    List records = new ArrayList();
    byte[] data = new byte[0x20];
    // Loops because read may return fewer bytes than asked; an early end of stream becomes
    // EOFException.
    for (int i = 0; i < data.length; ) {
      int read = stream.read(data, i, data.length - i);
      if (read < 0)
        throw new EOFException();
      i += read;

      if (AbstractIndexBlock.loopGuard)
        break;
    }

    setMagic(ByteCodec.readUInt32(data, 0x0));
    setCount(ByteCodec.readUInt32(data, 0x4));
    setChecksum(ByteCodec.readUInt32(data, 0x8));
    // The byte is sign-extended into the int, so values of 0x80 and above become negative.
    setFlags(data[0xc]);

    RecordHeader recordHeader = new RecordHeader();
    recordHeader.setCodec(codec);
    recordHeader.parse(data, 0x10);
    setHeader(recordHeader);

    // The stream now sits at 0x20, while the header's total length counts from 0x10, so this lands
    // at 0x10 plus that length; a total length of 0x10 skips nothing.
    stream.skip(recordHeader.getTotalLength() - 0x10);

    // read entries until the one flagged as last
    CatalogRecord entry = new CatalogRecord();
    // Each pass reads a fresh record and adds it before the test, so the record carrying flag bit
    // 2 is kept as the last element.
    while ((entry.getFlags() & 2) == 0) {
      entry = new CatalogRecord();
      entry.setParent(getCodec());
      entry.readFrom(stream);
      records.add(entry);

      if (AbstractIndexBlock.loopGuard)
        break;
    }
    // If any read above throws, the previous list stays in place.
    setRecords(records);
  }
}
