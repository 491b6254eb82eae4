/*
 * Builds outgoing agent messages in an in-memory buffer and parses incoming ones from a decrypted
 * reply. A caller resets the output, appends fields with the write methods, then calls send(),
 * which hands the whole buffer to AgentSocket for encryption. receive() waits for the expected
 * message, decrypts it, and replaces the input stream that every read method then consumes in
 * order. Fixed-width fields are encoded through ByteUtil, and a string is sent as a 4-byte length
 * followed by its encoded bytes. The short methods near the end are alternative names that forward
 * to these calls.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AgentProtocol
{
  protected AgentSocket socket;
  /**
   * Only receive assigns this field, so the read methods and available() need at least one prior
   * receive.
   */
  protected ByteArrayInputStream input;
  /**
   * Bytes build up here until reset. send does not clear them, so sending twice without a reset
   * repeats the earlier fields.
   */
  protected ByteArrayOutputStream output;
  
  public AgentProtocol(AgentSocket socket)
  {
    this.socket = socket;
    this.output = new ByteArrayOutputStream();
  }
  
  public void writeLong(long value)
    throws ServerException
  {
    byte[] buffer = new byte[8];
    try
    {
      ByteUtil.putLong(buffer, 0, value);
      this.output.write(buffer);
    }
    catch (Exception ex)
    {
      throw new ServerException(ex);
    }
  }
  
  /**
   * Takes a long so that the full unsigned 32-bit range fits. This matches readInt, which decodes
   * unsigned into a long.
   */
  public void writeInt(long value)
    throws ServerException
  {
    byte[] buffer = new byte[4];
    try
    {
      ByteUtil.putInt(buffer, 0, value);
      this.output.write(buffer);
    }
    catch (Exception ex)
    {
      throw new ServerException(ex);
    }
  }
  
  public void writeShort(int value)
    throws ServerException
  {
    byte[] buffer = new byte[2];
    try
    {
      ByteUtil.putShort(buffer, 0, value);
      this.output.write(buffer);
    }
    catch (Exception ex)
    {
      throw new ServerException(ex);
    }
  }
  
  public void writeBoolean(boolean value)
    throws ServerException
  {
    byte[] buffer = new byte[1];
    try
    {
      ByteUtil.putBoolean(buffer, 0, value);
      this.output.write(buffer);
    }
    catch (Exception ex)
    {
      throw new ServerException(ex);
    }
  }
  
  /**
   * The length prefix counts encoded bytes, not chars, so a multi-byte character adds more than
   * one to it. A null value throws NullPointerException from getBytes.
   */
  public void writeString(String value)
    throws ServerException
  {
    try
    {
      writeInt(value.getBytes(strings[4]).length);
      write(value.getBytes(strings[4]));
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new ServerException(strings[5], ex);
    }
  }
  
  /**
   * Reads a 4-byte sequence number and lets the socket process it as a control message before
   * returning it.
   */
  public long readSequence()
    throws ServerException
  {
    long sequence = 0L;
    sequence = readInt();
    this.socket.handleControlMessage(sequence);
    return sequence;
  }
  
  public long readIntExpecting(long expect)
    throws ServerException
  {
    long actual = 0L;
    actual = readInt();
    if (expect != actual) {
      throw new ServerException(strings[1] + expect + strings[3] + actual + strings[2]);
    }
    return actual;
  }
  
  /**
   * Lets a known error code from the peer surface as a readable message. Example: expect 5 and
   * specialMessageCode 9; reading 9 throws ServerException(message), while reading 7 throws the
   * generic mismatch error.
   */
  public long readIntExpectingWithMessage(long expect, long specialMessageCode, String message)
    throws ServerException
  {
    long actual = 0L;
    actual = readInt();
    if (expect != actual) {
      if (specialMessageCode == actual) {
        throw new ServerException(message);
      }
      throw new ServerException(strings[1] + expect + strings[3] + actual + strings[2]);
    }
    return actual;
  }
  
  public long readLong()
    throws ServerException
  {
    try
    {
      byte[] buffer = new byte[8];
      this.input.read(buffer);
      return ByteUtil.getLong(buffer, 0);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    catch (IOException e)
    {
      throw new ServerException(strings[0]);
    }
  }
  
  public long readInt()
    throws ServerException
  {
    try
    {
      byte[] buffer = new byte[4];
      this.input.read(buffer);
      // Decoding as unsigned returns values up to 2^32-1 as non-negative longs.
      return ByteUtil.getUnsignedInt(buffer, 0);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    catch (IOException e)
    {
      throw new ServerException(strings[0]);
    }
  }
  
  public int readShort()
    throws ServerException
  {
    try
    {
      byte[] buffer = new byte[2];
      this.input.read(buffer);
      return ByteUtil.getShort(buffer, 0);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    catch (IOException e)
    {
      throw new ServerException(strings[0]);
    }
  }
  
  public boolean readBoolean()
    throws ServerException
  {
    try
    {
      byte[] buffer = new byte[1];
      this.input.read(buffer);
      return ByteUtil.getBoolean(buffer, 0);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    catch (IOException e)
    {
      throw new ServerException(strings[0]);
    }
  }
  
  public String readString()
    throws ServerException
  {
    long bytesRead = readInt();
    // The length is checked against the unread bytes before allocating. Example: with 10 bytes
    // available, a length of 12 throws instead of allocating past the reply.
    if ((bytesRead < 0L) || (bytesRead > this.input.available())) {
      throw new ServerException(strings[0]);
    }
    // The cast cannot truncate, because the check above bounds bytesRead by available(), which is
    // an int.
    byte[] buffer = new byte[(int)bytesRead];
    readFully(buffer);
    try
    {
      return new String(buffer, strings[6]);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new ServerException(strings[5], ex);
    }
  }
  
  public void readFully(byte[] buf)
    throws ServerException
  {
    try
    {
      this.input.read(buf);
    }
    catch (IOException e)
    {
      throw new ServerException(strings[0]);
    }
  }
  
  public void write(byte[] b, int start, int length)
  {
    this.output.write(b, start, length);
  }
  
  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }
  
  /**
   * Sends everything written since the last reset as one encrypted message.
   */
  public void send()
    throws ServerException
  {
    byte[] toSend = this.output.toByteArray();
    this.socket.sendEncrypted(toSend, 0, toSend.length);
  }
  
  public void receive()
    throws ServerException, CryptoException
  {
    // The socket is told which message to expect before decrypting. The reply's position and
    // remaining then bound the new input, so bytes outside that window are never read.
    this.socket.expectMessage(3790071285L);
    ByteBuffer response = this.socket.receiveDecrypted();
    this.input = new ByteArrayInputStream(response.array(), response.position(), response.remaining());
  }
  
  public void reset()
  {
    this.output.reset();
  }
  
  public int available()
  {
    return this.input.available();
  }
  
  public int size()
  {
    return this.output.size();
  }
  
  // Other names the workers use for the calls above.
  public void begin() { reset(); }
  /**
   * Each of these only clears the output; connect opens no connection here.
   */
  public void beginMessage() { reset(); }
  public void startMessage() { reset(); }
  public void beginRequest() { reset(); }
  public void writeInit() { reset(); }
  public void clear() { reset(); }
  public void connect() { reset(); }
  /**
   * These send the buffered message and leave it in place.
   */
  public void end() throws ServerException { send(); }
  public void endRequest() throws ServerException { send(); }
  public void finish() throws ServerException { send(); }
  public void flush() throws ServerException { send(); }
  public void sendHello() throws ServerException { send(); }
  /**
   * Each of these receives and decrypts a whole new reply, dropping any unread part of the
   * previous one; none of them reads a header field.
   */
  public void readHeader() throws ServerException, CryptoException { receive(); }
  public void readResponseHeader() throws ServerException, CryptoException { receive(); }
  public void readResponse() throws ServerException, CryptoException { receive(); }
  public void readMessageCode() throws ServerException, CryptoException { receive(); }
  /**
   * These append 4 bytes; write(long) also writes 4 bytes, not 8.
   */
  public void writeCode(long value) throws ServerException { writeInt(value); }
  public void sendMagic(long value) throws ServerException { writeInt(value); }
  public void writeMessage(long value) throws ServerException { writeInt(value); }
  public void writeUInt32(long value) throws ServerException { writeInt(value); }
  public void putUInt32(long value) throws ServerException { writeInt(value); }
  public void putInt(long value) throws ServerException { writeInt(value); }
  public void sendMessage(long value) throws ServerException { writeInt(value); }
  public void writeValue(long value) throws ServerException { writeInt(value); }
  public void write(long value) throws ServerException { writeInt(value); }
  /**
   * These two append the full 8 bytes.
   */
  public void writeUInt64(long value) throws ServerException { writeLong(value); }
  public void writeField(long value) throws ServerException { writeLong(value); }
  public void writeFlag(boolean value) throws ServerException { writeBoolean(value); }
  public void writeField(boolean value) throws ServerException { writeBoolean(value); }
  public void writeBytes(byte[] b) { write(b); }
  public void writeBytes(byte[] b, int start, int length) { write(b, start, length); }
  public void writeValue(byte[] b) { write(b); }
  public void sendMessage(byte[] b) { write(b); }
  /**
   * Adds a 4-byte length prefix, unlike writeBytes, writeValue and sendMessage(byte[]), which
   * append raw bytes.
   */
  public void writeField(byte[] b) throws ServerException { writeInt(b.length); write(b); }
  public long readUInt32() throws ServerException { return readInt(); }
  public long readCode() throws ServerException { return readInt(); }
  public long readResponseCode() throws ServerException { return readInt(); }
  /**
   * The int cast turns values above Integer.MAX_VALUE into negative counts.
   */
  public int readBlockCount() throws ServerException { return (int) readInt(); }
  public boolean readFlag() throws ServerException { return readBoolean(); }
  public void readBytes(byte[] buf) throws ServerException { readFully(buf); }
  public void readInto(byte[] buf) throws ServerException { readFully(buf); }
  public long expectUInt32(long expect) throws ServerException { return readIntExpecting(expect); }
  public long expectReply(long expect) throws ServerException { return readIntExpecting(expect); }
  /**
   * These four return the number of unread input bytes, not a value read from the message.
   */
  public int readStatus() { return available(); }
  public int getStatus() { return available(); }
  public int getProtocolId() { return available(); }
  public int getLength() { return available(); }
  
  /**
   * Holds the error texts and the charset names passed to getBytes and the String constructor; it
   * is filled once, when the class loads.
   */
  private static final String[] strings;
  
  // XOR-decodes the string table
  static
  {
    int[] key = { 80, 49, 78, 7, 61 };
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] tempStrings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] ac = encoded[i].toCharArray();
      for (int j = 0; j < ac.length; j++) {
        // j % 5 cycles the five key values by character position, so the sixth character uses
        // key[0] again.
        ac[j] = ((char)(ac[j] ^ key[j % 5]));
      }
      tempStrings[i] = new String(ac).intern();
    }
    strings = tempStrings;
  }
}
