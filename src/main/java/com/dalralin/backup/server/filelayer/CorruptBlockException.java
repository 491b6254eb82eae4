/*
 * A checked exception for a block judged corrupt. It extends Exception directly rather than
 * FileLayerException.
 */
package com.dalralin.backup.server.filelayer;

public class CorruptBlockException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public CorruptBlockException() {}
  
  public CorruptBlockException(String message)
  {
    super(message);
  }
}
