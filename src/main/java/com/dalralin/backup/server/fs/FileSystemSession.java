/*
 * Opens one incremental of a host's partition for reading and answers path and inode lookups on
 * it. open() acquires the partition's file layer from the shared cache and builds a block reader,
 * a block decoder and the incremental's block mapping. It wraps these in a DataFileSystem, using a
 * key when the set uses encryption, and opens the partition's file system over that layer. Most
 * lookup methods throw IllegalStateException until open() has assigned fileSystem. close() closes
 * what open() built and releases the layer to the cache last.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.filelayer.blockfile.BlockReader;
import com.dalralin.backup.server.filelayer.cache2.IndexedRecordFile;
import com.dalralin.backup.server.filelayer.cache3.FileLayerCache;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.freelist.BlockDecoder;
import com.dalralin.backup.server.filelayer.keyfile.PrivateKeyFile;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.DataFileSystem;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileSystemSession {
	protected static Logger logger=Logger.getLogger(FileSystemSession.class.getName());

	// message texts, kept masked and unmasked once when the class loads
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	private Host host;
	private Set set;
	private Partition partition;
	private Incremental incremental;
	/**
	 * When the set uses encryption, open() passes this path's characters to loadPrivateKey; a null
	 * path then fails inside the try and surfaces as ServerException.
	 */
	protected String path;

	protected BlockReader blockReader;
	protected BlockDecoder blockWriter;
	protected IndexedRecordFile blockMapping;
	/**
	 * Assigned in open() before fileSystem.open runs, so it is non-null even when that call threw.
	 */
	protected FileSystem fileSystem;
	protected DataFileSystem layer;
	protected CryptoKey cryptoKey;
	protected PartitionFileLayer fileLayerSession;
	/**
	 * Read only in open(), so it must be set before open() to reach the layer.
	 */
	protected boolean verifyChecksums;

	// each char is XORed with a five-value key that repeats by position
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ maskFor(i));
		}
		return new String(chars).intern();
	}

	/**
	 * Selects the key value by position modulo 5, so positions 2 and 7 use the same value.
	 */
	private static int maskFor(int index) {
		switch (index % 5) {
		case 0:
			return 15;
		case 1:
			return 50;
		case 2:
			return 63;
		case 3:
			return 81;
		default:
			return 116;
		}
	}

	public FileSystemSession(Host host, Set set, Partition partition, Incremental incremental) {
		this(host, set, partition, incremental, null);
	}

	public FileSystemSession(Host host, Set set, Partition partition, Incremental incremental, String path) {
		this.host = host;
		this.set = set;
		this.partition = partition;
		this.incremental = incremental;
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/** Check the checksum of each block read, as a verify does. */
	public void setVerifyChecksums(boolean verifyChecksums) {
		this.verifyChecksums = verifyChecksums;
	}

	public Host getHost() {
		return host;
	}
	public void setHost(Host host) {
		this.host = host;
	}
	public Set getSet() {
		return set;
	}
	public void setSet(Set set) {
		this.set = set;
	}
	public Partition getPartition() {
		return partition;
	}
	public void setPartition(Partition partition) {
		this.partition = partition;
	}
	public Incremental getIncremental() {
		return incremental;
	}
	public void setIncremental(Incremental incremental) {
		this.incremental = incremental;
	}
	
	public void open() throws ServerException {

		// The layer taken from the shared cache here must go back through release, which close()
		// does as its last step.
		fileLayerSession = FileLayerCache.getInstance()
				.acquire(host, set, partition, true);
		blockReader = new BlockReader(fileLayerSession);
		blockWriter = new BlockDecoder(fileLayerSession);
		// The mapping header read for this incremental is later closed in close() through the same
		// writer.
		blockMapping = fileLayerSession.getWriter()
				.readHeader(incremental);
		if(set.isUsingEncryption()){
			try{
				cryptoKey = PrivateKeyFile.loadPrivateKey(set, path.toCharArray());
				layer = new DataFileSystem(blockMapping, blockReader, blockWriter,cryptoKey);
			}catch(Exception e){
				// Any failure, whether from loading the key or from building the layer, becomes a
				// ServerException whose message ends with the cause's message, or with nothing
				// when that message is null.
				throw new ServerException(STRINGS[10]
						+ (e.getMessage() != null ? e.getMessage() : ""), e);
			}
		}else{
			try{
				layer = new DataFileSystem(blockMapping, blockReader, blockWriter);
			}catch(InvalidArgumentException e){
				throw new ServerException(e);
			}
		}
		// Applied after both branches, so checksum checking works the same with or without
		// encryption.
		layer.setVerifyChecksums(verifyChecksums);
		try{
			// The error built below carries the incremental ID, the set ID and the device path.
			fileSystem = partition.getFileSystem();
			fileSystem.open(layer);
		}catch(Exception e){
			throw new ServerException(STRINGS[11]
					+ incremental.getIncrementalID() + STRINGS[9]
					+ set.getSetID() + STRINGS[13]
					+ partition.getDevicePath() + STRINGS[12], e);
		}
	}

	/**
	 * Each step has its own try, so a failure is logged and the later steps still run; only layer
	 * is reset to null, and the other fields keep their references.
	 */
	public void close() {
		if (layer != null) {
			try {
				layer.close();
			} catch (IOException ioe) {
				logger.error(STRINGS[15],
								ioe);
			}
			layer = null;
		}

		if (blockReader != null) {
			try {
				blockReader.close();
			} catch (Throwable error) {
				logger.error(STRINGS[14]
						,error);
			}
		}

		if (blockWriter != null) {
			try {
				blockWriter.close();
			} catch (Throwable error) {
				logger.error(STRINGS[16]
						,error);
			}
		}

		// Needs both the mapping and the session, because the mapping is closed through that
		// session's writer.
		if (blockMapping != null && fileLayerSession != null) {
			try {
				fileLayerSession.getWriter().close(blockMapping);
			} catch (Throwable error) {
				logger.error(
						STRINGS[17],
						error);
			}
		}

		if (fileLayerSession != null) {
			try {
				FileLayerCache.getInstance().release(fileLayerSession);
			} catch (Throwable error) {
				logger.error(STRINGS[18]
						,error);
			}
		}
	}
	/**
	 * Pairs an inode with its data entry so callers get type, size and content stream from one
	 * object; getMode returns what Extent.getFileType gives, not the full mode.
	 */
	public class InodeRef{
		Inode inode;
		FsDataEntry node;
		
		
		public InodeRef(Inode inode,FsDataEntry node){
			this.inode=inode;
			this.node=node;
		}
		
		public int getMode(){
			return Extent.getFileType(inode);
		}
		public long getSize(){
			return inode.getSize();
		}
		public BlockInputStream getDataRef(){
			return node.getData();
		}
	}

	/**
	 * Resolves a path and accepts only regular files; the type check runs before the cast to
	 * FsDataEntry. FsException messages pass through unchanged, while IOException messages get a
	 * prefix.
	 */
	public InodeRef stat(String path) throws ServerException{
		if(path == null){
			throw new ServerException(STRINGS[2]);
		}
		try{
			Inode inode;
			FsInodeId id = fileSystem.resolvePath(path);
			inode =fileSystem.getInode(id);	
			if(Extent.getFileType(inode) != Inode.TYPE_REGULAR){
				throw new ServerException(STRINGS[4]+path+STRINGS[1]);
			}
			FsDataEntry node = (FsDataEntry) fileSystem.getEntry(inode);
			return new InodeRef(inode,node);
		}catch(FsException ie){
			throw new ServerException(ie.getMessage(),ie);
		}catch(IOException ioe){
			throw new ServerException(STRINGS[3]+ioe.getMessage(),ioe);
		}
		
	}
	
	/**
	 * Fetches the entry for an inode and casts it to the requested type with cls.cast, which
	 * throws ClassCastException when the entry is of another kind; only IOException is wrapped.
	 */
	protected FsEntry castNode(Inode entry,Class cls) throws ServerException{
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}
		
		FsEntry an;
		try {
			an = fileSystem.getEntry(entry);
			return (FsEntry) cls.cast(an);
		} catch (IOException e) {
			throw new ServerException(STRINGS[8] + cls.getSimpleName(), e);
		}
	}
	
	/**
	 * Works in two steps: the id becomes an inode through getInodeById, then the inode's entry is
	 * cast to FileAttributes.
	 */
	public FileAttributes getNodeById(FsInodeId id) throws ServerException { 
		Inode inode = getInodeById(id);
		return getNode(inode);
	}
	
	public FileAttributes getNode(Inode inode) throws ServerException { 
		return (FileAttributes) castNode(inode, FileAttributes.class);
	}
	
	public DirectoryNode getDirectoryById(FsInodeId id)  throws ServerException  {
		Inode inode = getInodeById(id);
		return getDirectory(inode);
	}

	public DirectoryNode getDirectory(Inode inode)  throws ServerException  {
		return (DirectoryNode) castNode(inode, DirectoryNode.class);
	}
	
	public FsDataEntry getDataEntryById(FsInodeId id)  throws ServerException  {
		Inode inode = getInodeById(id);
		return getDataEntry(inode);
	}

	public FsDataEntry getDataEntry(Inode inode)  throws ServerException  {
		return (FsDataEntry) castNode(inode, FsDataEntry.class);
	}

	public TextSource getSymlinkById(FsInodeId id)  throws ServerException {
		Inode inode = getInodeById(id);
		return getSymlink(inode);
	}
	
	public TextSource getSymlink(Inode inode)  throws ServerException {
		return (TextSource) castNode(inode, TextSource.class);
	}
	
	public BlockInputStream getFileData(Inode inode) throws ServerException {
		return getDataEntry(inode).getData();
	}
	
	/**
	 * Resolves the path to an id, then reads the data stream of its data entry; unlike stat, it
	 * does not check the file type first.
	 */
	public BlockInputStream getFileDataByPath(String path) throws ServerException {
		
		FsInodeId id = resolvePath(path);
		return getDataEntryById(id).getData();
	}

	public FsInodeId getRootId(){
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}
		return fileSystem.getRootId();
	}
	
	public Inode getInodeById(FsInodeId id) throws ServerException {
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}

		try {
			return fileSystem.getInode(id);
		} catch (IOException e) {
			throw new  ServerException(STRINGS[7], e);
		}
	}
	
	public Inode getInode(FsInodeId id) throws ServerException {
		return getInodeById(id);
	}

	public FileSystem getFileSystem() {
		return fileSystem;
	}

	/**
	 * Splits the path, drops pieces that match a pattern, logs each kept piece at warn level, and
	 * resolves the list through getIdForComponents; both checked failures are wrapped in
	 * ServerException.
	 */
	public FsInodeId resolvePath(String path) throws ServerException{
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}
		List<String> pathComponents=new ArrayList<String>();
		String parts[];
		
		parts = path.split("");
		for(String part:parts){
			if(!part.matches(STRINGS[5])){
				pathComponents.add(part);
			}
		}
		for(String part:pathComponents){
			logger.warn(STRINGS[6]+part);
		}
		try {
			return fileSystem.getIdForComponents(pathComponents);
		} catch (FsException fse) {
			throw new ServerException(fse);
		} catch (IOException e) {
			throw new ServerException(e);
		}
	}
	
	/**
	 * Compares with equals on the root id, so the result depends on how the implementation defines
	 * equality.
	 */
	public Boolean isRoot(FsInodeId id){
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}
		return fileSystem.getRootId().equals(id);
	}
	/**
	 * Hands the directory's entries to setOptions as the option map.
	 */
	public void setRootFrom(DirectoryNode node){
		if (fileSystem == null) {
			throw new IllegalStateException(STRINGS[0]);
		}
		fileSystem.setOptions(node.getEntries());
	}
}
