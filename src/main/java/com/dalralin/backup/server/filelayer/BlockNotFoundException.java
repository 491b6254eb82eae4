/*
 * Marks a file-layer failure in which a requested block cannot be found. Because it subclasses
 * FileLayerException, handlers for the general file-layer error also catch it.
 */
package com.dalralin.backup.server.filelayer;

public class BlockNotFoundException
  extends FileLayerException
{
  private static final long serialVersionUID = 1L;
  
  public BlockNotFoundException() {}
  
  public BlockNotFoundException(String message)
  {
    super(message);
  }
  
  public BlockNotFoundException(Throwable cause)
  {
    super(cause);
  }
  
  public BlockNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
