/*
 * Streams the selected entries of one finished, stored incremental from this server's file layer
 * to a backup agent over an AgentSocket. doWork resolves, in order, the hosts, the set, the
 * partition file system, the partition and the incremental, builds a FileSystemSession over them,
 * and calls runBackup. runBackup opens the socket, performs the handshake, walks the directory
 * tree recursively with backupDirectory, then reads acknowledgements until the agent sends its end
 * code. Each entry sent by backupFile gets a request id recorded in pendingRequests, and the
 * acknowledgement handlers remove that id again. When dryRun is set, no socket is opened and the
 * send helpers write nothing, while the file layer is still read.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.list.checked.CheckedDirectory;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSenderBase;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.util.KeyValueMap;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class BackupWorker extends BaseTaskWorker
{
	// message texts, stored XOR-encoded with a five-character repeating key
	private static final String[] strings = decodeAll(new String[] {
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", ""
	});
	
	private static Logger log = Logger.getLogger(BackupWorker.class);
	/**
	 * Starting size of transferBuffer; readChunk enlarges the buffer when a larger chunk is asked
	 * for.
	 */
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Upper bound on each data chunk backupFile sends; the same value is announced to the agent in
	 * sendHeader.
	 */
	public static final int MAX_CHUNK_SIZE = 32768;
	protected long incrementalId;
	protected long setId;
	protected String deviceName;
	protected File destination;
	protected Host localHost;
	protected Set set;
	protected Partition partition;
	protected Incremental incremental;
	protected FileSystemSession fileLayer = null; 
	protected AgentSocket agentSocket;
	protected AgentProtocol agentProtocol;
	protected boolean fullBackup;
	protected String remotePath;
	protected boolean useLocalHost;
	protected UUID targetHostUUID;
	protected String targetHostName;
	protected Host targetHost;
	protected boolean targetHostCreated;
	protected boolean compressed;
	protected boolean encrypted;
	protected String rootPath;
	protected long bytesTransferred;
	/**
	 * Raised once per backupFile call and used as that entry's request id; every 1000th request
	 * also triggers an acknowledgement poll.
	 */
	protected long requestCounter = 0;
	protected boolean progressLogEnabled = false;
	protected boolean supported = false;
	protected int maxLogEntries = 0;
	protected int loggedEntries = 0;
	protected int suppressedEntries = 0;
	
	private KeepAliveThread keepAliveThread = null;
	/**
	 * Maps a request id, as a boxed Long, to the path sent under it; backupFile adds entries and
	 * handleFileAck and handleErrorAck remove them.
	 */
	protected TreeMap pendingRequests = null;
	/**
	 * The most recently logged exception, kept so that logError can skip an identical exception
	 * that follows it.
	 */
	protected Exception lastError = null;
	private byte[] transferBuffer;
	protected CheckedFileList checkedFileList;
	/**
	 * Read once from a JVM system property; when true, runBackup opens no socket and every send
	 * helper returns without writing.
	 */
	protected final boolean dryRun;
	
	/**
	 * Error counters for the throttled logging in backupDirectory; once they reach the cap they
	 * stop growing and only one limit message is logged.
	 */
	public double directoryErrorCount=0; 
	public double fileErrorCount=0;
	public boolean fileErrorLimitReported=false;
	public boolean directoryErrorLimitReported=false;
	
	/**
	 * Decodes the table in place and returns the same array: each char is XORed with a key chosen
	 * by its position modulo 5, and each result is interned.
	 */
	private static String[] decodeAll(String[] encoded)
	{
		for(int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++)
			{
				int key;
				switch(j % 5)
				{
					case 0:
						key = 119;
						break;
					case 1:
						key = 107;
						break;
					case 2:
						key = 39;
						break;
					case 3:
						key = 51;
						break;
					default:
						key = 3;
						break;
				}
				chars[j] = (char)(chars[j] ^ key);
			}
			encoded[i] = new String(chars).intern();
		}
		return encoded;
	}
	
	/**
	 * Copies the set id, incremental id and device from the checked list, then reads two
	 * configuration options from the control server, so construction contacts that server and
	 * falls back to defaults when the lookup throws ServerException.
	 */
	public BackupWorker(TaskSignal taskSignal,TaskRun taskRun, CheckedFileList checkedFileList)
	{
		super(taskSignal,taskRun);
		transferBuffer = new byte[BUFFER_SIZE];
		this.checkedFileList = null;
		this.checkedFileList = checkedFileList;
		this.setId = this.checkedFileList.getSetID();
		this.incrementalId = this.checkedFileList.getIncrementalID();
		this.deviceName = this.checkedFileList.getDevice();
		
		fullBackup = true;
		useLocalHost = true;
		compressed = false;
		encrypted = false;
		targetHostCreated = false;
		dryRun = Boolean.getBoolean(strings[38]);
		
		this.progressLogEnabled = readProgressLogOption();
		this.supported = checkSupported();
		this.maxLogEntries = readMaxLogEntries();
		this.pendingRequests = new TreeMap();
	}
	
	public BackupWorker(TaskSignal taskSignal,TaskRun taskRun)
	{
		this(taskSignal,taskRun,null);
	}
	
	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any letter case, so any other
	 * value, or a failed lookup, leaves progress logging off.
	 */
	private boolean readProgressLogOption()
	{
		try
		{
			return Boolean.parseBoolean(ControlServerClientFactory.getControlServerClient().getConfigOption(strings[32], strings[53]).getValue());
		}
		catch(ServerException he)
		{
			log.error(strings[52]);
			return false;
		}
	}
	
	private boolean checkSupported()
	{
		return true;
	}
	
	/**
	 * A value of 0 means no limit in logProgress; a failed lookup gives a limit of 100 entries.
	 */
	private int readMaxLogEntries()
	{
		try
		{
			return Integer.parseInt(ControlServerClientFactory.getControlServerClient().getConfigOption(strings[32], strings[33]).getValue());
		}
		catch(ServerException he)
		{
			log.error(strings[34]);
			return 100;
		}
	}

	
	/**
	 * Picks the target host in one of three ways: the local host; a host looked up by UUID; or,
	 * given only a name, a new Host built with a null id, -1 and Quota(-1L). Only the last case
	 * sets targetHostCreated, which runBackup passes on to AgentSocket. Without either UUID or
	 * name, a non-local target is rejected.
	 */
	protected void resolveHosts() throws ServerException
	{
		this.localHost = taskRun.getHost();
		if(useLocalHost)
		{
			this.targetHost = this.localHost;
		}
		else
		{
			if(this.targetHostUUID == null)
			{
				if(this.targetHostName != null)
				{
					this.targetHost = new Host(null, this.targetHostName, -1, new Quota(-1L));
					targetHostCreated = true;
				}
				else
				{
					throw new ServerException(strings[17]);
				}
			}
			else
			{
				try
				{
					this.targetHost = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetByPK(targetHostUUID);
				}
				catch(OMException he)
				{
					throw new ServerException(strings[15] + targetHostUUID + strings[1], he);
				}
				catch(OMNotFoundException hfe)
				{
					throw new ServerException(strings[14] + this.targetHostUUID + strings[16], hfe);
				}
			}
		}
		
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[18] + localHost.getHostName() + strings[13] + this.targetHost.getHostName() + strings[1]));
	}
	
	/**
	 * The lookup is made relative to localHost, so resolveHosts must already have run; both
	 * failures are logged with the task run id before being rethrown.
	 */
	protected void resolveSet() throws ServerException
	{
		try {
			this.set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(this.setId, localHost);
		} catch (OMException e) {
			ServerException he = new ServerException(strings[0], e);
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), he.getMessage()));
			throw he;
		}
		catch(OMNotFoundException e)
		{
			ServerException he = new ServerException(strings[5] + this.setId + strings[3], e);
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), he.getMessage()));
			throw he;
		}
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[2] + this.setId + strings[4] + this.incrementalId + strings[1]));
	}
	
	/**
	 * The File returned for the set's storage disk is kept in destination; on failure the set id
	 * and the cause are logged and the same exception is rethrown.
	 */
	protected void openFileLayer() throws ServerException
	{
		try {
			destination = PartitionFileLayer.openFS(this.localHost, this.set, this.set.getStorageDisk(), true);
		}
		catch(FileLayerException e)
		{
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[54] + this.setId + strings[1]));
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), e.getMessage()));
			throw e;
		}
	}
	
	/**
	 * Uses deviceName from the checked list and localHost; lookup failures become ServerException
	 * with the device name in the message.
	 */
	protected void resolvePartition() throws ServerException
	{
		try {
			this.partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(this.deviceName, localHost);
		} catch (OMException e) {
			throw new ServerException(strings[70] + this.deviceName + strings[1], e);
		}
		catch(OMNotFoundException e)
		{
			throw new ServerException(strings[71] + this.deviceName + strings[3], e);
		}
	}
	
	/**
	 * Needs set and partition from the earlier steps, and refuses an incremental that is not
	 * finished or is partly deleted, so only complete stored data is ever sent.
	 */
	protected void resolveIncremental() throws ServerException
	{
		try {
			this.incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(this.incrementalId, set, partition);
		} 
		catch (OMException e) {
			throw new ServerException(strings[7] + this.incrementalId + strings[9] + this.setId + strings[1], e);
		}
		catch (OMNotFoundException e) {
			throw new ServerException(strings[8] + this.incrementalId + strings[9] + this.setId + strings[3], e);
		}
		
		if(incremental.isIncrementalFinished()==false)
		{
			throw new ServerException(strings[8] + this.incrementalId + strings[10] + this.setId + strings[11] + this.deviceName + strings[12]);
		}
		
		if(incremental.isPartiallyDeleted())
		{
			throw new ServerException(strings[8] + this.incrementalId + strings[10] + this.setId + strings[11] + this.deviceName + strings[6]);
		}
	}
	
	/**
	 * The resolve calls depend on each other's fields and must keep this order; both catch blocks
	 * only add a debug line and rethrow.
	 */
	@Override
	public void doWork() throws ServerException, InterruptedException {
		// Reset on every run, since only resolveHosts sets it and a reused worker could otherwise
		// keep an old value.
		targetHostCreated = false;
		try
		{
			/* start:
			 * 
			 * host lookups,
			 * set and partition lookups 
			 * incremental lookup and status check
			 *  file layer open		
			 */
			resolveHosts();
			resolveSet();
			openFileLayer();
			resolvePartition();
			resolveIncremental();
			
			this.fileLayer = new FileSystemSession(this.localHost, this.set, this.partition, this.incremental);
			// An optional root path narrows the session to a sub-tree before the walk starts.
			if(rootPath != null)
			{
				this.fileLayer.setPath(rootPath);
			}
			taskSignal.checkInterrupt();
			runBackup();
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[35] + this.setId + strings[4] + this.incrementalId + strings[1]));
			taskSignal.checkInterrupt();
		}
		catch(ServerException e)
		{
			if(log.isDebugEnabled())
				log.debug(strings[36]);
			throw e;
		}
		catch(InterruptedException e)
		{
			if(log.isDebugEnabled())
				log.debug(strings[37]);
			throw e;
		}
	}
	
	/**
	 * Each send helper is a no-op in dry-run mode; otherwise agentSocket must have been opened by
	 * runBackup.
	 */
	private void sendBytes(byte []buff) throws ServerException
	{
		if(dryRun)
			return;
		assert(agentSocket != null);
		agentSocket.writeBuffer(ByteBuffer.wrap(buff));
	}
	

	/**
	 * Writes the value as an unsigned 32-bit field, whatever the method name suggests;
	 * sendLongValue is the one that writes a full long.
	 */
	private void sendLong(long value) throws ServerException
	{
		if(dryRun)
			return;
		assert agentSocket != null;
		agentSocket.writeUInt32(value);
	}
	

	private void sendLongValue(long value) throws ServerException
	{
		if(dryRun)
			return;
		assert agentSocket != null;
		agentSocket.writeLong(value);
	}
	
	/**
	 * Writes the int through writeShort.
	 */
	private void sendInt(int i) throws ServerException
	{
		if(dryRun)
			return;
		assert agentSocket != null;
		agentSocket.writeShort(i);
	}

	/**
	 * Runs the transfer only when at least one entry is checked. The socket and file layer are
	 * released in the finally block even on failure, and an error while closing the file layer is
	 * logged, not thrown, so it cannot replace the original exception.
	 */
	private void runBackup() throws ServerException, InterruptedException
	{
		long startTime = System.currentTimeMillis();
		
		bytesTransferred = 0;
		
		if(dryRun)
			log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[50]));
		try
		{
			if(checkedFileList.hasAnyChecked())
			{
				
				fileLayer.open();
				if(dryRun==false)
				{
					try {
						agentSocket = new AgentSocket(this.taskRun.getTask(),this.targetHost, false, targetHostCreated);
					}catch (CryptoException e) {
						throw new ServerException(e);
					}
					this.agentProtocol = new AgentProtocol(agentSocket);
				}
				else
					agentSocket = null;
				
				taskSignal.checkInterrupt();
				performHandshake();
				taskSignal.checkInterrupt();
				
				// The code written before the walk and the one written after it bracket all entry
				// records, so the agent can tell where the stream of entries ends.
				sendLong(3790073327L);
				backupRootDirectory();
				sendLong(3790073328L);

				// Only agents at or above this version are drained. The loop dispatches file and
				// error acknowledgements until the end code arrives, and any other code aborts the
				// backup.
				if(dryRun==false&&agentSocket.isVersionAtLeast(65540L))
				{
					long code = -1;
					while((code = agentSocket.readMessageCode()) != 3790073334L)
					{
						if(code == 3790073337L)
						{
							handleFileAck();
							continue;
						}
						if(code == 3790073336L)
						{
							handleErrorAck();
							continue;
						}
						throw new ServerException(strings[51] + code+"");
					}
				}

				// Reports how many progress lines logProgress held back because of maxLogEntries.
				if(suppressedEntries > 0)
				{
					log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[44] + this.suppressedEntries + strings[46] + this.maxLogEntries+""));
				}
			}
			else
			{
				log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[43]));
			}
		}
		finally
		{
			if (agentSocket != null)
			{
				agentSocket.disconnect();
			}
			if (fileLayer != null)
			{
				try {
					fileLayer.close();
				}catch (Throwable e) {
					log.error(strings[48],e);
				}
			}
		}
		
		long elapsed = System.currentTimeMillis()-startTime;
		
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[49] + Quota.getFriendlyString(bytesTransferred) + strings[47]));
		// Divides bytes by elapsed seconds, for example 10,485,760 bytes over 2000 ms gives
		// 5,242,880 bytes per second.
		double bps = bytesTransferred / (elapsed/1000.0);
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[45] + Quota.getFriendlyBPSString(bps)));
	}
	
	
	/**
	 * Compares two traces element by element. Both null is equal and one null is not, the lengths
	 * must match, and matching null slots are skipped. Class and file names are compared only when
	 * both are present, line numbers are always compared, and the whole elements are compared with
	 * equals when both method names are present.
	 */
	private boolean isSameStackTrace(StackTraceElement[] one, StackTraceElement[] two)
	{
		if ((one != null) && (two == null) ||
				(two != null) && (one == null))
		{
			return false;
		}
		
		if ((one == null) && (two == null))
		{
			return true;
		}
		
		if (one.length != two.length)
		{
			return false;
		}
		
		for (int i = 0; i < one.length; ++i)
		{
			StackTraceElement one2 = one[i];
			StackTraceElement two2 = two[i];
			
			if ((one2 != null) && (two2 == null) ||
					(two2 != null) && (one2 == null))
			{
				return false;
			}
			
			if ((one2 == null) || (two2 == null))
			{
				continue;
			}
			
			String oneClass = one2.getClassName();
			String twoClass = two2.getClassName();
			
			if ((oneClass != null) && (twoClass != null))
			{
				if (!oneClass.equals(twoClass))
				{
					return false;
				}
			}
			
			String oneFile = one2.getFileName();
			String twoFile = two2.getFileName();
			
			if ((oneFile != null) && (twoFile != null))
			{
				if (!oneFile.equals(twoFile))
				{
					return false;
				}
			}
			
			if (one2.getLineNumber() != two2.getLineNumber())
			{
				return false;
			}
			
			String oneMethod = one2.getMethodName();
			String twoMethod = two2.getMethodName();
			
			if ((oneMethod != null) && (twoMethod != null))
			{
				if (!one2.equals(two2))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Two throwables match when their classes, stack traces and whole cause chains match; messages
	 * are not compared, so the same failure at the same place with a different message counts as a
	 * repeat.
	 */
	private boolean isSameThrowable(Throwable one, Throwable two)
	{
		if ((one != null) && (two == null) ||
				(two != null) && (one == null))
		{
			return false;
		}
		
		if ((one == null) && (two == null))
		{
			return true;
		}
		
		if (!one.getClass().equals(two.getClass()))
		{
			return false;
		}
		
		if (!isSameStackTrace(one.getStackTrace(), two.getStackTrace()))
		{
			return false;
		}
		
		if (!isSameThrowable(one.getCause(), two.getCause()))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only consecutive repeats are dropped, because just the last logged exception is remembered:
	 * the sequence A, B, A logs all three.
	 */
	protected void logError(String msg, Exception e)
	{
		if (!isSameThrowable(e, lastError))
		{
			StringBuilder temp = new StringBuilder();
			temp.append(msg);
			temp.append(strings[42]);
			temp.append(ErrorMessages.formatException(e));
			
			log.error(new TaskLog4JMsg(taskRun.getTaskRunID(), temp.toString()), e);
			lastError = e;
		}
	}
	
	/**
	 * A failure to read the root inode aborts the whole backup, unlike per-entry failures further
	 * down, which are only logged.
	 */
	protected void backupRootDirectory() throws ServerException, InterruptedException
	{
		Inode rootInode = null;
		try
		{
			rootInode = this.fileLayer.getInodeById(this.fileLayer.getRootId());
		}
		catch(Exception e)
		{
			throw new ServerException(strings[56] +fileLayer.getRootId().getId() + strings[55]+incrementalId + strings[10] + setId + strings[57] +deviceName + strings[1],e);
		}
		// The root's state and checked directory are both looked up under the key -1, not under
		// the root inode id.
		backupDirectory(fileLayer.getRootId(),"",rootInode,checkedFileList.getDirState(-1L),true);
	}
	
	/**
	 * A parent in state 1 includes every entry below it; otherwise a file is sent only if its
	 * directory is marked all-checked or lists that file name.
	 */
	protected boolean shouldBackupEntry(String fileName, int parentDirState, CheckedDirectory checkedDirectory)
	{
		if(parentDirState == 1)
			return true;
		
		CheckedDirectory checkedDir =  checkedDirectory;
		if(checkedDir != null)
		{
			if(checkedDir.isAllFilesChecked())
				return true;
			if(checkedDir.isFileChecked(fileName))
				return true;
		}
		return false;
	}
	
	/**
	 * A parent in state 1 includes every sub-directory; otherwise any non-zero state recorded for
	 * the child directory makes it a candidate for recursion.
	 */
	protected boolean shouldBackupDirectory(int parentDirState, long inodeId)
	{
		if(parentDirState == 1)
			return true;
		
		if(checkedFileList.getDirState(inodeId) != 0)
			return true;
		return false;
	}

	/**
	 * State 0 skips the directory and its whole sub-tree, and state 1 is passed down unchanged so
	 * no deeper lookups happen. For any other state the per-directory checked list decides which
	 * files go. A failure to read the listing skips the sub-tree after one log line.
	 */
	protected void backupDirectory(FsInodeId inodeId,String path, Inode inode,int parentDirState, boolean rootDir) throws ServerException, InterruptedException
	{
		int dirState = parentDirState;
		// the root directory keeps the state passed in by the caller
		if(parentDirState != 1 && !rootDir)
		{
			dirState = checkedFileList.getDirState(inodeId.getId());
		}
		if(dirState == 0)
			return;
		CheckedDirectory checkedDir = null;
		// A checked directory is needed only in the partial case; in state 1 shouldBackupEntry
		// returns before looking at it.
		if(dirState != 1)
		{
			if(rootDir)
			{
				checkedDir = checkedFileList.getDirectory(-1L);
			}
			else
			{
				checkedDir = checkedFileList.getDirectory(inodeId.getId());
			}
		}
		
		taskSignal.checkInterrupt();
		DirectoryNode entry = null;
		Map dirContents = null;
		
		try
		{
			entry = fileLayer.getDirectory(inode);
			if(rootDir)
			{
				fileLayer.setRootFrom(entry);
			}
			dirContents = entry.getEntries();
		}
		catch(Exception e)
		{

			StringBuilder temp = new StringBuilder();
			temp.append(strings[65] + path + strings[67]);
			temp.append(strings[62]);
			logError(temp.toString(), e);
			return;
		}
		
		try
		{
			// The directory's own record is sent before its children; if that fails, the children
			// are not sent either.
			backupFile(inode,path);
		}
		catch(Exception e)
		{
			// Up to 50 errors are logged one by one, then one in every 5000 counter values, then a
			// single message at the cap. For example, the counter values 0 to 49 are logged, 50 to
			// 4999 are not, and 5000 and 10000 are. logError may still drop a repeat of the last
			// exception.
			if(directoryErrorCount < 50)
			{
				StringBuilder temp = new StringBuilder();
				temp.append(strings[64] + path + strings[61]);
				logError(temp.toString(), e);
				directoryErrorCount++;
			}
			else if(directoryErrorCount < 4.29496729E8 && directoryErrorCount >= 50)
			{
				if(directoryErrorCount % 5000 == 0)
				{
					StringBuilder temp = new StringBuilder();
					temp.append(strings[60]);
					logError(temp.toString(), e);
				}
				directoryErrorCount++;
			}
			if(directoryErrorCount >= 4.29496729E8)
			{
				if(!directoryErrorLimitReported)
				{
					StringBuilder temp = new StringBuilder();
					temp.append(strings[68]);
					logError(temp.toString(), e);
					directoryErrorLimitReported = true;
				}
			}
			return;
		}
		
		taskSignal.checkInterrupt();
		java.util.Set contentSet = dirContents.keySet();
		Iterator contentSetIter = contentSet.iterator();
		while(contentSetIter.hasNext())
		{
			taskSignal.checkInterrupt();
			String fileName = (String)contentSetIter.next();
			// Empty names and the fixed name in the string table are skipped and never sent.
			if(fileName.equals(""))
			{
				continue;
			}
			if(fileName.equals(strings[66]))
			{
				continue;
			}
			// The path is the plain concatenation of the parent path and the entry name; this line
			// adds no separator.
			String filePath = path + fileName;
			// The values of the directory map are cast to FsInodeId, so each entry must map to an
			// inode id.
			FsInodeId fileNodeId = (FsInodeId) dirContents.get(fileName);
			/* Read inode */
			Inode fileNode = null;
			try
			{
				fileNode = fileLayer.getInodeById(fileNodeId);
			}
			catch(Exception e)
			{
				StringBuilder temp = new StringBuilder();
				temp.append(strings[63] + filePath + strings[67]);
				temp.append(strings[62]);
				logError(temp.toString(), e);
				continue;
			}
			// 16384 is the directory inode type
			if(Extent.getInodeType(fileNode) != 16384)
			{
				// Files are checked against the current directory's list, while directories are
				// checked against their own recorded state.
				if(!shouldBackupEntry(fileName,dirState, checkedDir))
				{
					continue;
				}
			}
			else
			{
				if(!shouldBackupDirectory(dirState, fileNodeId.getId()))
				{
					continue;
				}
			}
				
			if(Extent.getInodeType(fileNode) != 16384)
			{
				try
				{
					backupFile(fileNode, filePath);
				}
				catch(Exception e)
				{
					// Same throttling as the directory errors above, counted separately; here the
					// reported flag is set before the message is logged.
					if(fileErrorCount < 50)
					{
						StringBuilder temp = new StringBuilder();
						temp.append(strings[59] + filePath + strings[61]);
						logError(temp.toString(), e);
						fileErrorCount++;
					}
					else if(fileErrorCount < 4.29496729E8 && fileErrorCount >= 50)
					{
						if(fileErrorCount % 5000 == 0)
						{
							StringBuilder temp = new StringBuilder();
							temp.append(strings[69]);
							logError(temp.toString(), e);
						}
						fileErrorCount++;
					}
					if(fileErrorCount >= 4.29496729E8)
					{
						if(!fileErrorLimitReported)
						{
							fileErrorLimitReported = true;
							StringBuilder temp = new StringBuilder();
							temp.append(strings[58]);
							logError(temp.toString(), e);
						}
					}
					continue;
				}
			}
			else
			{
				StringBuilder dirPath = new StringBuilder(filePath);
				dirPath.append("");
				// The recursion depth follows the directory depth, and the child inherits this
				// directory's state as its parent state.
				backupDirectory(fileNodeId,dirPath.toString(), fileNode,dirState,false);
			}
		}
	}

	/**
	 * Ids that are no longer pending, such as ones already acknowledged, are read and dropped
	 * without a progress line.
	 */
	private void handleFileAck() throws ServerException
	{
		long reqId = agentSocket.readLong();
		String file = (String)pendingRequests.remove(new Long(reqId));
		if(file != null)
		{
			this.logProgress(file);
		}
		
	}
	
	/**
	 * The agent's message is logged only for a pending id, but the id is returned in every case,
	 * so pollAcks can compare it with the current request.
	 */
	private long handleErrorAck() throws ServerException
	{
		long reqId = agentSocket.readLong();
		String message = agentSocket.readString();
		Object value = pendingRequests.remove(new Long(reqId));
		if(value != null)
		{
			log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), message));
		}
		return reqId;
	}
	
	/**
	 * Reads until chunkSize bytes arrive or the stream ends, asking each time only for the
	 * remaining count at the current offset. For example, 32768 wanted and 20000 read first, the
	 * next call asks for 12768 at offset 20000. The returned buffer wraps the shared
	 * transferBuffer, so it must be sent before the next call overwrites it.
	 */
	private ByteBuffer readChunk(int chunkSize,  BlockInputStream in) throws IOException
	{
		int byteCount = 0;
		int read = 0;
		if(transferBuffer.length < chunkSize)
		{
			transferBuffer = new byte[chunkSize];
		}
		while(chunkSize > 0)
		{
			read = in.read(transferBuffer, byteCount, chunkSize);
			
			if(read == -1)
			{
				break;
			}
			byteCount += read;
			chunkSize -= read;
		}
		
		return ByteBuffer.wrap(transferBuffer,0,byteCount);
	}
	
	/**
	 * Does nothing unless the progress option is on. With a limit set, lines past it only raise
	 * suppressedEntries; for an incremental, not full, backup the remote path is put in front of
	 * the entry path.
	 */
	private void logProgress(String path)
	{
		if(progressLogEnabled == false)
			return;
		
		if(maxLogEntries == 0 || loggedEntries < maxLogEntries)
		{
			StringBuilder temp = new StringBuilder();
			temp.append(strings[40]);
			if(fullBackup)
			{
				temp.append(path);
			}
			else
			{
				temp.append(remotePath);
				temp.append(path);
			}
			temp.append(strings[39]);
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), temp.toString()));
			loggedEntries++;
			return;
		}
		
		if(loggedEntries >= maxLogEntries)
		{
			suppressedEntries++;
		}
	}
	
	
/**
 * Writes a fixed code to the socket every 10 seconds while backupFile waits for getFileData. run
 * holds the monitor, and wait releases it, so stopKeepAlive can enter, set the flag and notify;
 * the flag is checked after each wake so no write follows a stop. A write failure ends the thread
 * quietly, and interrupts are ignored.
 */
private class KeepAliveThread extends Thread
{
	private AgentSocket socket;
	private boolean stopRequested;
	public KeepAliveThread(AgentSocket socket)
	{
		this.socket = socket;
		stopRequested = false;
	}
	@Override
	public synchronized void run()
	{
		try
		{
			while (!stopRequested)
			{
				try
				{
					wait(10000);
				}
				catch(InterruptedException ie) {}
				if(!stopRequested)
				{
					socket.writeUInt32(3790071289L);
				}
			}
		}
		catch(ServerException e) {}
	}
	public synchronized void requestStop()
	{
		stopRequested = true;
	}
}

private void startKeepAlive()
{
	keepAliveThread = new KeepAliveThread(agentSocket);
	keepAliveThread.start();
}

/**
 * join makes sure the keep-alive thread has finished before backupFile writes to the socket again,
 * so the two never write at the same time.
 */
private void stopKeepAlive()
{
	if(keepAliveThread != null)
	{
		synchronized(keepAliveThread)
		{
			keepAliveThread.requestStop();
			keepAliveThread.notify();
		}
		try
		{
			keepAliveThread.join();
		}
		catch(InterruptedException ie) {}
		keepAliveThread = null;
	}
}

/**
 * Reads only while the socket reports data ready, handling file and error acknowledgements. It
 * returns the id of the last error acknowledgement read, or -1 if there was none; any other code
 * aborts the backup.
 */
private long pollAcks() throws ServerException
{
	long reqId = -1;
	while(agentSocket.checkReadable())
	{
		long ack = agentSocket.readMessageCode();
		if(ack == 3790073337L)
		{
			handleFileAck();
		}
		else if(ack == 3790073336L)
		{
			reqId = handleErrorAck();
		}
		else
		{
			throw new ServerException(strings[41] + ack+"");
		}
	}
	return reqId;
}

	/**
	 * Sends one entry as a begin code, a 32-bit attribute length, the attribute bytes, a code, and
	 * the request id as a long. Then come data chunks for regular files or the target bytes for a
	 * symbolic link, and two closing codes. Every failure except UncheckedInterruptedException is
	 * wrapped as a ServerException carrying the path, which backupDirectory then counts.
	 */
	private void backupFile(Inode file, String path) throws ServerException, InterruptedException
	{
		taskSignal.checkInterrupt();
		requestCounter++;
		
		if(log.isDebugEnabled())
			log.debug(strings[31] + path);
			
		try
		{
			boolean pollSent = false;
			
			if((requestCounter % 1000) == 0)
			{
				pollAcks();
			}
			
			int fileType = Extent.getInodeType(file);
			if(dryRun==false)
			{
				agentSocket.writeUInt32(3790073329L);
			}
			
			KeyValueMap attributes = new KeyValueMap();
			
			// The attributes map is handed to the visitor and only measured and serialized after
			// this call returns.
			file.setTaskWorker(new AttributeVisitor(path, attributes, fileLayer));
			
			int attributesLength = attributes.serializedLength();
			sendLong(attributesLength);
			byte [] temp = new byte[attributesLength];
			ByteBuffer tempBuffer = ByteBuffer.wrap(temp);
			attributes.serialize(tempBuffer,0);
			if(dryRun==false)
			{
				agentSocket.writeBuffer(tempBuffer);
			}
			
			sendLong(3790073331L);
			sendLongValue(requestCounter);

			// Registered before any data goes out, so an acknowledgement read during the transfer
			// can find this path; the long is autoboxed to match the Long keys used by the
			// handlers.
			pendingRequests.put(requestCounter,path);
			long totalBytesRead = 0;
			
			long requestResult = -1;
			// 32768 is the regular file inode type
			if(fileType == 32768)
			{
				int bytesRead = 0;
				long bytesLeft = file.getSize();
				int pollInterval = 3200;
				long chunks = 0;
		
				BlockInputStream in = null;
				// An empty file opens no stream and sends no chunks; the keep-alive runs only
				// while the stream is being opened.
				if(bytesLeft > 0)
				{
					startKeepAlive();
					try
					{
						in = fileLayer.getFileData(file);
					}
					finally
					{
						stopKeepAlive();
					}
				}
				
				while(bytesLeft > 0)
				{
					taskSignal.checkInterrupt();
					chunks++;
					
					// Every 3200 chunks, about 100 MiB at 32768 bytes each, pending
					// acknowledgements are read. An error for the current request stops sending
					// its remaining data.
					if((chunks % pollInterval) == 0)
					{
						long pollResult = pollAcks();
						if(pollResult == requestCounter)
						{
							pollSent = true;
							break;
						}
					}
				
					// For example, 70000 bytes left gives chunks of 32768, 32768 and 4464.
					int chunkSize = (int)Math.min(bytesLeft, (long)MAX_CHUNK_SIZE);
					
					ByteBuffer buff = readChunk(chunkSize, in);
					bytesRead = buff.remaining();
					
					if(log.isDebugEnabled())
						log.debug(strings[20] + bytesRead+strings[19]+path+"");
					
					if(bytesRead < 0)
					{
						log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[23]+bytesLeft+strings[29]+transferBuffer.length+strings[25]+MAX_CHUNK_SIZE+strings[21]+bytesRead));
						break;
					}
					
					sendLong(3790073335L);
					sendLongValue(requestCounter);
					sendLong(bytesRead);
					
					if(dryRun==false)
					{
						agentSocket.writeBuffer(buff);
					}
				
					totalBytesRead += bytesRead;
					bytesLeft -= bytesRead;
				}
				
				bytesTransferred += totalBytesRead;
				
				// The size check is skipped when the agent already rejected this file
				// mid-transfer; otherwise a short read fails the entry.
				if(pollSent==false && totalBytesRead != file.getSize())
				{
					throw new ServerException(strings[30] + path + strings[22]  + totalBytesRead + strings[27] + file.getSize()+"");
				}
			}
			
			// 40960 is the symbolic link inode type
			if(fileType == 40960)
			{
				// The target is encoded with the charset named in the string table, and no length
				// is written in front of it here.
				sendBytes(fileLayer.getSymlink(file).getTarget().getBytes(strings[26]));
			}
			
			sendLong(3790073332L);
			sendLong(3790073330L);
		}
		catch(UncheckedInterruptedException e)
		{
			log.warn(new TaskLog4JMsg(taskRun.getTaskRunID(), new StringBuilder().append(strings[24]).append(path).append(strings[1]).toString()).toString());
			throw e;
		}
		catch(Exception e)
		{
			throw new ServerException(strings[28] + path + strings[1], e);
		}
		
	}
	
	/**
	 * In dry-run mode only the log line is written. Otherwise the header is flushed, and the reply
	 * must carry status 4 and the accept code; two other codes get their own messages, and
	 * anything else aborts.
	 */
	private void performHandshake() throws ServerException
	{
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), strings[74] + this.set.getSetID() + strings[4] + this.incremental.getIncrementalID() + strings[72] + incremental.getTimeIncrementalCreated() + strings[1]));
		if(dryRun==false)
		{
			sendHeader();
			agentProtocol.flush();
			try {
				agentProtocol.readResponse();
			}catch (CryptoException e) {
				throw new ServerException(e);
			}
			
			if(agentProtocol.readStatus() != 4)
				throw new ServerException(strings[73]);
			long code = agentProtocol.readCode();
			
			if(code == 3790071286L)
			{
				throw new ServerException(strings[77]);
			}
			
			if(code == 3790071280L)
			{
				throw new ServerException(strings[76]);
			}
			
			if(code != 3790071281L)
			{
				throw new ServerException(strings[75] + code+strings[1]);
			}
		}
	}
	
	/**
	 * The agent reads these fields in this fixed order, so adding or moving one changes the wire
	 * format. Full backups, and those without a remote path, send 0 in place of the path, and the
	 * creation time is sent as its string length followed by its bytes.
	 */
	protected void sendHeader() throws ServerException
	{
		agentProtocol.begin();
		agentProtocol.write(getProtocolId());
		agentProtocol.write(set.getSetID());
		agentProtocol.write(incremental.getIncrementalID());
		agentProtocol.write(partition.getFSType());
		agentProtocol.writeFlag(fullBackup);
		if(fullBackup || remotePath == null)
		{
			agentProtocol.write(0L);
		}
		else
		{
			agentProtocol.writeField(remotePath.getBytes());
		}
		agentProtocol.writeField(incremental.getDevice().getDevicePath().getBytes());
		agentProtocol.write(incremental.getTimeIncrementalCreated().toString().length());
		agentProtocol.write(incremental.getTimeIncrementalCreated().toString().getBytes());
		agentProtocol.write((long)MAX_CHUNK_SIZE);
		agentProtocol.writeFlag(encrypted);
		agentProtocol.writeFlag(compressed);
	}

	/**
	 * Kept protected so a subclass can announce a different protocol id in the header.
	 */
	protected long getProtocolId()
	{
		return 3790073326L;
	}

	public UUID getTargetHostUUID() {
		return targetHostUUID;
	}

	public void setTargetHostUUID(UUID targetHostUUID) {
		this.targetHostUUID = targetHostUUID;
	}

	public String getTargetHostName() {
		return targetHostName;
	}

	public void setTargetHostName(String targetHostName) {
		this.targetHostName = targetHostName;
	}
	
	public boolean isUseLocalHost() {
		return useLocalHost;
	}
	
	public void setUseLocalHost(boolean useLocalHost) {
		this.useLocalHost = useLocalHost;
	}
	
	/**
	 * Must be called before doWork, since resolveHosts reads all three values.
	 */
	public void setTarget(boolean useLocal, UUID targetHostUUID, String targetHostName)
	{
		setUseLocalHost(useLocal);
		setTargetHostUUID(targetHostUUID);
		setTargetHostName(targetHostName);
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}
	
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	/**
	 * Must be set before doWork: the root path is applied to the session there, and the encryption
	 * flag is sent in the header.
	 */
	public void setEncryptedRoot(boolean isEncrypted, String rootPath)
	{
		setEncrypted(isEncrypted);
		setRootPath(rootPath);
	}
	
	public boolean isCompressed() {
		return compressed;
	}
	
	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}
	
	public boolean isFullBackup() {
		return fullBackup;
	}
	
	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}
	
	/**
	 * remotePath is sent in the header only when fullBackup is false, and it is also put in front
	 * of progress lines in that case.
	 */
	public void setFullBackupAndPath(boolean fullBackup, String remotePath)
	{
		setFullBackup(fullBackup);
		setRemotePath(remotePath);
	}
	
	public String getRemotePath() {
		return remotePath;
	}
	
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	
	/**
	 * Returns a sender whose flush and write methods all do nothing, built with a null first
	 * argument and the current encryption flag.
	 */
	private AgentSenderBase createNoOpSender()
	{
		return new AgentSenderBase(null, MAX_CHUNK_SIZE, encrypted, null)
		{
			private void noOp()
			{
			}
			@Override
			public void flush() throws ServerException { noOp(); }
			@Override
			public void write(byte[] data, int offset, int length) throws ServerException { noOp(); }
			@Override
			public void write(byte[] data) throws ServerException { noOp(); }
			@Override
			public void writeInt(int value) throws ServerException { noOp(); }
			@Override
			public void writeLong(long value) throws ServerException { noOp(); }
			@Override
			public void writeLongValue(long value) throws ServerException { noOp(); }
		};
	}
}
