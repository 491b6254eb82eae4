/*
 * Declares a file system that is opened over a block device and maps paths or path components to
 * inode ids, ids to inodes, and inodes to entries. The default methods hold no logic of their own:
 * each passes its arguments unchanged to one abstract method. An implementation therefore supplies
 * only the abstract methods, and the aliases follow from them.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.stream.BlockDevice;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface FileSystem {
	
	 public BinaryRecord open(BlockDevice storage) throws FsException, IOException;

	 public BlockDevice getStorage();
	 public FsInodeId getRootId();
	 public FsInodeId findId(String path) throws FsException, IOException;
	 public FsInodeId resolvePath(String path) throws FsException, IOException;
	 public List searchPaths(String prefix);
	 public Inode getInode(FsInodeId id) throws FsException, IOException;
	 public FsEntry getEntry(Inode inodeId) throws FsException, IOException;
	 public BlockNavigator openReader() throws FsException, IOException;
	 public List listChildren(Inode entryId) throws FsException, IOException;
	 public Iterator entries() throws FsException, IOException;
	 public void flush()throws IOException;
	 /**
	  * FileSystemSession.setRootFrom passes a directory node's entries here.
	  */
	 public void setOptions(Map options);
	 public String getName();
	 /**
	  * FileSystemSession.resolvePath builds this list itself and calls this method instead of
	  * resolvePath.
	  */
	 public FsInodeId getIdForComponents(List components) throws IOException, FsException;
	 public FsInodeId getInodeById(long id);

	 /** Splits a path into its components. */
	 public List splitPath(String path);

	 /** Same as {@link #resolvePath(String)}. */
	 public default FsInodeId lookupPath(String path) throws FsException, IOException {
		 return resolvePath(path);
	 }

	 /** Same as {@link #resolvePath(String)}. */
	 public default FsInodeId resolveInode(String path) throws FsException, IOException {
		 return resolvePath(path);
	 }

	 /** Same as {@link #resolvePath(String)}. */
	 public default FsInodeId stat(String path) throws FsException, IOException {
		 return resolvePath(path);
	 }

	 /** Same as {@link #getRootId()}. */
	 public default FsInodeId getRootInodeId() {
		 return getRootId();
	 }

	 /** Same as {@link #getInode(FsInodeId)}. */
	 public default Inode getNodeById(FsInodeId id) throws FsException, IOException {
		 return getInode(id);
	 }

	 /** Same as {@link #getEntry(Inode)}. */
	 public default FsEntry getNode(Inode inode) throws FsException, IOException {
		 return getEntry(inode);
	 }

	 /** Same as {@link #getEntry(Inode)}. */
	 public default FsEntry readDirectory(Inode inode) throws FsException, IOException {
		 return getEntry(inode);
	 }

	 /** Same as {@link #setOptions(Map)}. */
	 public default void cacheEntries(Map options) {
		 // Neither cacheEntries nor loadEntries caches or loads anything here; both only pass the
		 // map to setOptions, so their effect is whatever the implementation does with options.
		 setOptions(options);
	 }

	 /** Same as {@link #setOptions(Map)}. */
	 public default void loadEntries(Map options) {
		 setOptions(options);
	 }

	 /** Same as {@link #splitPath(String)}. */
	 public default List getPathComponents(String path) {
		 return splitPath(path);
	 }

	 /** Same as {@link #getInodeById(long)}. */
	 public default FsInodeId getInodeIdByDirectoryId(long id) {
		 // The raw long goes to getInodeById as it is, with no directory-specific handling.
		 return getInodeById(id);
	 }

}
