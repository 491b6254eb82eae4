/*
 * The base checked type for file-layer errors, and other exceptions in this package extend it.
 * Each constructor passes its message or cause straight to ServerException.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

public class FileLayerException
  extends ServerException
{
  private static final long serialVersionUID = 1L;
  public static int errorCount;
  
  public FileLayerException() {}
  
  public FileLayerException(String message)
  {
    super(message);
  }
  
  public FileLayerException(Throwable cause)
  {
    super(cause);
  }
  
  public FileLayerException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
