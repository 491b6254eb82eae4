/*
 * Writes the archive to a file in a local directory. open expands the archive name template with
 * sourceDate and joins it to localArchivePath with the platform separator. It then opens a
 * FileOutputStream on the result, and any IOException is rethrown as a ServerException with the
 * message in localString.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSOutputStreamWrapper implements DestinationOutputStreamWrapper
{
  // masked at build time, unmasked once when the class loads
  private static final String localString = decode("".toCharArray());
  
  /**
   * Both fields stay null until their setters run. A null path makes the string concatenation in
   * open start with the text null.
   */
  protected String localArchiveName = null;
  protected String localArchivePath = null;
  protected Date sourceDate = null;

  public LocalFSOutputStreamWrapper()
    throws FileNotFoundException
  {
  }
  
  public String getLocalArchiveName()
  {
    return localArchiveName;
  }
  
  public void setLocalArchiveName(String archiveName)
  {
    localArchiveName = archiveName;
  }
  
  public String getLocalArchivePath()
  {
    return localArchivePath;
  }
  
  public void setLocalArchivePath(String localPath)
  {
    localArchivePath = localPath;
  }
  
  @Override
  public void setSourceDate(java.util.Date sourceDate)
  {
    this.sourceDate = sourceDate;
  }
  
  @Override
  public OutputStream open()
    throws ServerException
  {
    String archiveFileName = FilenameTemplateUtil.format(localArchiveName, sourceDate);
    
    // With path /backups and an expanded name db.tar on a Unix system, the file opened is
    // /backups/db.tar.
    String path = localArchivePath + File.separator + archiveFileName;
    try
    {
      // FileOutputStream creates the file, or truncates an existing file of the same name. It does
      // not create missing parent directories.
      return new FileOutputStream(path);
    }
    catch (IOException e)
    {
      // FileNotFoundException is a subclass of IOException, so a missing directory or denied
      // access lands here too.
      throw new ServerException(localString, e);
    }
  }

  
  /**
   * XORs each character in place with one of five keys chosen by index mod 5, and returns the
   * interned result.
   */
  private static String decode(char[] chars)
  {
    for (int i = 0; i < chars.length; i++) {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 0x5C));
        break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 0x3A));
        break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 0x78));
        break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x5D));
        break;
      default: 
        chars[i] = ((char)(chars[i] ^ 0x44));
      }
    }
    return new String(chars).intern();
  }
}
