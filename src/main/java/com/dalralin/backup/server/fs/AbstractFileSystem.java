package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.blockstore.BlockSequence;
import com.dalralin.backup.server.filelayer.blockstore.CachingBlockReader;
import com.dalralin.backup.server.fs.header.HeaderFileSystem;
import com.dalralin.backup.server.fs.ntfs.ImageFileSystem;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.entry.Volume2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * An abstract implementation of a file system. The basic functionality of resolving
 * inodes by path is provided. Implementations of specific file systems can extend
 * this class to implement the required methods.
 */
public abstract class AbstractFileSystem implements FileSystem {


	/*
	 * (non-Javadoc)
	 * 
	 * See FileSystem.getInode
	 */
	@Override
	public abstract Inode getInode(FsInodeId inodeId) throws FsException, IOException;

    /*
     * (non-Javadoc)
     *
     * See FileSystem.getEntry
     */
    @Override
    public abstract FsEntry getEntry(Inode inode) throws FsException, IOException;

    @Override
    public abstract BinaryRecord open(BlockDevice reader) throws FsException, IOException;

	/**
	 * Finds an inode reference using a path.
	 * 
	 * @param path
	 *            The path to search for.
	 * @return A reference to the inode.
	 * @throws FsException
	 *             If errors occur.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	@Override
	public FsInodeId resolvePath(String path) throws FsException, IOException {
		List components = splitPath(path);
		FsInodeId inodeId = getIdForComponents(components);
		if (inodeId == null) {
			throw new FsException("" + path + messages[0]);
		}
		return inodeId;
	}

	/**
	 * Finds an inode reference using a list of path components.
	 * 
	 * @param components
	 *            The list of components to search for.
	 * @return A reference to the inode.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 * @throws FsException
	 *             If errors occur.
	 */
	@Override
	public FsInodeId getIdForComponents(List components) throws IOException, FsException {
		FsInodeId inodeId = getRootId();
		if (inodeId == null) {
			log.warn(messages[6]);
		}
		Iterator i = components.iterator();
		while (i.hasNext()) {
			Inode inode;
			DirectoryNode dirEntry;
			String component = (String) i.next();
			
			log.warn(messages[5]+ component);
			
			inode = getInode(inodeId);
			if (inode == null) {
				log.warn(messages[3]);
			}
			
			FsEntry entry = getEntry(inode);
			if (entry == null) {
				log.warn(messages[2]);
			}
			if (!(entry instanceof DirectoryNode)) {
				throw new FsException(messages[4]);
			}
			dirEntry = DirectoryNode.class.cast(entry);
			
			if(dirEntry==null){
				log.warn(messages[7]);
			}
			

			if(entry==null){
				log.warn(messages[2]);
			}
			inodeId = (FsInodeId) dirEntry.getEntries().get(component);
			if(inodeId==null){
				log.warn(messages[1]);
			}
			if (inodeId == null) {
				break;
			}

		}

		return inodeId;
	}

	@Override
	public List searchPaths(String containing) {
		return splitPath(containing);
	}

	public ArrayList splitPath(String path) {
		ArrayList results = new ArrayList();
		String[] p = path.split("" + getName() + "" + messages[10]);
		for (String str : p) {
			if (!str.isEmpty()) {
				results.add(str);
			}
		}
		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * See FileSystem.getRootId
	 */
	@Override
	public abstract FsInodeId getRootId();

	/**
	 * Resolves the specified path stack. If at any point an entry in the stack
	 * is not found, then an exception is thrown.
	 * 
	 * @param path
	 *            The path of the stack (used in error messages).
	 * @param stack
	 *            The path stack.
	 * @param inodeId
	 *            The current reference - initially the root reference.
	 * @param ignoreIndex
	 *            Not used.
	 * @return The inode reference at the stack top.
	 * @throws FsException
	 *             If a stack entry cannot be matched.
	 * @throws IOException
	 *             If errors occurring reading from the underlying file.
	 */
	protected FsInodeId resolveStack(String path, Stack stack, FsInodeId inodeId, boolean ignoreIndex) throws FsException,
			IOException {

		if (stack.isEmpty()) {
			return inodeId;
		}

		Inode inode = getInode(inodeId);
		FsInodeId childInodeId=null;
		try {
			FsEntry entry = getEntry(inode);
			childInodeId = (FsInodeId) ((DirectoryNode) entry).getEntries().get(stack.pop());
		} catch (ClassCastException e) {
			childInodeId = null;
		}

		if (childInodeId == null) {
			throw new FsException("" + path + "" + messages[9]);
		} else {
			return resolveStack(path, stack, childInodeId, false);
		}
	}

	@Override
	public void setOptions(Map options) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * See FileSystem.flush
	 */
	@Override
	public abstract void flush() throws IOException;

	/**
	 * Creates a file system from a block sequence. Each known file system
	 * implementation is tried in turn; an I/O error ends the detection.
	 * 
	 * @param snapshot
	 *            The block sequence to read.
	 * @throws FsException
	 *             If an unknown or indecipherable file system is detected.
	 * @return The file system.
	 */
	public static FileSystem createFileSystem(BlockSequence snapshot) throws FsException {
		CachingBlockReader reader = new CachingBlockReader(snapshot);
		try {
			try {
				FileSystem fileSystem = new HeaderFileSystem();
				fileSystem.open(reader);
				return fileSystem;
			} catch (FsException e) {
				try {
					FileSystem fileSystem = new ImageFileSystem();
					fileSystem.open(reader);
					return fileSystem;
				} catch (FsException e1) {
					try {
						FileSystem fileSystem = new Volume2();
						fileSystem.open(reader);
						return fileSystem;
					} catch (FsException e2) {
					}
				}
			}
		} catch (IOException e) {
		}

		throw new FsException(messages[8]);
	}

	protected static Logger log = Logger.getLogger(AbstractFileSystem.class.getName());

	// Messages are stored XOR-masked and unmasked when the class is loaded.
	private static final String[] messages = decode(new String[] {
		//0
			"",

			//1
			"",

			//2
			"",

			//3
			"",

			//4
			"",

			//5
			"",

			//6
			"",

			//7
			"",

			//8
			"",

			//9
			"",

			//10
			""
	});

	private static String[] decode(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 82;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 103;
					break;
				default:
					mask = 26;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}
}
