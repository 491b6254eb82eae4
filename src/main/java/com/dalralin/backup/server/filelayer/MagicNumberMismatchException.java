/*
 * A FileLayerException for a magic number mismatch. Its four constructors mirror the parent's, so
 * file-layer handlers catch it.
 */
package com.dalralin.backup.server.filelayer;

public class MagicNumberMismatchException
  extends FileLayerException
{
  private static final long serialVersionUID = 1L;
  
  public MagicNumberMismatchException() {}
  
  public MagicNumberMismatchException(String message)
  {
    super(message);
  }
  
  public MagicNumberMismatchException(Throwable cause)
  {
    super(cause);
  }
  
  public MagicNumberMismatchException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
