/*
 * A ServerException that can carry the CacheKey of the item involved, so a handler can tell which
 * cached entry is affected.
 */
package com.dalralin.backup.server.filelayer;

import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.util.ServerException;

public class DirtyException
  extends ServerException
{
  public static final long serialVersionUID = 1L;
  /**
   * Null when the message-only constructor is used, so callers of getDiskSafeID must handle null.
   */
  private CacheKey diskSafeID;
  
  public DirtyException(String message, CacheKey id)
  {
    super(message);
    this.diskSafeID = id;
  }
  
  public DirtyException(String message)
  {
    super(message);
    this.diskSafeID = null;
  }
  
  public CacheKey getDiskSafeID()
  {
    return this.diskSafeID;
  }
}
