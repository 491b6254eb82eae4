/*
 * Declares the operations a cluster node client can ask a worker server to perform. Task work
 * covers queue load, queueing or running a task, cancelling it, checking for duplicates and for a
 * running task run, and starting or stopping the task cron. Browse work builds trees, grids and
 * report documents over hosts, sets, devices and incrementals. Local storage work covers native
 * disk info, path queries and the write/check/delete test-file sequence. The remaining calls find
 * inode numbers, change a set's key passphrase and check stored files against a new storage path.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.browser.util.CheckedFileListPaths;
import com.dalralin.backup.server.web.browser.util.OptionSet;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.util.xml.Grid;
import com.dalralin.util.web.util.xml.Tree;

import java.util.Collection;

import org.w3c.dom.Document;

public abstract interface WorkerServerClient extends ClusterNodeClient {

	/**
	 * In WorkerServerClientImpl the figure is the task cron manager's load for that queue type.
	 */
	public abstract double getLoad(int queueType)
			throws ServerException;

	/**
	 * Runs the task at once instead of queueing it, after giving it its run record, passphrase and
	 * cleanup flag; queueTask below is the queueing path.
	 */
	public abstract boolean runNewTask(int queueType, Task task, TaskRun taskRun, String passphrase, boolean runCleanup)
			throws ServerException;

	/**
	 * Returns the Task produced by the cron manager's cancel call; the boolean is passed through
	 * with the id, queue, key and display text.
	 */
	public abstract Task cancelTask(long id, int queue, String key, String display, boolean cancel)
			throws ServerException;

	/**
	 * Root of a database report tree for the host; the boolean is passed to the tree builder's
	 * buildTree.
	 */
	public abstract Tree getRootDBTree(User user, Host host, boolean failed)
			throws ServerException;

	/**
	 * Two overloads build the file browser root: one takes a boolean switch, the other an
	 * OptionSet. Both build their tree with the given passphrase.
	 */
	public abstract Tree getRootTree(User user, Host host, boolean base, String encryptionPassphrase)
			throws ServerException;

	public abstract Tree getRootTree(User user, Host host, OptionSet optionSet, String encryptionPassphrase)
			throws ServerException;

	/**
	 * Expands one node of a database tree from an already loaded report document; the final int is
	 * passed straight to the builder.
	 */
	public abstract Tree getLeafDBTree(User user, Host host,
			Document document, String treePath, int limit)
			throws ServerException;

	public abstract Tree getSetLeafTree(User user, Host host, String treePath)
			throws ServerException;

	public abstract Tree getIncrementalLeafTree(User user, Host host, String treePath)
			throws ServerException;

	/**
	 * Whole report document for a uuid; the overload below fetches only the part selected by start
	 * and limit.
	 */
	public abstract Document loadDocument(User user, Host host, String uuid)
			throws ServerException;

	public abstract Document loadDocument(User user, Host host, String uuid, long start, long limit)
			throws ServerException;

	/**
	 * Leaf tree below a set's device; the host comes from the set, so no Host parameter is needed.
	 */
	public abstract Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String treePath, int type,
			boolean perBlockSizeEnabled, String encryptionPassphrase)
			throws ServerException;

	public abstract Tree getLeafTreeForBaseDevice(User user, Set set, BaseDevice device, String treePath, OptionSet optionSet,
			String encryptionPassphrase)
			throws ServerException;

	/**
	 * Leaf tree inside one incremental, which supplies host, set and device itself.
	 */
	public abstract Tree getLeafTree(User user, Incremental incremental, String treePath, int type,
			String encryptionPassphrase)
			throws ServerException;

	public abstract Tree getLeafTree(User user, Incremental incremental, String treePath, OptionSet optionSet,
			String encryptionPassphrase)
			throws ServerException;

	public Grid getGrid(User user, Incremental incremental, String encryptionPassphrase, int type, String key,
			CheckedFileList checkedFileList, String statusMessage)
			throws ServerException;

	/**
	 * Size computed from the disk's partition table, using boxed Long values for the block size
	 * and storage disk size.
	 */
	public abstract Long getUsedDiskSizeFromPartitionTable(User user, Host host, Disk disk, Long blockSizeBytes,
			Long storageDiskSizeBytes)
			throws ServerException;

	public CheckedFileListPaths getCheckedFileListPaths(Host host, Set set, Partition partition,
			Incremental incremental, String encryptionPassphrase, CheckedFileList checkedFileList)
			throws ServerException;

	/**
	 * Raw Collection; the implementation returns whatever DiskUtil yields for all volumes.
	 */
	public abstract Collection getNativeDiskInfoForAllDiskVolumes()
			throws ServerException, NativeException;

	public abstract NativeDiskInfo getNativeDiskInfo(String mountPoint)
			throws ServerException, NativeException,
			VolumeNotFoundException;

	/**
	 * Answers with a boolean instead of throwing when the volume cannot be read natively.
	 */
	public abstract boolean isNativeDiskAccessible(String mountPoint)
			throws ServerException;

	/**
	 * The path queries below are resolved with java.io.File on the worker itself, so relative
	 * paths resolve against the worker process's working directory.
	 */
	public abstract boolean pathExists(String path) throws ServerException;

	public abstract boolean pathIsAbsolute(String path) throws ServerException;

	public abstract boolean pathIsDirectory(String path)
			throws ServerException;

	public abstract boolean createPath(String path) throws ServerException;

	public abstract String getAbsolutePath(String path)
			throws ServerException;

	public abstract boolean isDuplicateTask(TaskRun taskRun, Task ts,
			ScheduledTask scheduledTask) throws ServerException, OMException;

	/**
	 * The int is a status. The implementation returns 0 on success and otherwise throws
	 * ServerException.
	 */
	public abstract int startCrontab() throws ServerException;

	public abstract int shutdownCrontab() throws ServerException;

	public abstract boolean isInRunningTasks(long taskRunId) throws ServerException;

	public abstract long getInodeNumberForPath(String path, Incremental incremental)
			throws ServerException;

	public abstract int changeEncryptionPassphrase(String oldPass,
			String newPass, Set set) throws ServerException;

	/**
	 * Test-file trio used together. writeTestFile stores content, checkTestFile succeeds only if
	 * the file's first line equals the same content, and deleteTestFile removes it.
	 */
	public abstract boolean writeTestFile(String absolutePath, String content)
			throws ServerException;

	public abstract boolean checkTestFile(String absolutePath, String content)
			throws ServerException;

	public abstract boolean deleteTestFile(String absolutePath)
			throws ServerException;

	/**
	 * True when the disk's recorded data files and set directories can be found once the disk's
	 * path is taken as newPath.
	 */
	public abstract boolean canFindFilesOnNewPath(StorageDisk storageDisk, String newPath) throws ServerException;

	public static final int DEFAULT_EXCEPTION = 14;

	/**
	 * Queues the task through the local cron manager and returns the long that call gives back,
	 * unlike runNewTask which starts it immediately.
	 */
	public abstract long queueTask(TaskRun taskRun, Host host, Task task, ScheduledTask schedTask,
			boolean retryTask, String encryptionPassphrase, boolean runCleanup) throws ServerException;
}
