/*
 * Serves every worker request inside the local JVM and keeps no per-call state. Task calls first
 * give the task its run record, cleanup flag and, for set tasks, the passphrase, then delegate to
 * the TaskCronManager singleton. Browse calls build a fresh tree, grid or report builder for each
 * request from the user, host and passphrase given. Disk and path calls go through java.io.File,
 * DiskUtil or NativeDisk. Most failures are wrapped into ServerException, using message texts
 * chosen by index from the static STRINGS table.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.cron.TaskCronManager;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.keyfile.KeyPairFile;
import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.part.PartitionTableReader;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMDataFile;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.util.DiskUtil;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.CheckedPathCollector;
import com.dalralin.backup.server.web.browser.util.FileBrowserTree;
import com.dalralin.backup.server.web.browser.util.FileListGridBuilder;
import com.dalralin.backup.server.web.browser.util.FsSession;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.backup.server.web.report.MysqlIncrementalReport;
import com.dalralin.backup.server.web.report.MysqlTreeBuilder;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class WorkerServerClientImpl extends ClusterNodeClientImpl
		implements
			WorkerServerClient {
	private static Logger logger = Logger
			.getLogger(WorkerServerClientImpl.class.getName());

	/**
	 * Message table filled once at class load; each log line and exception below picks its text by
	 * fixed index.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// XOR-decodes a stored literal with a repeating five-value key.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 1;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * A passphrase is set only on TaskForSet tasks, since other tasks carry none. Run record and
	 * cleanup flag are set before runLocally so the manager receives a fully prepared task.
	 */
	@Override
	public long queueTask(TaskRun taskRun, Host masterServer, Task ts, ScheduledTask schedTask, boolean retryTask,
			String encryptionPassphrase, boolean runCleanup) {
		if (ts instanceof TaskForSet) {
			((TaskForSet) ts).setPassphrase(encryptionPassphrase);
		}

		ts.setTaskRun(taskRun);
		ts.setRunCleanup(runCleanup);

		return TaskCronManager.getInstance().runLocally(taskRun, masterServer, ts, schedTask, retryTask);
	}

	@Override
	public double getLoad(int queueType) throws ServerException {
		return TaskCronManager.getInstance().getQueueLoad(queueType);
	}

	/**
	 * Same preparation as queueTask, but the task goes to runTaskNow and the boolean result is
	 * returned as is.
	 */
	@Override
	public boolean runNewTask(int rank, Task ts, TaskRun taskRun, String encryptionPassphrase, boolean runCleanup)
			throws ServerException {
		if (ts instanceof TaskForSet) {
			((TaskForSet) ts).setPassphrase(encryptionPassphrase);
		}
		ts.setTaskRun(taskRun);
		ts.setRunCleanup(runCleanup);

		return TaskCronManager.getInstance().runTaskNow(ts);
	}

	@Override
	public Task cancelTask(long id, int queue, String key, String display, boolean cancel) throws ServerException {
		return TaskCronManager.getInstance().cancelTask2(id, queue, key, display, cancel);
	}

	/**
	 * Each database-tree call creates a new MysqlTreeBuilder bound to the user and host, so no
	 * tree state survives between calls.
	 */
	@Override
	public Tree getRootDBTree(User user, Host host, boolean replication) throws ServerException {
		MysqlTreeBuilder mtf = new MysqlTreeBuilder(user, host);
		return mtf.buildTree(replication);
	}

	@Override
	public Tree getRootTree(User user, Host machine, boolean simpleTree, String encryptionPassphrase)
			throws ServerException {
		FileBrowserTree fbt = new FileBrowserTree(user, machine, encryptionPassphrase);
		return fbt.buildTree(simpleTree);
	}

	@Override
	public Tree getRootTree(User user, Host machine, OptionSet optionSet, String encryptionPassphrase)
			throws ServerException {
		FileBrowserTree fbt = new FileBrowserTree(user, machine, encryptionPassphrase);
		return fbt.buildTreeWithOptions(optionSet);
	}

	@Override
	public Tree getLeafDBTree(User user, Host host, Document doc, String selectedPath, int replicationStatus)
			throws ServerException {
		MysqlTreeBuilder mtf = new MysqlTreeBuilder(user, host);
		return mtf.buildXmlTree(doc, selectedPath, replicationStatus);
	}

	@Override
	public Tree getSetLeafTree(User user, Host host, String xmlPath) throws ServerException {
		MysqlTreeBuilder mtf = new MysqlTreeBuilder(user, host);
		return mtf.buildSetsTree(xmlPath);
	}

	@Override
	public Tree getIncrementalLeafTree(User user, Host host, String xmlPath) throws ServerException {
		MysqlTreeBuilder mtf = new MysqlTreeBuilder(user, host);
		return mtf.buildIncrementalsTree(xmlPath);
	}

	@Override
	public Document loadDocument(User user, Host host, String uuid) throws ServerException {
		// The single-uuid overload uses loadDocument, while the windowed one below uses
		// fetchDocument with start and limit.
		MysqlIncrementalReport report = new MysqlIncrementalReport(user, host);
		return report.loadDocument(uuid);
	}

	@Override
	public Document loadDocument(User user, Host host, String uuid, long start, long limit) throws ServerException {
		MysqlIncrementalReport report = new MysqlIncrementalReport(user, host);
		return report.fetchDocument(uuid, start, limit);
	}

	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String selectedPath,
			int currentPageOffset, boolean reverseOrder, String encryptionPassphrase) throws ServerException {
		// The browser is bound to the set's host, and paging and ordering arguments are forwarded
		// unchanged to buildDeviceTree.
		FileBrowserTree fbt = new FileBrowserTree(user, set.getHost(), encryptionPassphrase);
		return fbt.buildDeviceTree(set, baseDevice, selectedPath, currentPageOffset, reverseOrder);
	}

	@Override
	public Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice baseDevice, String selectedPath,
			OptionSet optionSet, String encryptionPassphrase) throws ServerException {
		FileBrowserTree fbt = new FileBrowserTree(user, set.getHost(), encryptionPassphrase);
		return fbt.buildDeviceTreeWithOptions(set, baseDevice, selectedPath, optionSet);
	}

	@Override
	public Tree getLeafTree(User user, Incremental incremental, String selectedPath, int currentPageOffset,
			String encryptionPassphrase) throws ServerException {
		// The incremental's device is cast to Partition, so an incremental whose device is another
		// BaseDevice type makes this throw ClassCastException.
		FileBrowserTree fbt = new FileBrowserTree(user, incremental.getHost(), encryptionPassphrase);
		return fbt.buildPartitionTree(incremental.getSet(), (Partition) incremental.getDevice(), incremental,
				selectedPath, currentPageOffset);
	}

	@Override
	public Tree getLeafTree(User user, Incremental incremental, String selectedPath, OptionSet optionSet,
			String encryptionPassphrase) throws ServerException {
		FileBrowserTree fbt = new FileBrowserTree(user, incremental.getHost(), encryptionPassphrase);
		return fbt.buildPartitionTreeWithOptions(incremental.getSet(), (Partition) incremental.getDevice(), incremental,
				selectedPath, optionSet);
	}

	@Override
	public Grid getGrid(User user, Incremental incremental, String encryptionPassphrase, int currentPageOffset,
			String selectedPath, CheckedFileList checkedFileList, String encryptionAlgorithm)
			throws ServerException {
		// The grid builder gets the host from the incremental and the last argument as its
		// constructor's third value. The passphrase, page offset, path and checked list go to
		// createGrid.
		FileListGridBuilder flgb = new FileListGridBuilder(user, incremental.getHost(), encryptionAlgorithm);
		return flgb.createGrid(incremental.getSet(), (Partition) incremental.getDevice(), incremental,
				encryptionPassphrase, currentPageOffset, selectedPath, checkedFileList);
	}

	@Override
	public Long getUsedDiskSizeFromPartitionTable(User user, Host machine, Disk disk, Long blockSize,
			Long disksize) throws ServerException {
		return PartitionTableReader.computeImageSize(machine, disk, blockSize, disksize);
	}

	@Override
	public CheckedFileListPaths getCheckedFileListPaths(Host machine, Set set, Partition partition,
			Incremental incremental, String encryptionPassphrase, CheckedFileList checkedFileList)
			throws ServerException {
		// The collector is built per request from all six inputs, and its getPaths result is
		// returned directly.
		CheckedPathCollector collector = new CheckedPathCollector(machine, set, partition, incremental,
				encryptionPassphrase, checkedFileList);
		return collector.getPaths();
	}

	@Override
	public Collection getNativeDiskInfoForAllDiskVolumes() throws ServerException, NativeException {
		return DiskUtil.getNativeDiskInfoForAllDiskVolumes();
	}

	@Override
	public NativeDiskInfo getNativeDiskInfo(String mountPoint)
			throws ServerException, NativeException, VolumeNotFoundException {
		return DiskUtil.getNativeDiskInfo(mountPoint);
	}

	/**
	 * Answers true only when the volume is found and reports a valid type. A NativeException is
	 * logged with its stack trace, and a missing volume is logged with the mount point. Both cases
	 * return false instead of throwing.
	 */
	@Override
	public boolean isNativeDiskAccessible(String mountPoint) throws ServerException {
		boolean r = false;
		try {
			NativeDisk volume = NativeDisk.getVolume(mountPoint);
			if (volume.isValidType()) {
				r = true;
			}
		} catch (NativeException e) {
			logger.error(
					STRINGS[14] + mountPoint + STRINGS[13] + e.getMessage(),
					e);
		} catch (VolumeNotFoundException e) {
			logger.error(
					STRINGS[12] + mountPoint);
		}
		return r;
	}

	@Override
	public boolean pathExists(String path) throws ServerException {
		File f = new File(path);
		return f.exists();
	}

	@Override
	public boolean pathIsAbsolute(String path) throws ServerException {
		File f = new File(path);
		return f.isAbsolute();
	}

	@Override
	public boolean pathIsDirectory(String path) throws ServerException {
		File f = new File(path);
		return f.isDirectory();
	}

	/**
	 * File.mkdirs returns false when the directory already exists as well as when creation fails,
	 * so calling this on an existing directory throws ServerException.
	 */
	@Override
	public boolean createPath(String path) throws ServerException {
		File f = new File(path);
		try {
			boolean r = f.mkdirs();
			if (!r) {
				throw new ServerException(STRINGS[7]);
			}
			// The debug line is reached only when mkdirs returned true; the level check skips
			// building the string when debug is off.
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[6] + r
						+ STRINGS[9] + f.getAbsolutePath());
			}
			return r;
		} catch (SecurityException e) {
			// A SecurityException from mkdirs is rethrown as ServerException with only its message
			// appended; the cause is not attached here.
			throw new ServerException(STRINGS[8] + e.getMessage());
		}
	}

	@Override
	public String getAbsolutePath(String path) throws ServerException {
		File f = new File(path);
		return f.getAbsolutePath();
	}

	@Override
	public boolean isDuplicateTask(TaskRun taskRun, Task ts, ScheduledTask scheduledTask)
			throws ServerException, OMException {

		// The run record is attached before the duplicate check; the host for the check is taken
		// from taskRun, not from the task.
		ts.setTaskRun(taskRun);
		return TaskCronManager.getInstance().isDuplicateTask2(taskRun.getHost(), ts, scheduledTask);
	}

	@Override
	public int startCrontab() throws ServerException {
		try {
			TaskCronManager.getInstance().start();
			return 0;
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	@Override
	public int shutdownCrontab() throws ServerException {
		TaskCronManager.getInstance().shutdownDefault();
		return 0;
	}

	@Override
	public boolean isInRunningTasks(long taskRunId) throws ServerException {
		return TaskCronManager.getInstance().isTaskRunning(taskRunId);
	}

	/**
	 * Opens a file-system session on the incremental and looks up the path. It returns the inode
	 * id, or -999 when lookupPath returns null. FsException and IOException become ServerException
	 * with the same message.
	 */
	@Override
	public long getInodeNumberForPath(String path, Incremental incremental) throws ServerException {
		FsSession session = null;;
		try {
			session = new FsSession(incremental, null);
			session.open();
			FsInodeId inodeId = session.getFileSystem().lookupPath(path);
			if (inodeId != null) {
				return inodeId.getId();
			}

			return -999;

		} catch (FsException e) {
			throw new ServerException(STRINGS[10], e);
		} catch (IOException e) {
			throw new ServerException(STRINGS[10], e);
		} finally {
			// The session is closed on every exit once it exists. It stays null only if the
			// FsSession constructor itself throws.
			if (session != null) {
				session.close();
			}
		}
	}

	/**
	 * Loads the set's key pair with the old passphrase, then re-encrypts only the private key with
	 * the new one and writes it through a new KeyPairFile for the set. Returns 0 on success.
	 * Crypto, file-layer and IO failures become ServerException with the cause attached.
	 */
	@Override
	public int changeEncryptionPassphrase(String oldPass, String newPass, Set set) throws ServerException {
		try {
			KeyPair keyPair = KeyPairFile.loadKeyPair(set, oldPass.toCharArray());
			PrivateKey pK = keyPair.getPrivate();
			byte[] b = CipherUtil.encryptPrivateKey(pK, newPass.toCharArray());

			KeyPairFile keyPairFile2 = new KeyPairFile(set);
			keyPairFile2.write(b);
			keyPairFile2.close();
			return 0;
		} catch (CryptoException e) {
			throw new ServerException(STRINGS[15] + e.getMessage(), e);
		} catch (FileLayerException e) {
			throw new ServerException(STRINGS[15] + e.getMessage(), e);
		} catch (IOException e) {
			throw new ServerException(STRINGS[15] + e.getMessage(), e);
		}
	}

	@Override
	public boolean writeTestFile(String absolutePath, String content) throws ServerException {

		try {
			File f = new File(absolutePath);
			// Append flag false truncates any existing file; FileWriter encodes with the platform
			// default charset.
			FileWriter writer = new FileWriter(f, false);
			writer.write(content);
			writer.close();
			return true;
		} catch (IOException e) {
			throw new ServerException(STRINGS[16] + e.getMessage(), e);
		}
	}

	/**
	 * Only the first line is read and compared with content. Both the unreadable-file and mismatch
	 * ServerExceptions are caught by the second catch and rethrown with the STRINGS[4] prefix, so
	 * every failure reaches the caller under one prefix.
	 */
	@Override
	public boolean checkTestFile(String absolutePath, String content) throws ServerException {
		try {
			File testFile = new File(absolutePath);
			if (!testFile.canRead()) {
				throw new ServerException(STRINGS[0] + absolutePath
						+ STRINGS[1]);
			}
			FileInputStream fis = new FileInputStream(testFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String line = bufferedReader.readLine();
			bufferedReader.close();

			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[2] + content);
				logger.debug(STRINGS[5] + line);
			}
			if (!line.equals(content)) {
				throw new ServerException(STRINGS[3]);
			}

		} catch (IOException e) {
			throw new ServerException(STRINGS[4] + e.getMessage(), e);
		} catch (ServerException e) {
			throw new ServerException(STRINGS[4] + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * The boolean from File.delete is not consulted, so the method returns true unless a
	 * SecurityException is thrown.
	 */
	@Override
	public boolean deleteTestFile(String absolutePath) throws ServerException {
		try {
			File f = new File(absolutePath);
			f.delete();
			return true;
		} catch (SecurityException e) {
			throw new ServerException(STRINGS[11] + e.getMessage(), e);
		}
	}

	/**
	 * Checks in two passes: data files recorded for the disk, then sets stored on it. Each fetched
	 * object gets newPath as its disk path before its file or directory is tested, and each result
	 * is ANDed into success. An OMNotFoundException leaves success untouched, so a disk with no
	 * records in either query yields true. For example, a present data file but a missing set
	 * directory gives true & false = false.
	 */
	@Override
	public boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException {
		boolean success = true;
		try {
			Iterator<OMDataFile> iter = PeerClientFactory.getPeerClientFactory().getOmDataFilePeerClient()
					.doGetByDisk(storageDisk, 0, 1).iterator();
			// This loop stops at the first missing data file. The set loop below keeps iterating,
			// but a false success can no longer turn true.
			while (iter.hasNext() && success) {
				OMDataFile dataFile = iter.next();
				// The path is changed on the fetched object so that getDataFile resolves the file
				// under newPath.
				dataFile.getDisk().setPath(newPath);
				File f = PartitionFileLayer.getDataFile(dataFile, false);
				success &= f.exists();
			}
		} catch (OMException e) {
			throw new ServerException(STRINGS[17], e);
		} catch (OMNotFoundException nfe) {
		}
		try {
			Iterator<Set> iter = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
					.doGetByDisk(storageDisk, 0, 1).iterator();
			while (iter.hasNext()) {
				Set s = iter.next();
				// The set's storage disk gets newPath the same way before its set directory is
				// resolved.
				s.getStorageDisk().setPath(newPath);
				success &= PartitionFileLayer.getSetDirectory(s.getHost(), s, s.getStorageDisk(), false).exists();
			}
		} catch (OMException e) {
			throw new ServerException(STRINGS[17], e);
		} catch (OMNotFoundException nfe) {
		}

		return success;
	}
}
