/*
 * Models one storage device on a host, either a partition or one of several disk kinds, with a
 * path, a size that may be unknown, and a flags word whose lowest bit means enabled. Text
 * constants are built once in the static block by passing literals through decode. Equality and
 * hashing use device type, path and host. The backup queries call the incremental peer client and
 * turn OMNotFoundException into false. Subclasses supply the persistence peer.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.web.util.Option;

import org.apache.regexp.RE;
import org.apache.commons.lang.StringEscapeUtils;

public abstract class BaseDevice extends BaseObject implements Option
{
	private static final long serialVersionUID = 1L;

	/** Used in the flags field to denote the device is enabled */
	public static final int ENABLED = (1 << 0);

	public static final int DEVICE_SIZE_UNKNOWN = -1;

	public static final String DISK_DESCRIPTION;

	public static final int PARTITION_TYPE = 1;
	public static final int DISK_TYPE = 2;
	public static final int DISK_TYPE_MD = 3;
	public static final int DISK_TYPE_LVM = 4;
	public static final int DISK_TYPE_LOOP = 5;
	public static final int DISK_TYPE_LDM = 6;

	protected String devicePath;
	protected int deviceType;
	protected Host host;
	protected int flags;
	protected long size;
	
	public static final String PARTITION_SIZE_UNKNOWN_STRING;
	private static String INVALID_FILE_CHARACTER_SUB;;	// substitute for invalid file path characters
	
	static
	{
		// Runs once at class load and fills every static text constant, including the pattern and
		// substitution string used by getStorageDevName.
		DISK_DESCRIPTION = decode("");
		PARTITION_SIZE_UNKNOWN_STRING = decode("");
		String[] strings = new String[2];
		strings[0] = decode("");
		strings[1] = decode("");
		STRINGS = strings;
		INVALID_FILE_CHARACTER_SUB = "";
	}

	// strings are stored XOR-obfuscated with a repeating 5-character key
	private static String decode(String encoded)
	{
		// toCharArray returns a copy, so the argument is untouched; character i is XOR-ed with key
		// position i mod 5, so for i = 7 the third key character is used. The result is interned,
		// so equal results share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			char key;
			switch (i % 5)
			{
			case 0:
				key = '<';
				break;

			case 1:
				key = '\034';
				break;

			case 2:
				key = '\024';
				break;

			case 3:
				key = 'f';
				break;

			default:
				key = 'K';
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static final String[] STRINGS;

	protected BaseDevice(String devicePath, int deviceType)
	{
		this.devicePath = devicePath;
		this.deviceType = deviceType;
		// setEnabled also marks the object modified, so a newly built device starts out modified;
		// size holds the -1 sentinel until setSize is called.
		setEnabled(true);
		size = DEVICE_SIZE_UNKNOWN;
	}
	public BaseDevice(String devicePath, Host host, int deviceType)
	{
		this(devicePath, deviceType);
		this.host = host;
	}

	public BaseDevice(String devicePath, Host host, int deviceType, boolean enabled)
	{
		this(devicePath, deviceType);
		this.host = host;
		// Replaces the enabled state that the delegated constructor set to true, so a device can
		// be created disabled.
		setEnabled(enabled);
	}

	/** {@inheritDoc} */
	@Override
	protected abstract Peer getPeer();

	@Override
	public String toString()
	{
		// Starts with the first decoded constant, then appends the path, the host's ID and the
		// numeric type; host must be set or this throws.
		StringBuffer buf = new StringBuffer(STRINGS[0]);
		buf.append(devicePath); buf.append("");
		buf.append(host.getHostID().toString()); buf.append("");
		buf.append(deviceType);
		return (buf.toString());
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
		setModified(true);
	}

	public Host getHost()
	{
		return host;
	}

	protected void setHost(Host host)
	{
		this.host = host;
		setModified(true);
	}

	public String getDevicePath()
	{
		return devicePath;
	}

	public void setDevicePath(String devicePath)
	{
		this.devicePath = devicePath;
		setModified(true);
	}

	public int getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(int deviceType)
	{
		this.deviceType = deviceType;
		setModified(true);
	}

	public boolean isEnabled()
	{
		// ENABLED is bit 0, value 1; the bit test is done through Util.
		return Util.getBits(flags, ENABLED);
	}

	public void setEnabled(boolean enabled)
	{
		flags = Util.setBits(flags, enabled, ENABLED);
		setModified(true);
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
		setModified(true);
	}

	@Override
	public String getValue()
	{
		// Value and label are both the device path, so the option a user sees and the value
		// submitted are the same string.
		return devicePath;
	}

	@Override
	public String getLabel()
	{
		return devicePath;
	}

	@Override
	public boolean equals(Object other)
	{
		if(other == null)
			return false;

		if(!(other instanceof BaseDevice))
			return false;

		BaseDevice dev = (BaseDevice) other;
		// The int comparison runs first; path and host are then compared with equals, so both must
		// be non-null on this object.
		if(getDeviceType() != dev.getDeviceType())
			return false;

		if(!getDevicePath().equals(dev.getDevicePath()))
			return false;

		if(!getHost().equals(dev.getHost()))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		// Hashes a string of type, path and host hash; for example type 1, path /dev/sda1 and host
		// hash 42 give the string 1/dev/sda142. It uses the same three fields as equals, so equal
		// devices hash alike as long as Host keeps hashCode consistent with equals.
		return (new String(getDeviceType() + getDevicePath() + getHost().hashCode())).hashCode();
	}

	public Incremental getLastIncrementalForSet(Set s) throws OMException, OMNotFoundException
	{
		// OMNotFoundException reaches the caller here instead of being mapped to a result, unlike
		// the has... methods below.
		return PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(s, this);
	}

	public boolean isPartition()
	{
		return deviceType == PARTITION_TYPE;
	}

	public String getFriendlySize()
	{
		// The -1 sentinel set by the constructor yields the fixed unknown-size text instead of a
		// formatted number.
		if (size == DEVICE_SIZE_UNKNOWN) return PARTITION_SIZE_UNKNOWN_STRING;
		return Quota.getFriendlyString(size);
	}

	public String getStorageDevName()
	{
		return getStorageDevName(getDevicePath());
	}

	public static String getStorageDevName(String s)
	{
		// Compiles the pattern from the second decoded constant on every call and replaces each
		// match in s with the substitution string.
		return (new RE(STRINGS[1], 0)).subst(s, INVALID_FILE_CHARACTER_SUB);
	}
	
	public String getJSEscapedDevicePath()
	{
		return StringEscapeUtils.escapeJavaScript(getDevicePath());
	}

	/**
	 * 
	 * @param deviceType - one of the DISK_* constants
	 * @return true if the type is a "valid" disk device type, false otherwise
	 */
	public static boolean isValidDisk(int deviceType)
	{
		// PARTITION_TYPE (1) and any unknown value fall to default, so isPartition and isDisk
		// never both hold for one device.
		switch(deviceType)
		{
			case DISK_TYPE:
			case DISK_TYPE_MD:
			case DISK_TYPE_LVM:
			case DISK_TYPE_LOOP:
			case DISK_TYPE_LDM:
				return true;

			default:
				return false;
		}
	}

	public boolean isDisk()
	{
		return isValidDisk(deviceType);
	}
	
	public boolean hasBackupsInAnySet() throws OMException
	{
		try
		{
			// The returned result is ignored; reaching the next line means at least one
			// incremental exists. Not-found becomes false, while any other OMException propagates.
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllByBaseDevice(this, 0, 1);
			return true;
		}
		catch (OMNotFoundException e)
		{
			return false;
		}
	}

	public boolean hasBackupsInSet(Set s) throws OMException
	{
		try
		{
			// Same pattern as hasBackupsInAnySet, but the lookup is limited to set s.
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetAllSetBaseDevice(s, this, 0, 1);
			return true;
		}
		catch (OMNotFoundException e)
		{
			return false;
		}
	}

	public boolean hasFinishedBackupsInSet(Set s) throws OMException
	{
		try
		{
			// Asks for the last finished incremental of this device in s; not-found becomes false,
			// other OMExceptions propagate.
			PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(s, this);
			return true;
		}
		catch (OMNotFoundException e)
		{
			return false;
		}
	}

	public String getDescription()
	{
		// Returns the same constant for every device, whatever its type.
		return DISK_DESCRIPTION;
	}
}
