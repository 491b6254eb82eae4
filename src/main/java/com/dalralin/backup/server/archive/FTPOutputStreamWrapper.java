/*
 * Uploads an archive to an FTP server through Apache Commons Net. open connects to the configured
 * host and port, logs in and switches to binary mode. It then starts storing the remote path plus
 * the expanded archive name and returns a stream the caller writes the archive into. The FTPClient
 * lives only inside that returned stream, and closing the stream finishes the transfer, logs out
 * and disconnects. Refused logins, refused transfers and I/O errors are all reported as
 * ServerException.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class FTPOutputStreamWrapper implements DestinationOutputStreamWrapper
{
	protected String ftpArchiveName;
	protected String ftpRemoteHost;
	protected Integer ftpRemotePort;
	protected String ftpUsername;
	protected String ftpPassword;
	protected String ftpRemotePath;

	protected Date sourceDate = null;

	// masked at build time, unmasked once when the class loads
	private static final String[] strings = {
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray())
	};
	
	public String getFtpArchiveName()
	{
		return this.ftpArchiveName;
	}
	
	public void setFtpArchiveName(String ftpArchiveName)
	{
		this.ftpArchiveName = ftpArchiveName;
	}
	
	public String getFtpRemoteHost()
	{
		return this.ftpRemoteHost;
	}
	
	public void setFtpRemoteHost(String ftpRemoteHost)
	{
		this.ftpRemoteHost = ftpRemoteHost;
	}
	
	public Integer getFtpRemotePort()
	{
		return this.ftpRemotePort;
	}
	
	public void setFtpRemotePort(Integer ftpRemotePort)
	{
		this.ftpRemotePort = ftpRemotePort;
	}
	
	public String getFtpUsername()
	{
		return this.ftpUsername;
	}
	
	public void setFtpUsername(String ftpUsername)
	{
		this.ftpUsername = ftpUsername;
	}
	
	public String getFtpPassword()
	{
		return this.ftpPassword;
	}
	
	public void setFtpPassword(String ftpPassword)
	{
		this.ftpPassword = ftpPassword;
	}
	
	public String getFtpRemotePath()
	{
		return this.ftpRemotePath;
	}
	
	public void setFtpRemotePath(String ftpRemotePath)
	{
		this.ftpRemotePath = ftpRemotePath;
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
		FTPClient ftp = new FTPClient();
		// The port is unboxed here, so a null ftpRemotePort throws NullPointerException before any
		// connection is tried. It must be set before connect(host), which uses the default port.
		ftp.setDefaultPort(this.ftpRemotePort.intValue());
		
		// The name is expanded before connecting, using whatever sourceDate holds at this moment.
		String archiveName = FilenameTemplateUtil.format(this.ftpArchiveName, this.sourceDate);
		try
		{
			ftp.connect(this.ftpRemoteHost);
			
			boolean successful = ftp.login(this.ftpUsername, this.ftpPassword);
			if (successful)
			{
				// File type 2 is FTP.BINARY_FILE_TYPE, so archive bytes are sent without
				// line-ending conversion.
				ftp.setFileType(2);
				OutputStream out = ftp.storeFileStream(this.ftpRemotePath + "" + archiveName);
				// Commons Net returns null here when the server refuses to open the data transfer.
				// The error message includes the full remote target.
				if (out == null)
				{
					throw new ServerException(strings[3] + this.ftpRemotePath + "" + archiveName + strings[2]);
				}
				// closing the stream ends the transfer and the control connection
				return new FilterOutputStream(out)
				{
					@Override
					public void write(byte[] b, int off, int len) throws IOException
					{
						// FilterOutputStream would otherwise pass a block through one byte at a
						// time, so the whole block is forwarded in a single write.
						out.write(b, off, len);
					}

					@Override
					public void close() throws IOException
					{
						try
						{
							// The data stream must close first. Only then does
							// completePendingCommand read the server's final reply, and a false
							// result turns that reply text into an IOException.
							out.close();
							if (!ftp.completePendingCommand())
							{
								throw new IOException(ftp.getReplyString());
							}
							ftp.logout();
						}
						finally
						{
							// Runs even when completion or logout fails, so the control connection
							// is always dropped on close.
							ftp.disconnect();
						}
					}
				};

			}
			// Reached only when login returns false.
			throw new ServerException(strings[1]);
		} catch (IOException e) {
            throw new ServerException(strings[0], e);}
	}

	
	   private static String decode(char[] chars)
	   {
	    // Same position-keyed XOR as the other wrappers, each character keyed by its index mod 5,
	    // but with this class's own five keys.
	    for (int i = 0; i < chars.length; i++) {
	      switch (i % 5)
	      {
	      case 0: 
	        chars[i] = ((char)(chars[i] ^ 0x5));
	        break;
	      case 1: 
	        chars[i] = ((char)(chars[i] ^ 0x36));
	        break;
	      case 2: 
	        chars[i] = ((char)(chars[i] ^ 0x6A));
	        break;
	      case 3: 
	        chars[i] = ((char)(chars[i] ^ 0x2C));
	        break;
	      default: 
	        chars[i] = ((char)(chars[i] ^ 0x5));
	      }
	    }
	    return new String(chars).intern();
	  }
}
