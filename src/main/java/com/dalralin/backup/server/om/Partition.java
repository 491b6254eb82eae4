package com.dalralin.backup.server.om;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.entry.Volume2;
import com.dalralin.backup.server.fs.header.HeaderFileSystem;
import com.dalralin.backup.server.fs.ntfs.ImageFileSystem;

public class Partition extends BasePartition
{
	private static final long serialVersionUID = 1L;

	/** File system types, as the agent reports them (see DeviceDiscoveryHelper.contentTypeFromCode) */
	public static final int FS_TYPE_RAW = 0;
	public static final int FS_TYPE_EXT2 = 1;
	public static final int FS_TYPE_BOOT = 2;
	public static final int FS_TYPE_NTFS = 4;
	public static final int FS_TYPE_SWAP = 5;
	public static final int FS_TYPE_REISER = 6;

	/**
	 * Used by the peers to construct an existing partition
	 */
	protected Partition(String devicePath)
	{
		super(devicePath);
	}

	public Partition(String devicePath, Host host, String parentDevicePath, int fsType, String deviceMountPoint)
	{
		super(devicePath, host, parentDevicePath, fsType, deviceMountPoint);
	}

	/**
	 * @return true unless the partition's file system type is one the agent does not report
	 */
	public boolean isUnknownUnsupportedType()
	{
		switch (fsType)
		{
			case FS_TYPE_RAW:
			case FS_TYPE_EXT2:
			case FS_TYPE_BOOT:
			case FS_TYPE_NTFS:
			case FS_TYPE_SWAP:
			case FS_TYPE_REISER:
				return false;
			default:
				return true;
		}
	}

	/**
	 * A swap partition holds nothing worth a backup.
	 */
	public boolean isBackupable()
	{
		return fsType != FS_TYPE_SWAP;
	}

	/**
	 * @return a new, unopened file system for the partition's file system type
	 * @throws FsException if no file system reads that type
	 */
	public FileSystem getFileSystem() throws FsException
	{
		switch (fsType)
		{
			case FS_TYPE_EXT2:
				return new HeaderFileSystem();
			case FS_TYPE_NTFS:
				return new ImageFileSystem();
			case FS_TYPE_REISER:
				return new Volume2();
			default:
				throw new FsException("no file system reads partition " + devicePath + " of type " + fsType);
		}
	}
}
