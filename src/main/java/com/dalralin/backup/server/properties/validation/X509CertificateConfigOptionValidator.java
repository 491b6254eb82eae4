/*
 * Validates a multi-line option value as an X.509 certificate. The superclass check runs first,
 * then SslKeyUtil parses the text, and a parse failure records an error message built once in the
 * static block.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.SslKeyUtil;

import java.security.cert.CertificateException;

public class X509CertificateConfigOptionValidator
  extends MultiLineConfigOptionValidator
{
  private static final long serialVersionUID = 1L;
  private static final String certificateErrorMessage;
  
  static
  {
    // Each char is XORed with a key that cycles every five positions; index 4 keeps '|'.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char c = '|';
      
      switch (i % 5)
      {
      case 0: 
        c = 'd';
        break;
      case 1: 
        c = '\037';
        break;
      case 2: 
        c = '0';
        break;
      case 3: 
        c = 'L';
      }
      chars[i] = ((char)(chars[i] ^ c));
    }
    certificateErrorMessage = new String(chars).intern();
  }
  
  @Override
  public boolean isValidValue(String value, long configId, long setId)
  {
    // A superclass rejection returns before parsing and leaves whatever error message the
    // superclass set.
    if (!super.isValidValue(value, configId, setId)) {
      return false;
    }
    try
    {
      SslKeyUtil.parseCertificate(value);
    }
    catch (CertificateException ce)
    {
      // Only CertificateException is mapped to false; other exceptions thrown while parsing
      // propagate to the caller.
      setErrorMessage(certificateErrorMessage);
      
      return false;
    }
    return true;
  }
}
