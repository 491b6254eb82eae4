/*
 * Collects outgoing bytes in a fixed-size buffer and flushes them to the agent socket when the
 * buffer fills or when flush is called. In message mode, each flush wraps the buffered bytes in
 * one AgentProtocol message and sends it encrypted; otherwise the bytes go straight to the socket.
 * The numeric writers encode through ByteUtil and feed write(byte[]), so they share the same
 * buffering.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ByteUtil;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class AgentSenderBase
{
  private static Logger logger;
  private boolean messageMode;
  private int bufferSize;
  private byte[] buffer;
  private ByteBuffer byteBuffer;
  /**
   * Counts the filled bytes, from 0 to bufferSize. Every put advances both this count and
   * byteBuffer's position, and flush rewinds and zeroes both, so the two stay equal.
   */
  private int bytesBuffered;
  private AgentSocket socket;
  private AgentProtocol message;
  private int ackCounter;
  
  public AgentSenderBase(AgentSocket s, int bufferSize, boolean messageMode, AgentProtocol message)
  {
    this.socket = s;
    this.messageMode = messageMode;
    this.bufferSize = bufferSize;
    this.message = message;
    this.buffer = new byte[this.bufferSize];
    this.byteBuffer = ByteBuffer.wrap(this.buffer);
    this.bytesBuffered = 0;
    this.ackCounter = 0;
  }
  
  public void flush()
    throws ServerException
  {
    if (logger.isDebugEnabled()) {
      logger.debug(strings[0]);
    }
    // Setting the limit to bytesBuffered and rewinding exposes only the filled bytes to the
    // sender. The saved limit is restored afterwards so that later puts can use the whole capacity
    // again.
    int limit = this.byteBuffer.limit();
    this.byteBuffer.limit(this.bytesBuffered);
    this.byteBuffer.rewind();
    if (this.messageMode)
    {
      if (logger.isDebugEnabled()) {
        logger.debug(strings[1]);
      }
      // Resetting first makes the message carry only this flush's bytes, not anything left in
      // AgentProtocol's output.
      this.message.reset();
      this.message.write(this.buffer, 0, this.bytesBuffered);
      this.message.send();
      if (AgentSocket.debugFlag) {
        this.socket.writeBuffer(this.byteBuffer);
      }
    }
    else
    {
      this.socket.writeBuffer(this.byteBuffer);
    }
    this.byteBuffer.rewind();
    this.bytesBuffered = 0;
    this.byteBuffer.limit(limit);
    if (this.socket.isVersionAtLeast(65540L))
    {
      this.ackCounter += 1;
      if (this.ackCounter == 20) {
        this.ackCounter = 0;
      }
    }
  }
  
  public void write(byte[] b, int offset, int length)
    throws ServerException
  {
    boolean debugFlag = AgentSocket.debugFlag;
    int i = offset;
    // While the remaining bytes cannot fit, this fills the free space and flushes. Example:
    // bufferSize 8, bytesBuffered 5, offset 0, length 10. The loop puts 3 bytes, flushes, and
    // leaves i at 3; then 7 bytes fit, so bytesBuffered ends at 7.
    while (this.bytesBuffered + length - i > this.bufferSize)
    {
      this.byteBuffer.put(b, i, this.bufferSize - this.bytesBuffered);
      i += this.bufferSize - this.bytesBuffered;
      this.bytesBuffered += this.bufferSize - this.bytesBuffered;
      flush();
      if (debugFlag) {
        break;
      }
    }
    this.byteBuffer.put(b, i, length - i);
    this.bytesBuffered += length - i;
    i += length - i;
    // A buffer filled exactly is flushed at once, so the next write starts empty.
    if (this.bytesBuffered == this.bufferSize) {
      flush();
    }
  }
  
  public void write(byte[] b)
    throws ServerException
  {
    write(b, 0, b.length);
  }
  
  public void writeShort(int value)
    throws ServerException
  {
    byte[] b = new byte[2];
    try
    {
      ByteUtil.putShort(b, 0, value);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    write(b);
  }
  
  public void writeInt(long value)
    throws ServerException
  {
    byte[] b = new byte[4];
    try
    {
      ByteUtil.putInt(b, 0, value);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    write(b);
  }
  
  public void writeLong(long value)
    throws ServerException
  {
    byte[] b = new byte[8];
    try
    {
      ByteUtil.putLong(b, 0, value);
    }
    catch (UtilException e)
    {
      throw new ServerException(e);
    }
    write(b);
  }
  
  /**
   * Forwards to the long overload, so both overloads produce the same 4-byte encoding.
   */
  public void writeInt(int value)
    throws ServerException
  {
    writeInt((long)value);
  }
  
  public void writeLongValue(long value)
    throws ServerException
  {
    writeLong(value);
  }
  
  private static final String[] strings;
  
  // XOR-decodes the string table
  static
  {
    int[] key = { 45, 33, 106, 110, 113 };
    String[] encoded = { "", "" };
    String[] tempStrings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] ac = encoded[i].toCharArray();
      for (int j = 0; j < ac.length; j++) {
        ac[j] = ((char)(ac[j] ^ key[j % 5]));
      }
      tempStrings[i] = new String(ac).intern();
    }
    strings = tempStrings;
    // The logger is created in the same static block, after the string table, so flush can use
    // both.
    logger = Logger.getLogger(AgentSenderBase.class.getName());
  }
}
