/*
 * Holds a record's location as a file number, a page number and a slot, and converts it to and
 * from a fixed 6-byte big-endian form: 1 byte of file number, 3 of page number and 2 of slot.
 * Values read from bytes are checked against MAX_FILE_NUMBER, MAX_PAGE_NUMBER and MAX_SLOT by
 * validate. The fields are public and mutable, and an instance can be reused through reset and
 * copyTo. The class also carries two public static int fields, and IndexFile.save reads
 * pendingCount.
 */
package com.dalralin.backup.server.filelayer.blockfile;

public class RecordAddress
{
  public static final int MAX_FILE_NUMBER = 255;
  /**
   * This is the largest value 3 bytes can hold, and only createMax uses it.
   */
  private static final int MAX_OFFSET_24 = 16777215;
  /**
   * Page numbers must stay below PAGE_LIMIT, so validate rejects 1000000 and up, even though the
   * 3-byte field can store values up to 16777215.
   */
  public static final int MAX_PAGE_NUMBER = 999999;
  public static final int PAGE_LIMIT = 1000000;
  public static final int MAX_SLOT = 65535;
  public static final int SIZE_BYTES = 6;
  public int fileNumber;
  public long pageNumber;
  public int slot;
  /**
   * This is shared by all instances, and IndexFile.save reads it to choose which flushing state to
   * leave.
   */
  public static int pendingCount = 0;
  public static int abortFlag = 0;
  private static final String[] messages;

  // Messages are stored XOR-masked and unmasked when the class is loaded.
  static
  {
    String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "" };
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      messages[i] = decode(encoded[i]);
    }
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 8;
        break;
      case 1:
        mask = 41;
        break;
      case 2:
        mask = 68;
        break;
      case 3:
        mask = 86;
        break;
      default:
        mask = 71;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public RecordAddress()
  {
    reset();
  }

  public RecordAddress(int fileNumber, int pageOffset, int slot)
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    this.fileNumber = fileNumber;
    this.pageNumber = pageOffset;
    this.slot = slot;
    // Only upper bounds are checked here, so negative arguments are accepted.
    validate();
  }

  public static RecordAddress createMax()
    throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    // This skips validate, because its page number of 16777215 is above MAX_PAGE_NUMBER and would
    // be rejected.
    RecordAddress max = new RecordAddress();
    max.fileNumber = MAX_FILE_NUMBER;
    max.pageNumber = MAX_OFFSET_24;
    max.slot = MAX_SLOT;
    return max;
  }

  public void reset() {
    // A value of -1 marks a field as unset. validate and isValid check only upper bounds, so a
    // reset address passes both, while isValidFileNumber rejects -1.
    this.fileNumber = -1;
    this.pageNumber = -1L;
    this.slot = -1;
  }

  public void copyTo(RecordAddress recordAddress) {
    recordAddress.slot = this.slot;
    recordAddress.fileNumber = this.fileNumber;
    recordAddress.pageNumber = this.pageNumber;
  }

  public boolean matches(RecordAddress addressMarker)
  {
    // This compares all three fields for equality, and stops at the first one that differs.
    if (addressMarker.fileNumber != this.fileNumber) {
      return false;
    }
    if (addressMarker.pageNumber != this.pageNumber) {
      return false;
    }
    if (addressMarker.slot != this.slot) {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(messages[9]).append(this.fileNumber);
    s.append(messages[10]).append(this.pageNumber);
    s.append(messages[11]).append(this.slot);
    s.append("");
    return s.toString();
  }

  public void readFrom(byte[] buffer) throws com.dalralin.backup.server.filelayer.FileLayerException {
    if (buffer.length < SIZE_BYTES)
    {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[1] + new Integer(SIZE_BYTES).toString() + messages[0]);
    }

    // For example, the bytes 02 01 11 70 00 05 give file 2, page 0x011170 = 70000 and slot 5. The
    // masks keep every value non-negative.
    this.fileNumber = (buffer[0] & 0xFF);
    int pageNumber24 = (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;

    this.pageNumber = (pageNumber24 & 0xFFFFFF);

    int slot16 = (buffer[4] & 0xFF) << 8 | buffer[5] & 0xFF;
    this.slot = (slot16 & 0xFFFF);
    // A byte and a 2-byte slot can never exceed their maximums, so only a page number above 999999
    // can fail this check.
    validate();
  }

  public void writeTo(byte[] buffer) throws com.dalralin.backup.server.filelayer.FileLayerException {
    if (buffer.length < SIZE_BYTES)
    {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[12] + new Integer(SIZE_BYTES).toString() + messages[0]);
    }

    // No range check is done here: each field is masked to its width, so a fileNumber of 256 would
    // be written as 0. The byte layout matches readFrom.
    buffer[0] = ((byte)(this.fileNumber & 0xFF));
    buffer[1] = ((byte)(int)(this.pageNumber >> 16 & 0xFF));
    buffer[2] = ((byte)(int)(this.pageNumber >> 8 & 0xFF));
    buffer[3] = ((byte)(int)(this.pageNumber & 0xFF));
    buffer[4] = ((byte)(this.slot >> 8 & 0xFF));
    buffer[5] = ((byte)(this.slot & 0xFF));
  }

  public void validate() throws com.dalralin.backup.server.filelayer.FileLayerException
  {
    // Only upper limits are enforced here, so -1 values from reset pass.
    if (this.fileNumber > MAX_FILE_NUMBER) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[8] + new Integer(this.fileNumber).toString() + messages[4] + new Integer(MAX_FILE_NUMBER).toString() + messages[2]);
    }
    if (this.pageNumber > MAX_PAGE_NUMBER) {
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[6] + new Long(this.pageNumber).toString() + messages[3] + new Integer(MAX_PAGE_NUMBER).toString() + messages[2]);
    }
    if (this.slot > MAX_SLOT)
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[5] + new Integer(this.slot).toString() + messages[7] + new Integer(MAX_SLOT).toString() + messages[2]);
  }

  public boolean isValid() {
    if (this.fileNumber > MAX_FILE_NUMBER)
      return false;
    if (this.pageNumber > MAX_PAGE_NUMBER)
      return false;
    if (this.slot > MAX_SLOT) {
      return false;
    }
    return true;
  }

  public static boolean isValidFileNumber(int fileNumber)
  {
    // Unlike validate, this check also rejects negative file numbers.
    if ((fileNumber < 0) || (fileNumber > MAX_FILE_NUMBER))
      return false;
    return true;
  }

  public static void checkFileNumber(int fileNumber) throws com.dalralin.backup.server.filelayer.FileLayerException {
    if (!isValidFileNumber(fileNumber))
      throw new com.dalralin.backup.server.filelayer.FileLayerException(messages[8] + new Integer(fileNumber).toString() + messages[4] + new Integer(MAX_FILE_NUMBER).toString() + messages[2]);
  }
}
