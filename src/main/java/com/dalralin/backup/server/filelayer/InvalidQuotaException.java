/*
 * Signals a quota error as a ServerException. It sits outside the FileLayerException hierarchy, so
 * file-layer handlers do not catch it.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.util.ServerException;

public class InvalidQuotaException
  extends ServerException
{
  private static final long serialVersionUID = 1L;
  
  public InvalidQuotaException() {}
  
  public InvalidQuotaException(String message)
  {
    super(message);
  }
  
  public InvalidQuotaException(Throwable cause)
  {
    super(cause);
  }
  
  public InvalidQuotaException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
