/*
 * Checked exception that addAgent throws when a license limit would be exceeded; its message names
 * the failed limit, and each constructor just forwards to Exception.
 */
package com.dalralin.backup.server.keycheck.client;

public class LicenseFeatureExceededException
  extends Exception
{
  private static final long serialVersionUID = 1L;
  
  public LicenseFeatureExceededException() {}
  
  public LicenseFeatureExceededException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public LicenseFeatureExceededException(String message)
  {
    super(message);
  }
  
  public LicenseFeatureExceededException(Throwable cause)
  {
    super(cause);
  }
}
