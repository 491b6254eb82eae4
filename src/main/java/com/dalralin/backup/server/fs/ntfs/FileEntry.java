/*
 * Exposes one file record as an Inode. Permissions and timestamps come from its standard
 * information attribute (type 16) and its size from the type-128 attribute. When the type-16
 * attribute is absent, the constructor fills in defaults stamped with the current time. Bit 2 of
 * the VolumeHeader returned by the node cache's getUpdateSequence, read through getInodesPerGroup,
 * picks between directory and file in both the constructor and getMode. Every setter throws
 * UnsupportedOperationException, and uid, gid and block count are reported as zero.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.task.worker.ItemVisitor;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.util.Calendar;

public class FileEntry implements Inode {
  protected NodeCache volume;
  protected StandardInformation standardInfo;

  private static final String unsupportedMessage;

  static {
    String string = "";
    char[] az = string.toCharArray();
    for (int i = 0, m = az.length; i < m; ++i)
      az[i] ^= "7J$\"\6".charAt(i % 5);
    unsupportedMessage = new String(az).intern();
  }

  public FileEntry(final NodeCache volume) throws FsException, IOException {
    this.volume = volume;

    // The attribute of type 16 with an empty name; a null result takes the default path below.
    final Attribute attribute = volume.getNode(16, "");
    standardInfo = new StandardInformation();
    standardInfo.setVolume(volume.getCodec());

    if (attribute == null) {
      int flags;
      // The same bit that getMode tests; when it is set the default flags are 16, otherwise 128.
      if ((((VolumeHeader)volume.getUpdateSequence()).getInodesPerGroup() & 2) != 0) {
        flags = 16;

        if (AbstractIndexBlock.loopGuard)
          flags = 128;
      } else
        flags = 128;

      // Windows file time: 100-nanosecond intervals since 1601-01-01
      Calendar now = Calendar.getInstance();
      // Whole seconds since 1970, plus 11644473600 seconds back to 1601, times 10^7. For example,
      // Unix time 0 gives 116444736000000000. The division drops sub-second precision, and despite
      // its name the value is in 100 ns units.
      long accessMillis = ((now.getTimeInMillis() / 1000) + 11644473600L) * 10000000L;
      standardInfo.setCreationTime(accessMillis);
      standardInfo.setModifiedTime(accessMillis);
      standardInfo.setMftModifiedTime(accessMillis);
      standardInfo.setAccessTime(accessMillis);
      standardInfo.setFlags(flags);

      if (!AbstractIndexBlock.loopGuard)
        return;
    }
    standardInfo.read(attribute.getSource());
  }

  public NodeCache getVolume() {
    return volume;
  }

  public StandardInformation getStandardInfo() {
    return standardInfo;
  }

  @Override
  public int getMode() {
    int mode = 0;
    int flags = (int) standardInfo.getFlags();

    if ((((VolumeHeader)volume.getUpdateSequence()).getInodesPerGroup() &
        2) != 0) {
      // 0x4000 and 0x8000 are the POSIX directory and regular-file type bits.
      mode |= 0x4000;

      if (AbstractIndexBlock.loopGuard)
        mode |= 0x8000;
    } else
      mode |= 0x8000;

    // Each cleared attribute flag grants permission bits: 0x92 is octal 222, 0x100 is 0400, 0x20
    // is 040 and 0x4 is 04. A file with flags 1 gets 0x8124, octal 100444; with flags 0 it gets
    // octal 100666.
    if ((flags & 1) == 0)
      mode |= 0x92;
    if ((flags & 2) == 0)
      mode |= 0x100;
    if ((flags & 4) == 0)
      mode |= 0x20;
    if ((flags & 0x20) == 0)
      mode |= 0x4;

    return mode;
  }

  @Override
  public void setMode(int mode) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  public long getLinks() {
    VolumeHeader volume =
        (VolumeHeader)this.volume.getUpdateSequence();

    // Bit 0 of the header value gates the count; when it is clear, zero links are reported.
    return (volume.getInodesPerGroup() & 1) == 0 ?
        0 : volume.getBlocksPerGroup();
  }

  @Override
  public void setUid(long uid) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getGid() {
    return 0;
  }

  @Override
  public void setGid(long gid) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getUid() {
    return 0;
  }

  @Override
  public void setAtime(long atime) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getSize() {
    // The data size comes from the header of the type-128 attribute, or is 0 when there is none.
    Attribute node = volume.getNode(128, "");
    if (node == null)
      return 0;

    return node.getHeader().getDataSize();
  }

  @Override
  public void setMtime(long mtime) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getAtime() {
    return standardInfo.getAccessMillis();
  }

  @Override
  public void setCtime(long ctime) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getMtime() {
    return standardInfo.getModifiedMillis();
  }

  @Override
  public void setSize(long size) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public long getCtime() {
    // The change time is taken from the record's modification time.
    return standardInfo.getMftModifiedMillis();
  }

  @Override
  public long getBlocks() {
    return 0;
  }

  @Override
  public void setBlocks(long blocks) {
    throw new UnsupportedOperationException(unsupportedMessage);
  }

  @Override
  public void setTaskWorker(ItemVisitor tw) throws
      UnsupportedOperationException, ServerException {
    // Hands this entry to the visitor, which does the actual work.
    tw.visit(this);
  }
}
