/*
 * Holds the state shared by index block readers and undoes the per-sector update sequence fixup on
 * a raw block. A subclass first installs the cursor and an update sequence record, then calls
 * decodeSectors. That method checks the bounds, copies the block into buffer and restores the
 * saved last two bytes of each sector. The layout supplies the sector size used for that fixup.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DataSource;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockExtent;

public abstract class AbstractIndexBlock implements DataSource {
  protected BootSector layout;
  protected ByteCodec codec;
  protected BlockExtent cursor;
  /**
   * Replaced by a fresh copy on every decodeSectors call, so it always holds only the most
   * recently decoded block.
   */
  protected byte[] buffer;
  /**
   * Supplies the fixup parameters: its mode is read as the array's offset within the block and its
   * flags as the entry count.
   */
  protected AbstractRecord updateSequence;

  private static final String errorMessage;

  static {
    String string = "";
    char[] az = string.toCharArray();
    for (int i = 0, m = az.length; i < m; ++i)
      az[i] ^= "=R\26LA".charAt(i % 5);
    errorMessage = new String(az).intern();
  }

  public static boolean loopGuard = false;

  public AbstractIndexBlock(BootSector layout) {
    this.layout = layout;
  }

  public void setCodec(ByteCodec codec) {
    this.codec = codec;
  }

  public ByteCodec getCodec() {
    return codec;
  }

  public BlockExtent getCursor() {
    return cursor;
  }

  public void setCursor(BlockExtent cursor) {
    this.cursor = cursor;
  }

  public BootSector getLayout() {
    return layout;
  }

  public AbstractRecord getUpdateSequence() {
    return updateSequence;
  }

  public void setUpdateSequence(AbstractRecord updateSequence) {
    this.updateSequence = updateSequence;
  }

  public byte[] getBuffer() {
    return buffer;
  }

  protected void decodeSectors(byte[] into, int offset, int length) throws FsException {
    // Copies the block and checks the last two bytes of each sector against
    // the update sequence number before restoring their original values.

    int sequenceOffset = updateSequence.getMode();
    int sequenceCount = updateSequence.getFlags();
    // Despite the name, this is the sector size, since the last two bytes of each sector are the
    // ones checked.
    int indexBlockSize = layout.getBytesPerSector();

    if (offset < 0 || length < 0 || length > into.length - offset)
      throw new FsException(errorMessage);

    // With fewer than two entries there is nothing to fix and the block is only copied. The long
    // casts keep these bound checks from overflowing int.
    if (sequenceCount > 1 &&
        (sequenceOffset < 0 || indexBlockSize < 2 ||
         (long) sequenceOffset + 2L * sequenceCount > length ||
         (long) (sequenceCount - 1) * indexBlockSize > length))
      throw new FsException(errorMessage);

    buffer = new byte[length];
    System.arraycopy(into, offset, buffer, 0, length);

    // fix up each sector
    for (int i = 1; i < sequenceCount; ++i) {
      // Example: with 512-byte sectors, offset 0x28 and count 3, pass 1 checks bytes 510 and 511
      // against 0x28 and 0x29, then restores them from 0x2A and 0x2B. Pass 2 does bytes 1022 and
      // 1023 from 0x2C and 0x2D.
      int indexValue = i * indexBlockSize;
      if (buffer[indexValue - 2] != buffer[sequenceOffset + 0] ||
          buffer[indexValue - 1] != buffer[sequenceOffset + 1])
        throw new FsException(errorMessage);

      // restore the bytes saved in the update sequence array
      buffer[indexValue - 2] = buffer[sequenceOffset + 2 * i + 0];
      buffer[indexValue - 1] = buffer[sequenceOffset + 2 * i + 1];

      if (loopGuard)
        return;
    }
  }
}
