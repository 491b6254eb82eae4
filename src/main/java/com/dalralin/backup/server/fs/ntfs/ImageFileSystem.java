/*
 * Opens a volume image from a block device. open decodes the boot sector from block 0 at a
 * 1024-byte block size and then switches the device to the cluster size. It then calls initRoot,
 * which reads the record at the cluster from getMftMirrorCluster and keeps the stream of its node
 * 128 as rootBlock. getInode decodes a record by seeking rootBlock to id times the record size,
 * and getEntry wraps the result as a directory or file view based on its mode. getInode, entries
 * and openReader depend on state that open sets.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BinaryRecord;
import com.dalralin.backup.server.fs.BlockNavigator;
import com.dalralin.backup.server.fs.ByteCodec;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsDataEntry;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockExtent;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageFileSystem extends AbstractFileSystem implements FileSystem
{
	@Override
	public BinaryRecord open(BlockDevice source) throws FsException, IOException
	{
		BlockExtent mftRun = new BlockExtent();

		this.source = source;
		this.source.setBlockSize(1024);
		this.context = new ByteCodec();
		this.context.setBigEndian(false);
		this.superblock = new BootSector();
		this.superblock.setVolume(this.context);
		this.superblock.parse(source.readBlock(0L), 0);

		// The first record sits at byte 1024, split into a cluster index and an offset within it;
		// with 4096-byte clusters that is cluster 0, offset 1024.
		mftRun.setPhysicalOffset(1024 / this.superblock.getClusterSize());
		mftRun.setLogicalOffset(1024 % this.superblock.getClusterSize());
		mftRun.setLength(this.superblock.getSectorSize());
		mftRun.setBlockSize(this.superblock.getClusterSize());
		this.superblock.setMftRun(mftRun);

		// From here on, block reads on the device are cluster-sized.
		source.setBlockSize(this.superblock.getClusterSize());

		initRoot();

		return this.superblock;
	}

	@Override
	public void flush() throws IOException
	{
		this.source.close();
	}

	@Override
	public BlockDevice getStorage()
	{
		return this.source;
	}

	public ByteCodec getContext()
	{
		return this.context;
	}

	@Override
	public FsInodeId getRootId()
	{
		return new Offset(ROOT_INODE);
	}

	@Override
	public BlockNavigator openReader() throws FsException, IOException
	{
		// The cast holds only if record 6 has file type, since getEntry returns a directory view
		// for directory-typed records.
		FsDataEntry dataEntry = (FsDataEntry) getEntry(getInode(new Offset(6L)));

		return new BitmapReader((SeekableBlockInputStream) dataEntry.getData(), this.superblock.getMftCluster() / this.superblock.getSectorsPerCluster());
	}

	private void initRoot() throws FsException, IOException
	{
		BlockExtent run = new BlockExtent();
		List blocks = new ArrayList();

		run.setPhysicalOffset(this.superblock.getMftMirrorCluster());
		run.setLength(1024L);
		run.setLogicalOffset(0L);
		run.setBlockSize(this.superblock.getClusterSize());
		blocks.add(run);

		SeekableBlockInputStream stream = new SeekableBlockInputStream(this.source, blocks);
		NodeCache node = new NodeCache(this.superblock, this.source, 0L);
		node.setCodec(this.context);
		node.readFrom(stream);
		// load fills the node from node 128's source, and that same source then becomes rootBlock
		// for every later getInode.
		node.load(node.getNode(128, EMPTY).getSource());
		this.rootBlock = node.getNode(128, EMPTY).getSource();
	}

	@Override
	public Inode getInode(FsInodeId id) throws FsException, IOException
	{
		// Id -1 yields a read-only entry with no device and does not read rootBlock.
		if (((Offset) id).getId() == -1L)
			return new ReadOnlyEntry(new NodeCache(this.superblock, null, -1L));

		SeekableBlockInputStream stream = new SeekableBlockInputStream(this.rootBlock);
		NodeCache node = new NodeCache(this.superblock, this.source, ((Offset) id).getId());
		node.setCodec(this.context);
		// Record n starts at n times the record size; every call builds a fresh stream and node,
		// so nothing is cached between lookups.
		stream.seek(node.size() * ((Offset) id).getId());
		node.readFrom(stream);
		node.load(stream);

		return new FileEntry(node);
	}

	public FsDataEntry openFile(FileEntry entry)
	{
		return new EmptyFileIndex(entry.getVolume());
	}

	public DirectoryNode openDirectory(FileEntry entry) throws FsException, IOException
	{
		return new FileIndex(entry.getVolume());
	}

	@Override
	public FsInodeId findId(String name) throws FsException, IOException
	{
		try
		{
			// Names are decimal record numbers, so "42" becomes record 42; any parse failure
			// becomes an FsException with the original as cause.
			return new Offset(Long.parseLong(name));
		}
		catch (Exception e)
		{
			FsException ex = new FsException(messages[0] + name);
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public Iterator entries()
	{
		NodeCache header = new NodeCache(this.superblock, null, 0L);

		// Record count is the total stream length divided by the record size, rounded down.
		return new OffsetIterator(this.rootBlock.getTotalLength() / header.size());
	}

	@Override
	public List listChildren(Inode entry) throws FsException, IOException
	{
		Map map = ((FileEntry) entry).getVolume().getEntries();
		List names = new ArrayList();
		names.addAll(map.values());

		return names;
	}

	@Override
	public FsEntry getEntry(Inode inode) throws FsException, IOException
	{
		// Only the type bits are compared: 16384 gives a directory index, 32768 a file view, and
		// any other value throws.
		int mode = inode.getMode() & 0xF000;

		switch(mode)
		{
			case 16384:
				return openDirectory((FileEntry) inode);
			case 32768:
				return openFile((FileEntry) inode);
		}

		throw new FsException(messages[19] + mode);
	}

	@Override
	public FsInodeId getInodeById(long id)
	{
		return new Offset(id);
	}

	@Override
	public void setOptions(Map options)
	{
		// Removes a fixed set of keys from the caller's map in place, leaving all other keys.
		options.remove(messages[6]);
		options.remove(messages[17]);
		options.remove(messages[5]);
		options.remove(messages[4]);
		options.remove(messages[3]);
		options.remove(messages[2]);
		options.remove(messages[12]);
		options.remove(messages[16]);
		options.remove(messages[11]);
		options.remove(messages[14]);
		options.remove(messages[13]);
		options.remove(messages[18]);
		options.remove(messages[9]);
		options.remove(messages[15]);
		options.remove(messages[1]);
		options.remove(messages[10]);
		options.remove(messages[7]);
		options.remove(messages[8]);
	}

	@Override
	public String getName()
	{
		return "";
	}

	private SeekableBlockInputStream rootBlock;
	private BlockDevice source;
	private BootSector superblock;
	private ByteCodec context;
	public static final String EMPTY = "";
	private static final int NONE = 0;
	private static final int ROOT_INODE = 5;
	private static final int LOST_FOUND_INODE = 6;
	/**
	 * Filled once by the static block below; setOptions, findId and getEntry index into it.
	 */
	private static final String[] messages;

	static
	{
		String[] encoded = new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};

		messages = new String[encoded.length];

		// each entry is XOR-decoded with a repeating five-value key
		for (int n = 0; n < encoded.length; n++)
		{
			char[] cArray = encoded[n].toCharArray();
			int i = 0;
			int cLength = cArray.length;

			while (cLength > i)
			{
				char c = cArray[i];
				int bitCheck;
				// The key position cycles every five characters and restarts for each entry.
				switch(i % 5)
				{
					case 0:
						bitCheck = 59;
						break;
					case 1:
						bitCheck = 109;
						break;
					case 2:
						bitCheck = 83;
						break;
					case 3:
						bitCheck = 82;
						break;
					default:
						bitCheck = 18;
						break;
				}

				cArray[i] = (char) (c ^ bitCheck);
				i++;
			}

			messages[n] = new String(cArray).intern();
		}
	}
}
