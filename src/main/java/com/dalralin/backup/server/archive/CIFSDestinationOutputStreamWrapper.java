/*
 * Builds an SMB share address from the configured host, credentials, share, path and archive name,
 * and opens a write stream to that file through jcifs. The setters fill the fields, and
 * setSourceDate supplies the date used to expand the archive name template. open calls generateURL
 * each time it runs, so the stream always reflects the field values at that moment. Any URL, SMB
 * or host lookup failure is rethrown as a ServerException that keeps the cause.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.resource.ScreenState;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class CIFSDestinationOutputStreamWrapper implements DestinationOutputStreamWrapper
{
	protected String cifsArchiveName;
	protected String cifsRemoteHost;
	protected Integer cifsRemotePort;
	protected String cifsUsername;
	protected String cifsPassword;
	protected String cifsRemotePath;
	protected String cifsDomain;
	protected String cifsShareName;

	/**
	 * Stays null until setSourceDate is called and is passed unchanged to
	 * FilenameTemplateUtil.format when the address is built.
	 */
	protected Date sourceDate = null;

	// masked at build time, unmasked once when the class loads
	private static final String[] strings = {
		decode("".toCharArray()),
		decode("".toCharArray())
	};
	
	public String getCifsArchiveName()
	{
		return this.cifsArchiveName;
	}
	
	public void setCifsArchiveName(String cifsArchiveName)
	{
		this.cifsArchiveName = cifsArchiveName;
	}
	
	public String getCifsRemoteHost()
	{
		return this.cifsRemoteHost;
	}
	
	public void setCifsRemoteHost(String cifsRemoteHost)
	{
		this.cifsRemoteHost = cifsRemoteHost;
	}
	
	public Integer getCifsRemotePort()
	{
		return this.cifsRemotePort;
	}
	
	public void setCifsRemotePort(Integer cifsRemotePort)
	{
		this.cifsRemotePort = cifsRemotePort;
	}
	
	public String getCifsUsername()
	{
		return this.cifsUsername;
	}
	
	public void setCifsUsername(String cifsUsername)
	{
		this.cifsUsername = cifsUsername;
	}
	
	public String getCifsPassword()
	{
		return this.cifsPassword;
	}
	
	public void setCifsPassword(String cifsPassword)
	{
		this.cifsPassword = cifsPassword;
	}
	
	public String getCifsRemotePath()
	{
		return this.cifsRemotePath;
	}
	
	public void setCifsRemotePath(String cifsRemotePath)
	{
		this.cifsRemotePath = cifsRemotePath;
	}
	
	public String getCifsDomain()
	{
		return this.cifsDomain;
	}
	
	public void setCifsDomain(String cifsDomain)
	{
		this.cifsDomain = cifsDomain;
	}
	
	public String getCifsShareName()
	{
		return this.cifsShareName;
	}
	
	public void setCifsShareName(String cifsShareName)
	{
		this.cifsShareName = cifsShareName;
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
		try
		{
			// The address is rebuilt on every open, and constructing the SmbFileOutputStream is
			// what contacts the server, so connection and permission errors surface here.
			String url = generateURL();
			SmbFile smbFile = new SmbFile(url);
			return new SmbFileOutputStream(smbFile);
		}
		catch (MalformedURLException e)
		{
			// All three failure kinds share the message in strings[0], so only the wrapped cause
			// tells them apart.
			throw new ServerException(strings[0], e);
		}
		catch (SmbException e)
		{
			throw new ServerException(strings[0], e);
		}
		catch (UnknownHostException e)
		{
			throw new ServerException(strings[0], e);
		}
	}
	
	/**
	 * The address is assembled in a fixed order: the prefix in strings[1], an optional escaped
	 * domain, the escaped username and password, the host, an optional port, an optional share, an
	 * optional path, and finally the expanded archive name. Only the domain, username and password
	 * go through escape, while host, share and path are appended as they are.
	 */
	protected String generateURL()
	{
		int i = DestinationType.counter;

		StringBuffer sb = new StringBuffer(strings[1]);

		if (this.cifsDomain != null) {sb.append(escape(this.cifsDomain)).append("");}
		
		// A null username or password comes back from escape as null, and StringBuffer.append then
		// writes the four letters null into the address.
		sb.append(escape(this.cifsUsername)).append("").append(escape(this.cifsPassword));
		sb.append("").append(this.cifsRemoteHost);
		
		if (this.cifsRemotePort != null) {sb.append("").append(cifsRemotePort);}
		
		sb.append("");
		
		if (cifsShareName != null) {sb.append(this.cifsShareName).append("");}
		
		if (this.cifsRemotePath != null)
		{
			// When the check matches, the first character is cut from the field itself rather than
			// from a copy, so each later call to generateURL sees the shortened value.
			if (this.cifsRemotePath.startsWith("")){this.cifsRemotePath = this.cifsRemotePath.substring(1);}
			sb.append(this.cifsRemotePath).append("");
		}
		
		// The archive name template is expanded at call time with sourceDate, so setSourceDate
		// must come before open for the date to take effect.
		sb.append(FilenameTemplateUtil.format(cifsArchiveName, this.sourceDate));
		String url = sb.toString();
		if (ScreenState.counter != 0)
		{
			i++;
			DestinationType.counter = i;
		}
		return url;
	}

	/** Escapes the characters that end or split the credentials of a share address */
	protected static String escape(String value)
	{
		// Null passes straight through. Each character in the set %:;@/?# is replaced by a percent
		// sign and its uppercase hex code, so "a@b" becomes "a%40b" and ':' becomes %3A. The
		// percent sign itself becomes %25, so a literal percent in a password is not read as the
		// start of an escape.
		if (value == null) {return null;}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if ("%:;@/?#".indexOf(c) < 0) {sb.append(c);}
			else {sb.append('%').append(Integer.toHexString(c).toUpperCase());}
		}
		return sb.toString();
	}

	
	   /**
	    * Works in place on the given array: each character is XORed with one of five fixed keys,
	    * chosen by its index mod 5. The result is returned as an interned String. Running it twice
	    * on the same text gives back the input.
	    */
	   private static String decode(char[] chars)
	   {
	    for (int i = 0; i < chars.length; i++) {
	      switch (i % 5)
	      {
	      case 0: 
	        chars[i] = ((char)(chars[i] ^ 0xD));
	        break;
	      case 1: 
	        chars[i] = ((char)(chars[i] ^ 0xA));
	        break;
	      case 2: 
	        chars[i] = ((char)(chars[i] ^ 0x1));
	        break;
	      case 3: 
	        chars[i] = ((char)(chars[i] ^ 0x7C));
	        break;
	      default: 
	        chars[i] = ((char)(chars[i] ^ 0x36));
	      }
	    }
	    return new String(chars).intern();
	  }

}
