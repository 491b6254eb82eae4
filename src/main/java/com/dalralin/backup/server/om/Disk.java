/*
 * Models a block device on a host, adding a lazily fetched partition list and mappings from the
 * integer deviceType to type checks, a description and a file suffix to what BaseDisk holds.
 * getPartitions asks the partition peer client for up to 9999 partitions of this disk and caches
 * them in a field, and hasPartitions builds on it. Type codes 2 through 6 are handled here. The
 * static block fills the description constants and the strings table through decode when the class
 * loads, before any instance exists.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.util.Collection;
import java.util.Vector;

public class Disk extends BaseDisk
{

	private static final long serialVersionUID = 1L;
	public static final String DISK_DESCRIPTION;
	public static final String MD_DESCRIPTION;
	public static final String LVM_DESCRIPTION;
	public static final String LOOP_DESCRIPTION;
	public static final String LDM_DESCRIPTION;

	Collection partitions = null;

	public Disk(String deviceName)
	{
		super(deviceName);
	}

	public Disk(String deviceName, int deviceType)
	{
		super(deviceName, deviceType);
	}

	public Disk(String deviceName, Host host)
	{
		super(deviceName, host);
	}

	public Disk(String deviceName, Host host, int deviceType)
	{
		super(deviceName, host, deviceType);
	}

	public Disk(String deviceName, Host host, int deviceType, boolean available)
	{
		super(deviceName, host, deviceType, available);
	}

	public Collection getPartitions() throws OMException
	{
		// An empty cached collection counts as no cache, so a disk without partitions queries the
		// peer again on every call.
		if (partitions == null || partitions.isEmpty())
		{

			try
			{
				partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllDisk(this, 0, 9999);
			}
			catch (OMNotFoundException e)
			{
				// A not-found reply means the disk has no partitions, and storing an empty Vector
				// keeps the caller from ever getting null.
				partitions = new Vector();
			}

		}
		return partitions;
	}

	public boolean hasPartitions() throws OMException
	{
		Collection c = getPartitions();
		return !c.isEmpty();
	}

	public boolean isMD()
	{
		return deviceType == 3;
	}

	public boolean isLVM()
	{
		return deviceType == 4;
	}

	public boolean isLoop()
	{
		return deviceType == 5;
	}

	public boolean isLDM()
	{
		return deviceType == 6;
	}

	public boolean isPartTableType()
	{
		return deviceType == 2;
	}

	@Override
	public String getDescription()
	{
		switch (deviceType)
		{
			case 2:
				return DISK_DESCRIPTION;
			case 3:
				return MD_DESCRIPTION;
			case 4:
				return LVM_DESCRIPTION;
			case 5:
				return LOOP_DESCRIPTION;
			case 6:
				return LDM_DESCRIPTION;
			default:
				return super.getDescription();
		}
	}

	public String getFileSuffix()
	{
		// Type 2 gives strings[0], while MD (3) and LVM (4) share strings[1]. Loop (5), LDM (6)
		// and any other type throw AssertionError, so type 5 fails with strings[2] followed by 5.
		if (isPartTableType())
		{
			return strings[0];
		}
		else if (isLVM() || isMD())
		{
			return strings[1];
		}
		else
		{
			throw new AssertionError(strings[2] + deviceType);
		}
	}

	private static final String[] strings;
	static
	{
		LDM_DESCRIPTION = decode("");
		LOOP_DESCRIPTION = decode("");
		DISK_DESCRIPTION = decode("");
		LVM_DESCRIPTION = decode("");
		MD_DESCRIPTION = decode("");

		String array[] = new String[3];
		array[0] = decode("");
		array[1] = decode("");
		array[2] = decode("");
		strings = array;
	}

	// Embedded strings are XOR-encoded with a five-value rotating key
	private static String decode(String encoded)
	{
		// Each char is XORed with a key chosen by its index modulo 5, so index 7 uses the third
		// key. Because XOR undoes itself, the same routine also maps text to its stored form. The
		// result is interned.
		char content[] = encoded.toCharArray();
		for (int index = 0; index < content.length; index++)
		{
			int key;
			switch (index % 5)
			{
				case 0:
					key = 74;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 48;
					break;
				case 3:
					key = 5;
					break;
				default:
					key = 104;
					break;
			}
			content[index] = (char) (content[index] ^ key);
		}
		return (new String(content)).intern();
	}

}
