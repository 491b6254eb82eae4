/*
 * Opens a TCP connection to an agent host and returns it as a blocking SocketChannel with no read
 * timeout. The shorter connect overloads fill in DEFAULT_PORT and DEFAULT_TIMEOUT. Each step that
 * fails is rethrown as ServerException with the host name in the message.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketConnector2
{
  private static Logger logger;
  public static final int DEFAULT_PORT = 1167;
  public static final int RETRY_INTERVAL = 5000;
  public static final int DEFAULT_TIMEOUT = 120000;
  public static final int CONNECT_TIMEOUT = 15000;
  public static final int HEARTBEAT_INTERVAL = 10000;
  public static final boolean TRACE_ENABLED = false;
  
  public static SocketChannel connect(String hostname)
    throws ServerException
  {
    return connect(hostname, DEFAULT_PORT, DEFAULT_TIMEOUT);
  }
  
  public static SocketChannel connect(String hostname, int port)
    throws ServerException
  {
    return connect(hostname, port, DEFAULT_TIMEOUT);
  }
  
  public static SocketChannel connect(String hostname, int port, int timeoutMillis)
    throws ServerException
  {
    SocketChannel socketChannel = null;
    try
    {
      // timeoutMillis applies only while the connection is made here. After setSoTimeout(0) below,
      // reads on the returned socket wait indefinitely.
      socketChannel = SocketConnector.connectByHost(hostname, port, timeoutMillis);
      if (logger.isDebugEnabled()) {
        logger.debug(strings[1] + hostname + strings[3]);
      }
    }
    catch (IOException ex)
    {
      // Keeps only the cause's message; the later two steps pass the exception itself as the
      // cause.
      throw new ServerException(strings[2] + hostname + strings[0] + ex.getMessage());
    }
    try
    {
      // Callers get a blocking channel whatever mode connectByHost left it in.
      socketChannel.configureBlocking(true);
    }
    catch (IOException ex)
    {
      throw new ServerException(strings[5] + hostname + strings[3], ex);
    }
    try
    {
      // Passing false keeps Nagle's algorithm on, so small writes may be combined into fewer
      // packets.
      socketChannel.socket().setTcpNoDelay(false);
      socketChannel.socket().setSoTimeout(0);
    }
    catch (SocketException ex)
    {
      throw new ServerException(strings[4] + hostname + strings[3], ex);
    }
    return socketChannel;
  }
  
  private static final String[] strings;
  
  // XOR-decodes the string table
  static
  {
    int[] key = { 24, 16, 69, 83, 53 };
    String[] encoded = { "", "", "", "", "", "" };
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
    // The logger is assigned after the string table, and connect reads both.
    logger = Logger.getLogger(SocketConnector2.class.getName());
  }
}
