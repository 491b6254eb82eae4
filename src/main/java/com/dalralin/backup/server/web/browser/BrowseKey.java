package com.dalralin.backup.server.web.browser;

import com.dalralin.util.web.WebException;

/** The key of an item of the file browser: the disk safe (set), the
 *	recovery point's date, the device, the recovery point (incremental),
 *	the directory and the inode. Unset numbers are -1. The key's text is
 *	the numbers, the date and the device joined by '|', the device last.
 */
public class BrowseKey
{
	private static final char SEPARATOR = '|';
	private static final int FIELDS = 6;

	private long setID = -1L;
	private String date = null;
	private String device = null;
	private long incrementalID = -1L;
	private long directoryId = -1L;
	private long inodeId = -1L;

	/** Parses a key made by format(). */
	public static BrowseKey parse(String text) throws WebException
	{
		try {
			return parseText(text);
		} catch (IllegalArgumentException e) {
			throw new WebException("Invalid browse key: " + text, e);
		}
	}

	/** The directory id of a key made by format().
	 *	@throws IllegalArgumentException if the text is no key.
	 */
	public static long parseKey(String text)
	{
		return parseText(text).getDirectoryId();
	}

	private static BrowseKey parseText(String text)
	{
		if (text == null) {
			throw new IllegalArgumentException("No key");
		}
		String[] parts = text.split("\\|", FIELDS);
		if (parts.length != FIELDS) {
			throw new IllegalArgumentException("Invalid key: " + text);
		}
		BrowseKey key = new BrowseKey();
		key.setID = Long.parseLong(parts[0]);
		key.incrementalID = Long.parseLong(parts[1]);
		key.directoryId = Long.parseLong(parts[2]);
		key.inodeId = Long.parseLong(parts[3]);
		key.date = parts[4];
		key.device = parts[5];
		return key;
	}

	public void set(long setID, String date, String device, long incrementalID, long directoryId, long inodeId)
	{
		setValues(setID, date, device, incrementalID, directoryId, inodeId);
	}

	public void setValues(long setID, String date, String device, long incrementalID, long directoryId, long inodeId)
	{
		this.setID = setID;
		this.date = date;
		this.device = device;
		this.incrementalID = incrementalID;
		this.directoryId = directoryId;
		this.inodeId = inodeId;
	}

	public void setValues(long setID, String device, long incrementalID, long directoryId, long inodeId)
	{
		setValues(setID, "", device, incrementalID, directoryId, inodeId);
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	/** The key's text. */
	public String format()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(setID).append(SEPARATOR).append(incrementalID).append(SEPARATOR);
		sb.append(directoryId).append(SEPARATOR).append(inodeId).append(SEPARATOR);
		sb.append(date == null ? "" : date.replace(SEPARATOR, ' ')).append(SEPARATOR);
		sb.append(device == null ? "" : device);
		return sb.toString();
	}

	public String toKeyString()
	{
		return format();
	}

	@Override
	public String toString()
	{
		return format();
	}

	public long getSetID()
	{
		return setID;
	}

	public String getDate()
	{
		return date;
	}

	public String getDevice()
	{
		return device;
	}

	public long getIncrementalID()
	{
		return incrementalID;
	}

	public long getIncrementalId()
	{
		return incrementalID;
	}

	public long getDirectoryId()
	{
		return directoryId;
	}

	public long getInodeId()
	{
		return inodeId;
	}

	/** The inode as a path for the file system's resolveInode. */
	public String getInodePath()
	{
		return String.valueOf(inodeId);
	}
}
