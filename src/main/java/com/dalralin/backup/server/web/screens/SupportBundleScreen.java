/*
 * Builds a ZIP archive of diagnostic material for a superuser and streams it in the response. The
 * archive holds a text description from ServerAbout, files found through system properties and the
 * configuration properties location, and text tables of hosts and storage disks. sendSupportBundle
 * opens one ZipOutputStream on the response and passes it, with a shared list of exceptions,
 * through each add method in turn. Each add method writes complete entries and records recoverable
 * failures in that list rather than stopping. addErrors runs last, so it can dump every failure
 * the earlier steps collected.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.screens.resource.BackupResourceScreen;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ThrowableUtil;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class SupportBundleScreen extends BackupResourceScreen
{

	private static Logger	log	= Logger.getLogger(SupportBundleScreen.class.getName());
	/**
	 * Decoded by unscramble while the class initialises, as each TEXT entry is; getName returns
	 * it.
	 */
	public static final String NAME = unscramble("");

	// Encoded text entries, decoded once when the class is loaded
	private static final String[] TEXT = {
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble("")
	};
	
	public SupportBundleScreen()
	{
	}
	
	@Override
	public void prepare(WebContext context) throws WebException, InvalidUserException
	{
		// Only delegates to the superclass; sendSupportBundle calls it first, so the inherited
		// setup runs before the access check.
		super.prepare(context);
	}

	@Override
	public void sendSupportBundle(WebContext context) throws WebException, InvalidUserException
	{
		prepare(context);
		
		// The check comes before any header is set or the output stream is opened, so a refused
		// user gets an error message and no archive.
		if( !UserAccess.isSuperUser() )
		{
			messages.addError(TEXT[22], TEXT[20]);
			context.setAccessGranted(false);
			return;
		}
		
		context.getResponse().setContentType(TEXT[25]);
		context.getResponse().setHeader(TEXT[27], TEXT[24]);
		context.setCacheable(false);
		context.setAttachment(true);
		context.setBuffered(false);
	
		// Shared by every add method; each one appends what failed and carries on, and addErrors
		// writes the list out at the end.
		ArrayList<Exception> errors = new ArrayList<Exception>();
		
		// With debug logging on, a marker exception is added up front, so the list is never empty
		// and the error entry appears in every bundle.
		if( log.isDebugEnabled() )
		{
			errors.add(new WebException(TEXT[21]));
		}
		
		ZipOutputStream out = null;
		try
		{
			// Every entry goes into this single stream, so entries must be opened and closed one
			// at a time, in the order below.
			out = new ZipOutputStream(context.getResponse().getOutputStream());
			addAboutEntry(out, errors);
			addServerLogFile(out, errors);
			addConfigFile(out, errors);
			addDirectoryFiles(out, errors);
			addVersionFile(out, errors);
			addLogFiles(out, errors);
			addHostsList(out, errors);
			addStorageDisks(out, errors);
			// Must stay last; if it ran earlier, failures from the later steps would be missing
			// from the archive.
			addErrors(out, errors);
		}
		catch(org.mortbay.http.EOFException e)
		{
		}
		catch(IOException e)
		{
			// An IOException from any step ends the bundle early and skips the remaining steps; it
			// is only logged, because addErrors will not run to record it.
			log.error(TEXT[26], e);
		}
		finally
		{
			if(out != null)
			{
				try
				{
					// Closing writes the ZIP's closing directory; without it the client receives
					// an archive it cannot read.
					out.close();
				}
				catch (org.mortbay.http.EOFException e)
				{
				}
				catch (IOException e)
				{
					log.error(TEXT[23], e);
				}
			}
		}
		
	}

	/**
	 * Writes one entry holding ServerAbout's toString text, encoded by getBytes() with the
	 * platform default charset.
	 */
	protected void addAboutEntry(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		out.putNextEntry(new ZipEntry(TEXT[19]));
		ServerAbout aboutPanel = new ServerAbout();
		out.write(aboutPanel.toString().getBytes());
		out.closeEntry();
	}
	
	/**
	 * Copies one file from the directory named by system property TEXT[56] into an entry prefixed
	 * with TEXT[29]; a missing file adds a FileNotFoundException to errors instead of an entry.
	 */
	protected void addServerLogFile(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		FileInputStream in = null;
		File file = new File(System.getProperty(TEXT[56]), TEXT[57]);
		if(file.exists() && file.isFile())
		{
			// The entry is opened before the file is. If opening or reading fails, the archive
			// still holds this entry with whatever bytes were copied, and the failure is logged
			// and added to errors.
			out.putNextEntry(new ZipEntry(TEXT[29] + file.getName()));
			try
			{
				in = new FileInputStream(file);
				// read returns -1 at end of file, which ends the loop; each pass copies up to 1024
				// bytes, so a 2500-byte file takes passes of 1024, 1024 and 452.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			catch(org.mortbay.http.EOFException e)
			{
			}
			catch(IOException e)
			{
				String msg = TEXT[2] + file.getAbsolutePath() + TEXT[5];
				log.error(msg, e);
				errors.add(new WebException( msg , e));
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						String msg = TEXT[6] + file.getAbsolutePath() + TEXT[5];
						log.error(msg, e);
						errors.add(new WebException( msg , e));
					}
				}
			}
			// Runs after the finally block, so the entry is closed whether or not the copy
			// succeeded, leaving out ready for the next entry.
			out.closeEntry();
			
		}
		else
		{
			errors.add(new FileNotFoundException(TEXT[55] + file.getAbsolutePath() + ""));
		}
	}

	/**
	 * Same copy pattern as addServerLogFile, but the path comes from ConfigOptionProperties and a
	 * missing file is reported with TEXT[28].
	 */
	protected void addConfigFile(ZipOutputStream out,ArrayList<Exception> errors) throws IOException { 
		byte[] buf = new byte[1024]; 
		int len; 
		FileInputStream in = null; 
		File file = new File(ConfigOptionProperties.getConfigOptionPropertiesLocation()); 
		if(file.exists() && file.isFile()) 
		{ 
			out.putNextEntry(new ZipEntry(TEXT[29] + file.getName())); 
			try 
			{ 
				in = new FileInputStream(file); 
				while ((len = in.read(buf)) > 0) 
				{ 
					out.write(buf, 0, len); 
				} 
			} 
			catch(org.mortbay.http.EOFException e) 
			{ 
			} 
			catch(IOException e) 
			{ 
				String msg = TEXT[2] + file.getAbsolutePath() + TEXT[5]; 
				log.error(msg, e); 
				errors.add(new WebException( msg , e)); 
			} 
			finally 
			{ 
				if(in != null) 
				{ 
					try 
					{ 
						in.close(); 
					} 
					catch (IOException e) 
					{ 
						String msg = TEXT[6] + file.getAbsolutePath() + TEXT[5]; 
						log.error(msg, e); 
						errors.add(new WebException( msg , e)); 
					} 
				} 
			} 
			out.closeEntry(); 
		} 
		else 
		{ 
			errors.add(new FileNotFoundException(TEXT[28] + file.getAbsolutePath() + "")); 
		} 
	} 

	
	/**
	 * Same pattern again, reading from the directory in system property TEXT[7]; the entry name is
	 * the fixed TEXT[4] rather than a prefix plus the file name.
	 */
	protected void addVersionFile(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		FileInputStream in = null;
		File file = new File(System.getProperty(TEXT[7]), TEXT[3]);
		if(file.exists() && file.isFile())
		{
			out.putNextEntry(new ZipEntry(TEXT[4]));
			try
			{
				in = new FileInputStream(file);
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			catch(org.mortbay.http.EOFException e)
			{
			}
			catch(IOException e)
			{
				String msg = TEXT[2] + file.getAbsolutePath() + TEXT[5];
				log.error(msg, e);
				errors.add(new WebException( msg , e));
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						String msg = TEXT[6] + file.getAbsolutePath() + TEXT[5];
						log.error(msg, e);
						errors.add(new WebException( msg , e));
					}
				}
			}
			out.closeEntry();
		}
		else
		{
			errors.add(new FileNotFoundException(TEXT[1] + file.getAbsolutePath() + ""));
		}
		
	}
	
	/**
	 * Copies files from the directory named by system property TEXT[12] into entries prefixed with
	 * TEXT[17]. The boolean setting TEXT[15] chooses between just two named files and the whole
	 * directory listing.
	 */
	protected void addDirectoryFiles(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		FileInputStream in = null;
		File dir = new File(System.getProperty(TEXT[12]));
		if(dir.exists() && dir.isDirectory())
		{
			File[] list = null;
			boolean onlyListedFiles = SystemSettings.getBoolean(TEXT[15]);
			// In the restricted mode each of the two files is added only if it exists, so the list
			// can hold zero, one or two files.
			if(onlyListedFiles)
			{
				File firstFile = new File(dir, TEXT[13]);
				File secondFile = new File(dir, TEXT[16]);
				ArrayList<File> files = new ArrayList<File>();
				if(firstFile.exists())
				{
					files.add(firstFile);
				}
				if(secondFile.exists())
				{
					files.add(secondFile);
				}
				list = files.toArray(new File[files.size()]);
			}
			else
			{
				list = dir.listFiles();
			}
			// listFiles returns null when the directory cannot be listed; the check then skips the
			// copy and records no error.
			if(list != null)
			{
				for(File file : list)
				{
					// Names starting with TEXT[18] are skipped in both modes.
					if(file.getName().startsWith(TEXT[18]))
						continue;
					// One entry per file; a failure on one file is recorded and the loop goes on
					// to the next.
					out.putNextEntry(new ZipEntry(TEXT[17] + file.getName()));
					try
					{
						in = new FileInputStream(file);
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					}
					catch(org.mortbay.http.EOFException e)
					{
					}
					catch(IOException e)
					{
						String msg = TEXT[2] + file.getAbsolutePath() + TEXT[5];
						log.error(msg, e);
						errors.add(new WebException( msg , e));
					}
					finally
					{
						if(in != null)
						{
							try
							{
								in.close();
							}
							catch (IOException e)
							{
								String msg = TEXT[6] + file.getAbsolutePath() + TEXT[5];
								log.error(msg, e);
								errors.add(new WebException( msg , e));
							}
						}
					}
					out.closeEntry();
				}
			}
		}
		else
		{
			errors.add(new FileNotFoundException(TEXT[14] + dir.getAbsolutePath() + ""));
		}
	}
	

	
	/**
	 * Copies each file in the directory from system property TEXT[9] whose name starts with
	 * TEXT[8] into an entry prefixed with TEXT[10]; other files are ignored.
	 */
	protected void addLogFiles(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		byte[] buf = new byte[1024];
		int len;
		FileInputStream in = null;
		File dir = new File(System.getProperty(TEXT[9]));
		if(dir.exists() && dir.isDirectory())
		{
			File[] list = dir.listFiles();
			for(File file : list)
			{
				if(file.getName().startsWith(TEXT[8]))
				{
					out.putNextEntry(new ZipEntry(TEXT[10] + file.getName()));
					try
					{
						in = new FileInputStream(file);
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					}
					catch(org.mortbay.http.EOFException e)
					{
					}
					catch(IOException e)
					{
						String msg = TEXT[2] + file.getAbsolutePath() + TEXT[5];
						log.error(msg, e);
						errors.add(new WebException( msg , e));
					}
					finally
					{
						if(in != null)
						{
							try
							{
								in.close();
							}
							catch (IOException e)
							{
								String msg = TEXT[6] + file.getAbsolutePath() + TEXT[5];
								log.error(msg, e);
								errors.add(new WebException( msg , e));
							}
						}
					}
					out.closeEntry();	
				}
				
			}
		}
		else
		{
			errors.add(new FileNotFoundException(TEXT[11] + dir.getAbsolutePath() + ""));
		}
	}
	
	/**
	 * Writes one text entry listing all hosts ordered by host name, fetched in a single call with
	 * offset 0 and limit Integer.MAX_VALUE.
	 */
	protected void addHostsList(ZipOutputStream out, ArrayList<Exception> errors)
		throws IOException
	{
		StringBuffer buf = null;
		Records records = null;
		out.putNextEntry(new ZipEntry(TEXT[37]));
		out.write(TEXT[33].getBytes());
		out.write(TEXT[34].getBytes());
		try
		{
			// If this fetch throws, TEXT[38] and TEXT[30] are not written. An OMNotFoundException
			// writes TEXT[35] in their place, while an OMException is logged and recorded.
			records = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE );
			out.write(TEXT[38].getBytes());
			out.write(TEXT[30].getBytes());
			for(Object obj : records)
			{
				Host host = (Host)obj;
				buf = new StringBuffer();
				// Each row is id, name, type label and the control panel flag, joined by TEXT[39]
				// and ended by TEXT[31].
				buf.append(TEXT[40]).append(host.getHostID());
				buf.append(TEXT[39]).append(host.getHostName());
				buf.append(TEXT[39]).append(host.getHostTypeLabel());
				buf.append(TEXT[39]).append(host.isControlPanelModuleEnabled());
				buf.append(TEXT[31]);
				out.write(buf.toString().getBytes());
			}
		}
		catch (OMException e)
		{
			String msg = TEXT[32];
			log.error(msg,e);
			errors.add(new WebException(msg,e));
		}
		catch (OMNotFoundException e)
		{
			// Java rejects a catch that follows one for its superclass, so OMNotFoundException is
			// not a subtype of OMException and reaches this separate branch.
			out.write(TEXT[35].getBytes());
		}
		// Written on every path through the try, so the entry always ends the same way.
		out.write(TEXT[36].getBytes());
		out.closeEntry();
	}
	
	/**
	 * Writes one text entry with a row per storage disk ordered by path, using the same header,
	 * not-found and closing pattern as addHostsList.
	 */
	protected void addStorageDisks(ZipOutputStream out, ArrayList<Exception> errors)
		throws IOException
	{
		StringBuffer buf = null;
		Records records = null;
		out.putNextEntry(new ZipEntry(TEXT[41]));
		out.write(TEXT[45].getBytes());
		out.write(TEXT[34].getBytes());
		try
		{
			records = PeerClientFactory.getPeerClientFactory().getStorageDiskPeerClient().doGetAllOrderByPath(0, Integer.MAX_VALUE);
			out.write(TEXT[38].getBytes());
			out.write(TEXT[51].getBytes());
			for(Object obj : records)
			{
				StorageDisk storageDisk = (StorageDisk)obj;
				// The inherited clusterNode field is set to this disk's node before
				// connectWorkerServer() is called below, once per disk.
				clusterNode = storageDisk.getClusterNode();
				buf = new StringBuffer();
				buf.append(TEXT[54]);
				buf.append(TEXT[46]).append(storageDisk.getStorageDiskID()).append(TEXT[44]);
				buf.append(TEXT[46]).append(storageDisk.getPath()).append(TEXT[44]);
	
				// A disk with no storage pool gets the fixed TEXT[42] cell in place of a pool
				// name.
				if(storageDisk.getStoragePool() != null)
				{
					buf.append(TEXT[46]).append(storageDisk.getStoragePool().getStoragePoolName()).append(TEXT[44]);
				}
				else
				{
					buf.append(TEXT[42]);
				}
				
				try
				{
					// A WebException here affects only this disk. Its row gets an error cell built
					// from ThrowableUtil.describe, the failure is recorded, and the loop continues
					// with the next disk.
					NativeDiskInfo nativeDiskInfo = storageDisk.getNativeDiskInfo(connectWorkerServer());
					buf.append(TEXT[46]).append(nativeDiskInfo.getDevice()).append(TEXT[44]);
					buf.append(TEXT[46]).append(nativeDiskInfo.getCapacityString()).append(TEXT[44]);
					buf.append(TEXT[46]).append(nativeDiskInfo.getUsageString()).append(TEXT[44]);
					buf.append(TEXT[46]).append(nativeDiskInfo.getFreeSpaceString()).append(TEXT[44]);
					buf.append(TEXT[46]).append(nativeDiskInfo.getUtilizationString()).append(TEXT[44]);
				}
				catch(WebException e)
				{
					buf.append(TEXT[49]).append(TEXT[48]).append(ThrowableUtil.describe(e)).append(TEXT[44]);
					
					String msg = TEXT[50] + storageDisk.getStorageDiskID() + TEXT[52] + storageDisk.getPath() + "";
					log.error(msg,e);
					errors.add(new WebException(msg,e));
				}
				// TEXT[43] closes the row on both the success and the failure path.
				buf.append(TEXT[43]);
				out.write(buf.toString().getBytes());
			}
		}
		catch (OMException e)
		{
			String msg = TEXT[47];
			log.error(msg,e);
			errors.add(new WebException(msg,e));
		}
		catch (OMNotFoundException e)
		{
			out.write(TEXT[53].getBytes());
		}
		out.write(TEXT[36].getBytes());
		out.closeEntry();
	}
	
	/**
	 * Writes nothing when errors is empty; otherwise it writes one entry named TEXT[0], with each
	 * exception's stack trace in the order the exceptions were added.
	 */
	protected void addErrors(ZipOutputStream out,ArrayList<Exception> errors) throws IOException
	{
		if(!errors.isEmpty())
		{
			String format = TEXT[0];
			out.putNextEntry(new ZipEntry(format));
			for(Exception t : errors)
			{
				// The PrintStream is left open; closing it would also close out and end the
				// archive before sendSupportBundle closes it.
				t.printStackTrace(new PrintStream(out));
			}
			out.closeEntry();
		}
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getHelpPage()
	{
		// HELP_PAGE is not declared in this class; this screen returns it unchanged.
		return HELP_PAGE;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5: index 0 uses 15, index 1
	 * uses 69, and index 5 starts again at 15. Because XOR is its own inverse, running the output
	 * through again gives back the input. The result is interned, so equal decoded constants share
	 * one String instance.
	 */
	private static String unscramble(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for(int index = 0; index < chars.length; index++)
		{
			int key;
			switch(index % 5)
			{
				case 0: key = 15; break;
				case 1: key = 69; break;
				case 2: key = 91; break;
				case 3: key = 29; break;
				default: key = 14; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
