/*
 * Holds one directory-listing entry (type, inode number, times, owner, mode, size, name) and
 * converts it to and from a compact binary record. An entry is filled either from a filesystem
 * inode through copyFromInode or from a stream through read. Reading starts at the flags byte, so
 * whatever calls it must first consume the magic number and the type code that write emits before
 * the flags. write produces the full record and remembers the offset where it begins. Bits in the
 * flags byte choose the widths of the name length and two count fields, and several methods read
 * the shared static debugFlag.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.InodeDataReader;
import com.dalralin.backup.server.filelayer.io.QuotaWriter;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ListFile {
    private static Logger logger = Logger.getLogger(ListFile.class.getName());
    /**
     * Written as an unsigned short at the start of each record; checkMagicNumber rejects any other
     * value.
     */
    public static final int LIST_FILE_MAGIC = 60646;
    /**
     * Equals 2^32 − 1, the largest value an unsigned 32-bit field can hold.
     */
    public static final long CORRUPTED_FILE_OFFSET = 4294967295L;

    /**
     * Widths in bytes of the name-length field, the symbolic-link destination length and the inode
     * count, used when the matching flag bit is clear.
     */
    protected static final int DEFAULT_NAME_LENGTH_BYTES = 1;
    protected static final int DEFAULT_SYM_LINK_DEST_LENGTH_BYTES = 2;
    protected static final int DEFAULT_INODE_COUNT_BYTES = 2;

    /**
     * Wider alternatives chosen by flag bits: bit 1 gives a 2-byte name length, bit 2 a 4-byte
     * link length, bit 4 a 4-byte inode count and bit 8 an 8-byte inode count.
     */
    protected static final int LONG_NAME_LENGTH_BYTES = 2;
    protected static final int LONG_SYM_LINK_DEST_LENGTH_BYTES = 4;
    protected static final int MEDIUM_INODE_COUNT_BYTES = 4;
    protected static final int LONG_INODE_COUNT_BYTES = 8;
    /**
     * Byte offset of this entry's record in its list file; it is -1 after copyFromInode until
     * write sets it.
     */
    protected long fileLocatedAtOffset;
    /**
     * Mode-style type value, such as 32768 for a regular file or 16384 for a directory, as the is*
     * methods test it; -1 after reset.
     */
    protected int type;
    /**
     * Width in bytes of the name-length field; read sets it from the flags, and write recomputes
     * it from the encoded name.
     */
    protected int nameLengthBytes;
    protected int symLinkDestLengthBytes;
    protected int inodeCountBytes;
    protected long inodeNumber;
    /**
     * Access and modified times in seconds; the getReal* methods scale them to milliseconds.
     */
    protected long accessTime;
    protected long modifiedTime;
    protected long userID;
    protected long groupID;
    protected long mode;
    protected long size;
    protected String name;
    /**
     * Shared by all instances; each method copies it to a local at entry, so a single call sees
     * one value throughout.
     */
    public static boolean debugFlag = false;

    /**
     * Message texts used across the class, looked up by their index.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // XOR each character with a five-value repeating key
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: key = 23;
                        break;
                    case 1: key = 11;
                        break;
                    case 2: key = 9;
                        break;
                    case 3: key = 60;
                        break;
                    default: key = 60;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes each text one shared canonical instance, and the index stays the one
            // in the source table, which every strings[...] lookup relies on.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

   /**
    * Starts with every field at its -1 or null sentinel, so an entry that has not been filled is
    * recognisable.
    */
   public ListFile() {
      this.reset();
   }

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();
      // Produces an ls-like line: formatted mode, owner and group ids, size, then the modified
      // date converted from seconds to milliseconds, then the name.
      sb.append(Extent.formatMode((int) this.mode)).append(strings[15]).append(this.userID).append(" ").append(this.groupID).append("\t").append(this.size).append("\t").append((new Date(this.getRealModifiedTime())).toString()).append("\t").append(this.name);
      return sb.toString();
   }

   /**
    * Same layout as toString, except that fullPath comes before the name, or nothing when fullPath
    * is null; it is joined directly, so it must already end with any separator wanted.
    */
   public String toStringWithFullPath(String fullPath) {
      StringBuffer sb = new StringBuffer();
      sb.append(Extent.formatMode((int) this.mode)).append(strings[15]).append(this.userID).append(" ").append(this.groupID).append("\t").append(this.size).append("\t").append((new Date(this.getRealModifiedTime())).toString()).append("\t").append(fullPath != null ? fullPath : "").append(this.name);
      return sb.toString();
   }

   /**
    * Builds a multi-line dump of every field, beginning with a label for the entry type.
    */
   public String toDebugString() {
      boolean debug = debugFlag;
      StringBuffer sb = new StringBuffer();
      // With debugFlag false, the first test that matches the type appends its label and breaks
      // out; a socket reaches the last test and gets strings[33], and any unrecognised type gets
      // strings[16].
      typeName: {
         if (this.type == 32768) {
            sb.append(strings[34]);
            if (!debug) {
               break typeName;
            }
            ScreenState.counter++;
         }

         if (this.type == 16384) {
            sb.append(strings[26]);
            if (!debug) {
               break typeName;
            }
         }

         if (this.type == 40960) {
            sb.append(strings[29]);
            if (!debug) {
               break typeName;
            }
         }

         if (this.type == 24576) {
            sb.append(strings[21]);
            if (!debug) {
               break typeName;
            }
         }

         if (this.type == 8192) {
            sb.append(strings[31]);
            if (!debug) {
               break typeName;
            }
         }

         if (this.type == 4096) {
            sb.append(strings[20]);
            if (!debug) {
               break typeName;
            }
         }

         if (this.type == 49152) {
            sb.append(strings[33]);
            if (debug) {
               sb.append(strings[16]);
            }
         } else {
            sb.append(strings[16]);
         }
      }

      // Appends each field with its raw value; the mode is also shown formatted by
      // Extent.formatMode.
      sb.append(strings[35]).append(this.type).append(strings[22]).append(this.name).append("\n").append(strings[27]).append(this.nameLengthBytes).append(strings[17]).append(strings[18]).append(this.symLinkDestLengthBytes).append(strings[17]).append(strings[36]).append(this.inodeCountBytes).append(strings[17]).append(strings[23]).append(this.inodeNumber).append(strings[17]).append(strings[28]).append(this.accessTime).append(strings[22]).append((new Date(this.accessTime)).toString()).append("\n").append(strings[25]).append(this.modifiedTime).append(strings[22]).append((new Date(this.modifiedTime)).toString()).append("\n").append(strings[30]).append(this.userID).append(strings[17]).append(strings[32]).append(this.groupID).append(strings[17]).append(strings[24]).append(this.mode).append(strings[22]).append(Extent.formatMode((int) this.mode)).append("\n").append(strings[19]).append(this.size).append(strings[17]);
      return sb.toString();
   }

   public long getAccessTime() {
      return this.accessTime;
   }

   /**
    * Converts stored seconds to milliseconds for java.util.Date; for example 1,700 becomes
    * 1,700,000.
    */
   public long getRealAccessTime() {
      return this.accessTime * 1000L;
   }

   public long getGroupID() {
      return this.groupID;
   }

   public long getInodeNumber() {
      return this.inodeNumber;
   }

   public long getMode() {
      return this.mode;
   }

   public long getModifiedTime() {
      return this.modifiedTime;
   }

   public long getRealModifiedTime() {
      return this.modifiedTime * 1000L;
   }

   public String getName() {
      return this.name;
   }

   public long getSize() {
      return this.size;
   }

   public int getType() {
      return this.type;
   }

   /**
    * Each is* test compares type with one mode-style constant, so after reset, with type -1, every
    * one of them returns false.
    */
   public boolean isFile() {
      return this.type == 32768;
   }

   public boolean isDirectory() {
      return this.type == 16384;
   }

   public boolean isSymLink() {
      return this.type == 40960;
   }

   public boolean isBlockDev() {
      return this.type == 24576;
   }

   public boolean isCharDev() {
      return this.type == 8192;
   }

   public boolean isFIFO() {
      return this.type == 4096;
   }

   public boolean isSocket() {
      return this.type == 49152;
   }

   public long getUserID() {
      return this.userID;
   }

   public long getFileOffset() {
      return this.fileLocatedAtOffset;
   }

   /**
    * The offset is set to -1 because the entry is in no list file yet, and the three width fields
    * stay at -1 from reset until write sets the name width.
    */
   public void copyFromInode(int type, String name, Inode inode, FsInodeId inodeId) {
      this.reset();
      this.fileLocatedAtOffset = -1L;
      this.type = type;
      this.inodeNumber = inodeId.getId();
      this.accessTime = inode.getAtime();
      this.modifiedTime = inode.getMtime();
      this.userID = inode.getUid();
      this.groupID = inode.getGid();
      this.mode = inode.getMode();
      this.size = inode.getSize();
      this.name = name;
   }

   /**
    * Also clears name to null, so write cannot run until a name is set again, since it calls
    * name.length().
    */
   protected void reset() {
      this.type = -1;
      this.nameLengthBytes = -1;
      this.symLinkDestLengthBytes = -1;
      this.inodeCountBytes = -1;
      this.inodeNumber = -1L;
      this.accessTime = -1L;
      this.modifiedTime = -1L;
      this.userID = -1L;
      this.groupID = -1L;
      this.mode = -1L;
      this.size = -1L;
      this.name = null;
   }

   /**
    * Throws a FileLayerException carrying both the expected and the read number when the value
    * from a record header differs from LIST_FILE_MAGIC.
    */
   protected static void checkMagicNumber(int rMagic) throws FileLayerException {
      if (rMagic != LIST_FILE_MAGIC) {
         throw new FileLayerException(strings[47] + (new Long(LIST_FILE_MAGIC)).toString() + strings[46] + (new Long(rMagic)).toString() + strings[2]);
      }
   }

   /**
    * Creates a fresh entry and parses one record at the reader's current position.
    */
   protected static ListFile read(InodeDataReader reader, long offset, int type) throws FileLayerException {
      ListFile listFile = new ListFile();
      listFile.readListFile(reader, offset, type);
      return listFile;
   }

   /**
    * Parses from the flags byte onward; type and fileOffset are stored as given, so type must be
    * the mode-style value the is* methods expect, not the one-byte code write stores.
    */
   protected void readListFile(InodeDataReader reader, long fileOffset, int type) throws FileLayerException {
      boolean debug = debugFlag;
      this.type = type;
      this.fileLocatedAtOffset = fileOffset;

      try {
         // With debugFlag false, bit 1 means a 2-byte name length, bit 2 a 4-byte link length, and
         // bit 4 or bit 8 a 4- or 8-byte inode count; bit 4 wins when both are set.
         byte flags = reader.readByte();
         if ((flags & 1) == 1) {
            this.nameLengthBytes = LONG_NAME_LENGTH_BYTES;
            if (debug) {
               this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
            }
         } else {
            this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
         }

         if ((flags & 2) == 2) {
            this.symLinkDestLengthBytes = LONG_SYM_LINK_DEST_LENGTH_BYTES;
            if (debug) {
               this.symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
            }
         } else {
            this.symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
         }
         if ((flags & 4) == 4) {
            this.inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
            if (debug) {
               this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
            }
         } else if ((flags & 8) == 8) {
            this.inodeCountBytes = LONG_INODE_COUNT_BYTES;
            if (debug) {
               this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
            }
         } else {
            this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
         }

         // Reads the fixed part in write's order: a 4-byte inode number, 8-byte access and
         // modified times, 4-byte user, group and mode, and an 8-byte size.
         this.inodeNumber = reader.readUnsignedInt();
         this.accessTime = reader.readLong();
         this.modifiedTime = reader.readLong();
         this.userID = reader.readUnsignedInt();
         this.groupID = reader.readUnsignedInt();
         this.mode = reader.readUnsignedInt();
         this.size = reader.readLong();
         // Position just before the name length, kept only for the error message below.
         long extentOffset = reader.getPosition();
         int nameLength;
         // With debugFlag false, one byte allows lengths 0 to 255 and two bytes 0 to 65535.
         if (this.nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES) {
            nameLength = reader.readUnsignedByte();
            if (debug) {
               nameLength = reader.readUnsignedShort();
            }
         } else {
            nameLength = reader.readUnsignedShort();
         }

         if (logger.isDebugEnabled()) {
            logger.debug(strings[38] + this.inodeNumber + strings[44] + this.size + strings[39] + nameLength + strings[2]);
         }

         if (nameLength < 0) {
            throw new FileLayerException(strings[45] + nameLength + strings[40] + extentOffset + strings[37] + this.inodeNumber + strings[44] + this.size + strings[2]);
         }

         // Reads exactly nameLength bytes, decoded with the same charset name that write uses.
         this.name = reader.readString(nameLength, strings[14]);
         if (logger.isDebugEnabled()) {
            logger.debug(strings[42] + this.name + strings[2]);
         }
      } catch (UtilException e) {
         // Rewraps library read failures so that callers handle a single exception type.
         throw new FileLayerException(strings[43], e);
      } catch (UnsupportedEncodingException e) {
         throw new FileLayerException(strings[41], e);
      }
   }

   /**
    * Writes this entry in order: magic, file type, flags, inode number,
    * access and modified time, user and group id, mode, size, name length
    * and the encoded name.
    */
   protected long write(QuotaWriter f) throws FileLayerException {
      boolean debug = debugFlag;
      // Collects the flag bits written after the type byte; it starts at zero, so only the widths
      // chosen below are marked.
      byte fileOnlyFlags = 0;
      f.flush();
      // Offset where this record begins, taken after flushing; it is also the return value.
      this.fileLocatedAtOffset = f.getPosition();
      if (logger.isDebugEnabled()) {
         logger.debug(strings[10] + this.fileLocatedAtOffset + strings[1]);
      }

      try {
         byte fileTypeNum;
         // With debugFlag false, the first matching type sets its one-byte code and breaks out; a
         // directory, 16384, is written as 1. A type that matches none, such as -1 after reset,
         // logs a warning and is written as 0, the same code as a regular file.
         typeNum: {
            if (this.type == 32768) {
               fileTypeNum = 0;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 16384) {
               fileTypeNum = 1;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 40960) {
               fileTypeNum = 2;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 24576) {
               fileTypeNum = 4;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 8192) {
               fileTypeNum = 8;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 4096) {
               fileTypeNum = 16;
               if (!debug) {
                  break typeNum;
               }
            }
            if (this.type == 49152) {
               fileTypeNum = 32;
               if (!debug) {
                  break typeNum;
               }
            }
            fileTypeNum = 0;
            logger.warn(strings[7] + this.type + strings[13] + this.inodeNumber + strings[2]);
         }

         if (this.name.length() < 0) {
            throw new FileLayerException(strings[4] + this.name.length() + strings[2]);
         }

         // The width depends on encoded bytes, not characters: a 300-byte name exceeds 255, so
         // with debugFlag false it gets a 2-byte length field and flag bit 1.
         byte[] nameBytes = this.name.getBytes(strings[14]);
         if (nameBytes.length > 255) {
            this.nameLengthBytes = LONG_NAME_LENGTH_BYTES;
            if (debug) {
               this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
            }
         } else {
            this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
         }

         if (this.nameLengthBytes == LONG_NAME_LENGTH_BYTES) {
            fileOnlyFlags = (byte)(fileOnlyFlags | 1);
         }

         // The link-width and inode-count bits come only from widths already stored on the entry,
         // for symbolic links and directories respectively; write itself never widens them.
         if (this.type == 40960 && this.symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
            fileOnlyFlags = (byte)(fileOnlyFlags | 2);
         }

         if (this.type == 16384) {
            if (this.inodeCountBytes == MEDIUM_INODE_COUNT_BYTES) {
               fileOnlyFlags |= 4;
            }

            if (this.inodeCountBytes == LONG_INODE_COUNT_BYTES) {
               fileOnlyFlags |= 8;
            }
         }

         f.writeUnsignedShort(LIST_FILE_MAGIC);
         f.writeByte(fileTypeNum);
         f.writeByte(fileOnlyFlags);
         f.writeUnsignedInt(this.inodeNumber);
         f.writeLong(this.accessTime);
         f.writeLong(this.modifiedTime);
         if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + this.modifiedTime + strings[5] + (new Date(this.modifiedTime * 1000L)).toString() + strings[1]);
         }

         f.writeUnsignedInt(this.userID);
         f.writeUnsignedInt(this.groupID);
         f.writeUnsignedInt(this.mode);
         f.writeLong(this.size);
         // This width must agree with flag bit 1 written above, because readListFile picks the
         // width to read from that bit.
         if (this.nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES) {
            f.writeUnsignedByte(nameBytes.length);
            if (debug) {
               f.writeUnsignedShort(nameBytes.length);
            }
         } else {
            f.writeUnsignedShort(nameBytes.length);
         }

         if (logger.isDebugEnabled()) {
            logger.debug(strings[12] + nameBytes.length + strings[11] + f.getPosition() + strings[1]);
         }

         if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + this.name + strings[11] + f.getPosition() + strings[1]);
         }

         // Uses the same charset that measured nameBytes, which keeps the length field consistent
         // with the name's encoded size.
         f.writeString(this.name, strings[14]);
         if (logger.isDebugEnabled()) {
            logger.debug(strings[9] + f.getPosition() + strings[1]);
         }
      } catch (UtilException e) {
         // Wraps write failures as FileLayerException, with separate messages for I/O and charset
         // errors.
         throw new FileLayerException(strings[0], e);
      } catch (UnsupportedEncodingException e) {
         throw new FileLayerException(strings[6], e);
      }

      long offsetOfThisFile = this.fileLocatedAtOffset;
      if (ScreenState.counter != 0) {
         debugFlag = !debug;
      }

      // Returns the start offset, which getFileOffset also reports afterwards.
      return offsetOfThisFile;
   }

   /**
    * Replaces the offset that write or readListFile recorded; getFileOffset returns whichever
    * value was set last.
    */
   public void setFileLocatedAtOffet(long offset) {
      this.fileLocatedAtOffset = offset;
   }
}
