package com.dalralin.nat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * A mounted volume: its mount point, device, type and space. Read through
 * java.nio.file.FileStore; the mount table comes from /proc/mounts where the
 * system has one, else the file system roots are used.
 */
public class NativeDisk
{
	/** The type of a volume that is neither of the others. */
	private static final int TYPE_UNKNOWN = 0;
	/** A local disk. */
	private static final int TYPE_FIXED = 3;
	/** A network share. */
	private static final int TYPE_REMOTE = 4;
	/** An optical disc. */
	private static final int TYPE_CDROM = 5;
	/** A memory file system. */
	private static final int TYPE_RAMDISK = 6;

	private static final String MOUNT_TABLE = "/proc/mounts";

	private static final String[] REMOTE_TYPES = { "nfs", "nfs4", "cifs", "smbfs", "smb3", "afs", "ncpfs", "fuse.sshfs" };
	private static final String[] CDROM_TYPES = { "iso9660", "udf" };
	private static final String[] RAMDISK_TYPES = { "tmpfs", "ramfs" };
	private static final String[] FIXED_TYPES = { "ext2", "ext3", "ext4", "xfs", "btrfs", "reiserfs", "jfs", "zfs",
		"vfat", "exfat", "ntfs", "ntfs3", "fuseblk", "hfs", "hfsplus", "apfs", "f2fs", "NTFS", "FAT32", "FAT", "exFAT", "ReFS" };

	private final String path;
	private final String device;
	private final long capacityBytes;
	private final long freeBytes;
	private final long usageBytes;
	private final int type;

	private NativeDisk(String path, String device, long capacityBytes, long unallocatedBytes, long freeBytes, int type)
	{
		this.path = path;
		this.device = device;
		this.capacityBytes = capacityBytes;
		this.freeBytes = freeBytes;
		this.usageBytes = capacityBytes - unallocatedBytes;
		this.type = type;
	}

	/**
	 * @return the mount points of all volumes this process can read.
	 */
	public static String[] listRoots()
		throws NativeException
	{
		List<String> roots = new ArrayList<String>();
		File table = new File(MOUNT_TABLE);
		if (table.canRead())
		{
			String[][] mounts = readMountTable(table);
			for (int i = 0; i < mounts.length; i++)
			{
				// leave out mount points this process can't look into
				if (!roots.contains(mounts[i][1]) && new File(mounts[i][1]).canRead())
				{
					roots.add(mounts[i][1]);
				}
			}
		}
		else
		{
			File[] files = File.listRoots();
			for (int i = 0; i < files.length; i++)
			{
				roots.add(files[i].getPath());
			}
		}
		return roots.toArray(new String[roots.size()]);
	}

	/**
	 * @return the volume that holds the given path.
	 * @throws VolumeNotFoundException if the path does not exist.
	 * @throws NativeException if the volume can't be read.
	 */
	public static NativeDisk getVolume(String path)
		throws NativeException, VolumeNotFoundException
	{
		if (path == null || path.length() == 0)
		{
			throw new VolumeNotFoundException("No volume at an empty path", null);
		}
		try
		{
			Path p = Paths.get(path).toAbsolutePath();
			FileStore store = Files.getFileStore(p);
			String mountPoint = null;
			String device = store.name();
			File table = new File(MOUNT_TABLE);
			if (table.canRead())
			{
				// the longest mount point that the path lies under
				String real = p.toRealPath().toString();
				String[][] mounts = readMountTable(table);
				for (int i = 0; i < mounts.length; i++)
				{
					String mp = mounts[i][1];
					boolean under = real.equals(mp) || real.startsWith(mp.endsWith("/") ? mp : mp + "/");
					if (under && (mountPoint == null || mp.length() >= mountPoint.length()))
					{
						mountPoint = mp;
						device = mounts[i][0];
					}
				}
			}
			if (mountPoint == null)
			{
				mountPoint = p.getRoot() != null ? p.getRoot().toString() : p.toString();
			}
			return new NativeDisk(mountPoint, device, store.getTotalSpace(), store.getUnallocatedSpace(),
				store.getUsableSpace(), typeOf(store.type()));
		}
		catch (NoSuchFileException e)
		{
			throw new VolumeNotFoundException("No volume at " + path, e);
		}
		catch (IOException e)
		{
			throw new NativeException("Can't read the volume at " + path, e);
		}
		catch (RuntimeException e)
		{
			// an invalid path, or no access
			throw new NativeException("Can't read the volume at " + path, e);
		}
	}

	/**
	 * Reads the mount table: one {device, mount point, type} per line.
	 */
	private static String[][] readMountTable(File table)
		throws NativeException
	{
		List<String[]> mounts = new ArrayList<String[]>();
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(table));
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length >= 3)
				{
					mounts.add(new String[] { unescape(fields[0]), unescape(fields[1]), fields[2] });
				}
			}
		}
		catch (IOException e)
		{
			throw new NativeException("Can't read " + table, e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// nothing to do
				}
			}
		}
		return mounts.toArray(new String[mounts.size()][]);
	}

	/**
	 * Decodes the octal escapes (\040 for a space) of the mount table.
	 */
	private static String unescape(String s)
	{
		if (s.indexOf('\\') < 0)
		{
			return s;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && isOctal(s, i + 1))
			{
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
				i += 3;
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isOctal(String s, int from)
	{
		if (from + 3 > s.length())
		{
			return false;
		}
		for (int i = from; i < from + 3; i++)
		{
			if (s.charAt(i) < '0' || s.charAt(i) > '7')
			{
				return false;
			}
		}
		return true;
	}

	private static int typeOf(String fsType)
	{
		if (contains(FIXED_TYPES, fsType))
		{
			return TYPE_FIXED;
		}
		if (contains(REMOTE_TYPES, fsType))
		{
			return TYPE_REMOTE;
		}
		if (contains(CDROM_TYPES, fsType))
		{
			return TYPE_CDROM;
		}
		if (contains(RAMDISK_TYPES, fsType))
		{
			return TYPE_RAMDISK;
		}
		return TYPE_UNKNOWN;
	}

	private static boolean contains(String[] list, String s)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i].equals(s))
			{
				return true;
			}
		}
		return false;
	}

	/** @return the mount point. */
	public String getPath()
	{
		return path;
	}

	/** @return the device (or share) mounted there. */
	public String getDevice()
	{
		return device;
	}

	public long getCapacityBytes()
	{
		return capacityBytes;
	}

	public long getUsageBytes()
	{
		return usageBytes;
	}

	public long getFreeBytes()
	{
		return freeBytes;
	}

	/** @return the volume type: 0 unknown, 3 local disk, 4 network share, 5 optical disc, 6 memory. */
	public int getType()
	{
		return type;
	}

	/**
	 * @return whether this is a volume that holds data (it has a size).
	 */
	public boolean isValid()
	{
		return capacityBytes > 0;
	}

	/**
	 * @return whether the volume is a local disk or a network share, where
	 *         a disk safe can be kept.
	 */
	public boolean isValidType()
	{
		return type == TYPE_FIXED || type == TYPE_REMOTE;
	}
}
