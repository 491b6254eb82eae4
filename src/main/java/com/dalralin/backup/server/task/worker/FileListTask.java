/*
 * Builds the file list for one finished incremental backup of a partition. doWork loads the set,
 * partition and incremental through peer clients and rejects an incremental that is unfinished or
 * partially deleted. Around createFileList it clears and then sets the incremental's
 * file-list-created flag. createFileList opens the stored data as a DataFileSystem, mounts it with
 * the partition's file system, and walks the tree from the root. writeDirectory and writeInode
 * call each other and share the fileSystem, fileList, regularFile and entryCount fields, so these
 * hold the state of one run at a time.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.BackingFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.StorageLogUtil;
import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.freelist.BlockDecoder;
import com.dalralin.backup.server.filelayer.list.FileList;
import com.dalralin.backup.server.filelayer.list.ListDirectory;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.filelayer.list.ListSymLink;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.TextSource;
import com.dalralin.backup.server.fs.stream.DataFileSystem;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileListTask extends BaseTaskWorker {
	private static Logger logger  = Logger.getLogger(FileListTask.class.getName());
	protected long incrementalId;
	protected long setId;
	protected String partitionId;
	protected String password;
	protected File fileListDirectory;
	protected Host host;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	protected BlockReader dataStore;
	protected BlockDecoder indexStore;
	/**
	 * Opened from the file layer's writer in createFileList and given back through that same
	 * writer's closeHandle in the finally block.
	 */
	protected IndexedRecordFile incrementalHandle;
	protected FileList fileList;
	protected FileSystem fileSystem;
	/**
	 * A single ListFile reused for every entry that is neither a directory nor a symlink;
	 * copyFromInode overwrites its contents before each writeFile.
	 */
	protected ListFile regularFile;
	/**
	 * Reset to zero before the walk and incremented once per writeInode call, including
	 * directories whose read failed with FsException. The root directory is written by
	 * writeDirectory directly, so it is not counted.
	 */
	protected long entryCount;
	/**
	 * Created in doWork once the set is known, passed to fileList.create, and disposed in doWork's
	 * finally block.
	 */
	protected QuotaTracker quotaManager;
	/**
	 * Message fragments, looked up by index and concatenated with ids to build log and exception
	 * texts.
	 */
	private static final String[] strings;

	static {
		// Message texts are stored encoded and decoded once when the class loads.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		// Each entry is decoded once, at class load, into the same index it had in the encoded
		// array.
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	// XORs each character with a repeating five-value key.
	private static String decode(String s) {
		// The key cycles every five characters, so the character at index 7 uses the case 2 value.
		// XOR is its own inverse, so the same routine also encodes. Interning makes equal results
		// share one instance.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 68;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 52;
					break;
				case 3:
					key = 70;
					break;
				default:
					key = 85;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Only stores the ids and password; no lookup happens until doWork runs.
	 */
	public FileListTask(final TaskSignal signal, final TaskRun taskRun, final long incrementalId,final  long setId, final String partitionId,final String password) {
		super(signal, taskRun);
		this.incrementalId=incrementalId;
		this.setId=setId;
		this.partitionId=partitionId;
		this.password=password;
	}

@Override
public void doWork() throws ServerException, InterruptedException {	
	try {		
		host = taskRun.getHost();
		try {
			set  = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);			
		} catch (OMException e) {
			ServerException e1 = new ServerException(strings[18],e);
			logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(),e1.getMessage() ));
			throw e1;
		} catch (OMNotFoundException e) {
			ServerException e1 = new ServerException(strings[30] + setId + strings[24],e);
			logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e1.getMessage()));
			throw e1;
		}
		// If the set lookup fails, the tracker is never created, and the finally block skips
		// dispose because the field is still null.
		quotaManager = new QuotaTracker(taskSignal, set);
		// Gives the task signal a chance to stop the run between stages, before any file is
		// acquired.
		taskSignal.checkInterrupt();
		
		try{
			fileListDirectory = PartitionFileLayer.acquire(host, set, set.getStorageDisk(), true);
		}catch(FileLayerException e){
			logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[32] + setId + strings[2]));
			logger.error(new TaskLog4JMsg(taskRun.getTaskRunID(),e.getMessage() ));
			throw e;
		}
		try{
			partition  = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(partitionId,host);			
		}catch(OMException e){
			throw new ServerException(strings[14] + partitionId + strings[2],e);
		}catch(OMNotFoundException e){
			throw new ServerException(strings[22] + partitionId + strings[24],e);
		}
		try{
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId, set, partition);
		}catch(OMException e){
			throw new ServerException(strings[12] + incrementalId + strings[23] +  setId + strings[2],e);
		}catch(OMNotFoundException e){
			throw new ServerException(strings[21] + incrementalId + strings[23] + setId  + strings[24],e);
		}
		// Both checks throw before the flag is changed or any file is touched, so a rejected
		// incremental is left exactly as it was.
		if (!incremental.isIncrementalFinished()) {
			throw new ServerException(strings[21] + incrementalId + strings[27] + setId + strings[17] + partitionId + strings[25]);
		}		
		if (incremental.isPartiallyDeleted()) {
			throw new ServerException(strings[21] + incrementalId + strings[27] + setId + strings[17] + partitionId + strings[13]);
		}
		logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[16] + setId  + strings[26] + partition.getDevicePath() + strings[19] + incrementalId + strings[2]));
		// The flag is cleared and saved before rebuilding, so a failure partway through leaves the
		// incremental marked as having no file list.
		if(incremental.isFileListCreated()){
			try{
				incremental.setFileListCreated(false);
				incremental.save();
			}catch(OMException e){
				throw new ServerException(strings[15] + incrementalId + strings[23] + setId + strings[2],e);
			}			
		}
		taskSignal.checkInterrupt();
		createFileList();
		taskSignal.checkInterrupt();
		// Reached only when createFileList returns normally, so a true flag follows a completed
		// walk.
		try{
			incremental.setFileListCreated(true);
			incremental.save();
		}catch(OMException e){
			throw new ServerException(strings[15] + incrementalId + strings[23] + setId + strings[2],e);
		}
		logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[20] + entryCount + strings[28] + setId  + strings[26] + partition.getDevicePath() + strings[19] + incrementalId + strings[2]));
		logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(),strings[31] + setId  + strings[26] + partition.getDevicePath() + strings[19] + incrementalId + strings[2]));
	} catch (final ServerException e) {
		// Only ServerException is logged here; InterruptedException and other exceptions pass
		// straight through, but the finally block still disposes the tracker.
		if(logger.isDebugEnabled()){					
			logger.debug(strings[29]);						
		}
		throw e;
	}finally {
		if(quotaManager!=null){
			quotaManager.dispose();
		}		
	}
}
	
private void createFileList() throws ServerException, InterruptedException  {
	File file=null;
	BackingFile backingFile = null;
	DataFileSystem storageHandle = null;
	// Acquired outside the try, so a failure here needs no release. Every later exit goes through
	// the finally block, which hands the layer back to the cache.
	PartitionFileLayer fileLayer = FileLayerCache.getInstance().acquire(host, set, partition, true);
	try{
		try{
			// The list file sits in fileListDirectory and is named after the incremental's file
			// name plus a fixed suffix.
			file = new File(fileListDirectory,incremental.getFileName() +  strings[33] );		
		}catch(NullPointerException e){
			throw new ServerException(strings[41],e);
		}
		// Deletes any earlier list file and returns its length to the set's quota before a new one
		// is opened.
		replaceFile(file ); //Remove old file
		backingFile = new BackingFile(file, strings[45]  ,false);
		
		// The block reader, the decoder and the incremental handle all come from the one fileLayer
		// acquired above.
		dataStore = new BlockReader(fileLayer);
		indexStore = new BlockDecoder(fileLayer);
		incrementalHandle = fileLayer.getWriter().openHandle(incremental);
		fileList = new FileList(backingFile) ;
		 
		if(logger.isDebugEnabled()){
			indexStore.dump();
			dataStore.dump();			
		}
		
		try{
			// Truncates the backing file so that fileList.create starts from an empty file.
			backingFile.setLength(0L);
		}catch(java.io.IOException e){
			throw new FileLayerException(strings[37]);
		}
		taskSignal.checkInterrupt();
		try{
			fileList.create(set.getSetID(), incremental.getIncrementalID(), quotaManager);
		}catch(UtilException e){
			throw new ServerException(e);
		}
		
		taskSignal.checkInterrupt();
		if(set.isUsingEncryption()){
			try{
				// If password is null, toCharArray throws a NullPointerException. The catch below
				// turns that, or any failure while loading the key, into a ServerException.
				CryptoKey key = com.dalralin.backup.server.filelayer.keyfile.PrivateKeyFile.loadPrivateKey(set, this.password.toCharArray()); 
				storageHandle = new DataFileSystem(incrementalHandle, dataStore, indexStore, key);
			}catch(Exception e){
				throw new ServerException(strings[50],e);
			} 
		}else{					
			try{
				storageHandle = new DataFileSystem(incrementalHandle, dataStore, indexStore);
			}catch(InvalidArgumentException e){
				throw new ServerException(e);
			}
		}
		
		try{
			// The partition supplies the file-system implementation, and open mounts it on the
			// storage handle built above.
			fileSystem = partition.getFileSystem();
			fileSystem.open(storageHandle);
		}catch(Exception e){
			throw new ServerException(strings[48] + incrementalId + strings[40] +  setId + strings[26] + partitionId + strings[2],e);
		} 
		
		FsInodeId inodeId ; 
		Inode inode ;
		DirectoryNode rootEntry;

		try{
			inodeId  = fileSystem.getRootId();
			inode  = fileSystem.getInode(inodeId); 
			// The root entry is cast to DirectoryNode. Only IOException is caught here, so a
			// ClassCastException propagates unwrapped.
			rootEntry = (DirectoryNode)fileSystem.getEntry(inode); 
		} catch( IOException e) {			
			logger.error(	new TaskLog4JMsg(taskRun.getTaskRunID(),e.getMessage() ));
			throw new ServerException(strings[35] + incrementalId + strings[27] + setId  + strings[26] + partitionId + strings[2], e);
		}
		
		// The root directory entry is written under the partition id instead of a stored name.
		String rootName = partitionId;
	
		regularFile = new ListFile();
		taskSignal.checkInterrupt();
		entryCount=0;
		// The true flag is used only for this root call; it hands the root's child ids to
		// fileSystem.setOptions.
		writeDirectory(rootName, rootEntry, inode, inodeId, true); // Recursive
		
		if(logger.isDebugEnabled()){
			logger.debug(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[36] +indexStore.getCount() + strings[2]));						
			StorageLogUtil.logTo(indexStore.getBlocks(), logger,25); 			
			logger.debug(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[43] +dataStore.getCount() + strings[2]));						
			StorageLogUtil.logTo(dataStore.getBlocks(), logger,25); 			
			logger.debug(strings[46]  + incrementalHandle.getPosition() +  strings[2]); 			
		}
		
	}finally{
		// Resources close roughly in reverse order of opening: the storage handle, the readers,
		// the incremental handle, the list, the backing file, and finally the layer. Each close
		// has its own try, so one failure is logged and the rest still run.
		if(storageHandle!=null){
			try {
				storageHandle.close();
			} catch (IOException e) {
				logger.error(strings[39],e);
			}
		}
		if(dataStore!=null){
			try {
				dataStore.close();
			} catch (Throwable e) {
				logger.error(strings[38],e);				
			}
		}
		if(indexStore!=null){
			try {
				indexStore.close();
			} catch (Throwable e) {
				logger.error(strings[44],e);
			}
		}
		if(incrementalHandle!=null && fileLayer!=null){
			try {
				fileLayer.getWriter().closeHandle(incrementalHandle);
			} catch (Throwable e) {
				logger.error(strings[34],e);
			}
		}
		
		if(fileList!=null){
			try {
				fileList.close();
			} catch (Throwable e) {
				logger.error(strings[42],e);
			}
		}
		try{
			if(backingFile!=null){
				backingFile.close();
			}
		}catch(Throwable e){
			logger.error(strings[47],e);
		}
		if(fileLayer!=null){								
			try {
				FileLayerCache.getInstance().release(fileLayer);
			} catch (Throwable e) {
				logger.error(strings[49],e);
			}
		}
	}
}
	
/**
 * Returns the list offset written for this inode. When a directory's entry read throws
 * FsException, it logs a warning and returns -1, and the count is still incremented. An
 * IOException aborts the whole walk.
 */
private long writeInode(String name,Inode inode,FsInodeId inodeId) throws ServerException, InterruptedException{
	long offset=-1;
	taskSignal.checkInterrupt();
	int fileType = Extent.getFileType(inode);
	ListFile entry= null;
	// 16384 = directory mode bits (S_IFDIR)
	if (fileType == 16384) {
		try {
			if(logger.isTraceEnabled()){
				logger.trace( strings[9]  + name + strings[2]);
			}
			offset = writeDirectory(name, (DirectoryNode) fileSystem.getEntry(inode), inode, inodeId);
			
		} catch (FsException e) {
			logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[11] + name + strings[1] + inodeId.getId() + strings[7] + e.getMessage() ));			
		}catch (IOException e) {
			throw new ServerException(strings[11] + name + strings[1] + inodeId.getId() + strings[7] + e.getMessage(), e);
		}		
	}else{		
		// 40960 = symbolic link mode bits (S_IFLNK)
		if (fileType == 40960) {
			ListSymLink symlink = new ListSymLink();
			
			TextSource linkSrc = null;
			 
			try {
				// A failed read, including a ClassCastException when the entry is not a
				// TextSource, is wrapped with the link's name.
				linkSrc = (TextSource)fileSystem.getEntry(inode);
			} catch (Exception e) {
				throw new ServerException(strings[10] + name + strings[2], e);
			}
			if (linkSrc == null) {
				throw new ServerException(strings[10] + name + strings[2], new NullPointerException());
			}
			
			symlink.copyFromInode(name, inode, inodeId, linkSrc.getText()); //Copy all the inode data into the symlink.
			entry = symlink;
		} else {			
			// The shared regularFile is overwritten here. Any state fileList needs from it must be
			// consumed by writeFile before the next call.
			regularFile.copyFromInode(Extent.getFileType(inode) , name, inode, inodeId);//Copy all the inode data into the regfile.		
			entry = regularFile;
		}
		offset = fileList.writeFile(entry);	
	}
	entryCount++;
	return offset;
}
	
private long writeDirectory(String name,DirectoryNode directory,Inode inode,FsInodeId inodeId) throws ServerException, InterruptedException {
	return writeDirectory(name, directory, inode, inodeId, false);
}
	
/**
 * Writes the directory entry first, then handles each child in turn: it writes the child
 * (recursing for subdirectories) and appends that child's offset to the directory. For a directory
 * holding file a and subdirectory b, where b holds file c, the order is dir, a, offset(a), b, c,
 * offset(c) into b, then offset(b) into dir. Returns the directory entry's own offset.
 */
private long writeDirectory(String name,DirectoryNode directory,Inode inode,FsInodeId inodeId,  boolean catcheOptions) throws ServerException, InterruptedException {
	taskSignal.checkInterrupt();

	final  Map<String,FsInodeId> children = directory.getEntries(); //ids
	
	if (catcheOptions) {//The root call hands the child ids to the file system.
		fileSystem.setOptions(children);
	}
	// Copying the keys fixes the iteration order. The count passed to copyFromInode includes
	// children that later fail and are written with the missing-entry marker.
	List<String> names = new Vector<String>();
		
	names.addAll(children.keySet());	
	ListDirectory dir = new ListDirectory();
	dir.copyFromInode(name, inode, inodeId, names.size());	
	
	FsInodeId childId = null;
	String childName = null;
	 
	long entryOffset;
	long offset = fileList.writeFile(dir);	
	// For an empty name or the name in strings[8], only the directory entry is written and its
	// children are skipped, although the child count was already recorded.
	if(name.equals("") || name.equals(strings[8])){
		return offset;
	}
	
	Iterator<String> i = names.iterator();
	
	while (i.hasNext()) {
		Inode childNode = null;
		boolean hasError=false;
		childName = i.next();
		try {
			childId = children.get(childName);
			if(logger.isTraceEnabled()){
				logger.trace(strings[6] + childName + strings[4] + childId.getId() + strings[2]);
			}		
			// If a child id or inode is missing, a ServerException is thrown. It is not caught
			// here, so it ends the walk.
			if (childId == null) {
				throw new ServerException(strings[0] + childName + strings[2]);
			}
			childNode = fileSystem.getInode(childId);
			if (childNode == null) {
				throw new ServerException(strings[0] + childName + strings[3] + childId.getId() + strings[2]);
			} 
			
		} catch (FsException e) {
			logger.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[5] + name + strings[1] + inodeId.getId() + strings[7] + e.getMessage()));
			hasError=true;
		} catch (IOException e) {
			throw new ServerException(strings[5] + name + strings[3] + inodeId.getId() + strings[7] + e.getMessage() + "", e);
		}
		if(!hasError){
			entryOffset = writeInode(childName, childNode, childId);
		}else{
			// unsigned 32-bit all-ones marks a missing entry
			entryOffset = 4294967295L;
		}
		// Child offsets are appended in the same order as names, one per child, whether the child
		// succeeded or failed.
		fileList.writeNextInodeOffset(dir, entryOffset);
	}
	return offset;
}
	
/**
 * Does nothing if the file is absent. Otherwise it deletes the file and releases its previous
 * length from the set's quota through a separate tracker. If the delete fails, it throws before
 * releasing any usage. The tracker is disposed on every path once it has been created.
 */
public void replaceFile(final File file ) throws ServerException {
		QuotaTracker quotaTracker = null;
		try {			
			if (file.exists()) {
				quotaTracker = new QuotaTracker(taskSignal, set, true);
				final long len = file.length();
				if (!file.delete()) {
					throw new ServerException(strings[51] + file.getAbsolutePath());
				}
				quotaTracker.releaseUsage(len);
			}			
		} finally {
			if (quotaTracker != null) {
				quotaTracker.dispose();
			}
		}
	}
	
}
