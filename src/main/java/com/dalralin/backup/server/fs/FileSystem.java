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
	 public void setOptions(Map options);
	 public String getName();
	 public FsInodeId getIdForComponents(List components) throws IOException, FsException;
	 public FsInodeId getInodeById(long id);

}
