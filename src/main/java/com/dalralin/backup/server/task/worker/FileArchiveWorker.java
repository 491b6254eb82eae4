package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.archive.FileArchiveOutputStreamWrapper;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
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
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileArchiveWorker extends BaseTaskWorker {

	private static Logger logger;
	protected Host host;
	protected Set backupSet;
	protected Incremental incremental;
	protected FileArchiveOutputStreamWrapper archive;

    /**
     * When set, each partition is read from the last finished incremental of
     * the backup set instead of the incremental matching the given one
     */
    protected Boolean lastSetMode = Boolean.FALSE;
	protected Boolean dryRun;
	protected Boolean reportProgress;
	protected String basePath;
	protected List rootPaths = null;
	protected List excludedPaths = null;
	protected List skippedPaths = null;

	protected transient Map pathsByPartition = new HashMap();
	protected transient Map mountSegmentsByPartition = new HashMap();
	protected transient java.util.Set processedPartitions = new HashSet();
	protected transient Map incrementalsByPartition = new HashMap();
    protected transient List visitedPaths = new ArrayList();

	public FileArchiveWorker(TaskSignal taskSignal, TaskRun taskRun, Host host, Set backupSet, Incremental incremental) {
            this(taskSignal, taskRun, host, backupSet, incremental, null);
        }

	public FileArchiveWorker(TaskSignal taskSignal, TaskRun taskRun, Host host, Set backupSet, Incremental incremental, FileArchiveOutputStreamWrapper archive) {
            super(taskSignal, taskRun);
            this.host = host;
            this.backupSet = backupSet;
            this.incremental = incremental;
            this.archive = archive;
        }
	
	public FileArchiveWorker(Host host, Set backupSet, Incremental incremental, FileArchiveOutputStreamWrapper archive) {
		this(null, null, host, backupSet, incremental, archive);
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String path) {
		this.basePath = path;
	}

	public Set getBackupSet() {
		return backupSet;
	}

	public void setBackupSet(Set backupSet) {
		this.backupSet = backupSet;
	}

	public Incremental getIncremental() {
		return this.incremental;
	}

	public void setIncremental(Incremental incr) {
		this.incremental = incr;
	}

	public Boolean getDryRun() {
		return dryRun;
	}

	public void setDryRun(Boolean dryRun) {
		this.dryRun = dryRun;
	}

	public List getRootPaths() {
		return this.rootPaths;
	}

	public List getExcludedPaths() {
		return this.excludedPaths;
	}

	public List getSkippedPaths() {
		return this.skippedPaths;
	}

	public Boolean getLastSetMode() {
		return lastSetMode;
	}

	public void setLastSetMode(Boolean lastSetMode) {
		this.lastSetMode = lastSetMode;
	}
	
	public void setArchive(FileArchiveOutputStreamWrapper archive) {
		this.archive = archive;
	}

	public void setPassphrase(String passphrase) {
		this.basePath = passphrase;
	}

	public void setReportProgress(Boolean reportProgress) {
		this.reportProgress = reportProgress;
	}

	/**
	 * set the paths to be backed up
	 * 
	 * @param rootPaths
	 *            the paths to backup
	 * @param excludedPaths
	 *            the excluded paths
	 * @param skippedPaths
	 *            the skipped paths
	 * @throws ServerException
	 */
	public void setPathLists(List rootPaths, List excludedPaths, List skippedPaths) throws ServerException {
		this.rootPaths = rootPaths;
		this.excludedPaths = excludedPaths;
		this.skippedPaths = skippedPaths;
	}

	/**
	 * Get the max created time from all the incrementals to be processed during
	 * this work cycle
	 * 
	 * @return the latest incremental time if we have any incrementals. null if
	 *         we have no incrementals
	 */
	public Date getLatestIncrementalTime() throws ServerException {
		if (rootPaths == null || excludedPaths == null || skippedPaths == null)
			throw new ServerException(strings[14]);
		resolveOnce();
		Date time = null;
		Incremental i = null;
		for (Iterator itr = incrementalsByPartition.values().iterator(); itr.hasNext();) {

			i = (Incremental) itr.next();
			if (time == null || i.getTimeIncrementalCreated().compareTo(time) == 1) {
				time = i.getTimeIncrementalCreated();
			}
		}
		return time;
	}

	protected List nextPartitionBatch() {
		List result = new ArrayList();
		// Group the unprocessed partitions by the number of segments in
		// their mount point
		Map partitionsByPathQuantity = new HashMap();
		Partition partition = null;
		Integer pathQty = null;
		for (Iterator itr = mountSegmentsByPartition.keySet().iterator(); itr.hasNext();) {
			partition = (Partition) itr.next();
			if (processedPartitions.contains(partition))
				continue;
			pathQty = new Integer(((String[]) mountSegmentsByPartition.get(partition)).length);
			if (partitionsByPathQuantity.get(pathQty) == null) {
				partitionsByPathQuantity.put(pathQty, new HashSet());
			}
			((java.util.Set) partitionsByPathQuantity.get(pathQty)).add(partition);
		}

		for (Iterator itr = partitionsByPathQuantity.keySet().iterator(); itr.hasNext();) {
			pathQty = (Integer) itr.next();
			result.addAll((Collection) partitionsByPathQuantity.get(pathQty));
		}

		return result;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {

		resolveOnce();

		if (processedPartitions == null) {
			processedPartitions = new HashSet();
		}

		List partitionBatch = nextPartitionBatch();
		if (lastSetMode)
            logMessage(strings[0]);
		while (!partitionBatch.isEmpty()) {

			for (Iterator i = partitionBatch.iterator(); i.hasNext();) {
				Partition partition = (Partition) i.next();
				backupPartition(partition);
				processedPartitions.add(partition);
				pathsByPartition.remove(partition);
			}
			partitionBatch = nextPartitionBatch();
		}
	}

	protected void checkInterrupt() throws InterruptedException {
		// see if we're supposed to STOP!
		if (taskSignal != null)
			taskSignal.checkInterrupt();
	}

	protected void logMessage(String msg) {
		if (taskRun != null) {
			logger.info(new TaskLog4JMsg(taskRun.getTaskRunID(), msg));
			return;
		}
		logger.info(msg);
	}

	protected Incremental resolveIncremental(Partition device) throws ServerException {
		Incremental incr = null;
		if (lastSetMode.booleanValue())
			incr = getLastFinishedIncremental(device);
		else
			incr = getIncrementalForPartition(device, incremental);
		return incr;
	}

	protected void backupPartition(Partition currpartition) throws ServerException, InterruptedException {
		checkInterrupt();

		if (pathsByPartition.get(currpartition) == null || ((List) pathsByPartition.get(currpartition)).isEmpty())
			return;
		logMessage(strings[10] + currpartition.getDevicePath());
		String path = null;
		FileSystemSession fsSession = null;

		Incremental partitionIncremental = (Incremental) incrementalsByPartition.get(currpartition);
		checkInterrupt();

		try {
			fsSession = new FileSystemSession(host, backupSet, currpartition, partitionIncremental);
			if (basePath != null)
				fsSession.setPath(basePath);
			fsSession.open();
		} catch (ServerException e) {
			logger.error(strings[8], e);
			throw e;
		}
		String trimmedPath = null;
		String trimmedArchivePath = null;
		for (Iterator itr = ((List) pathsByPartition.get(currpartition)).iterator(); itr.hasNext();) {
			checkInterrupt();

			path = (String) itr.next();
			logMessage(strings[9] + path);
			/*
             * On a partition with a non-empty mount point the file is
			 * looked up relative to that mount point; otherwise the full
			 * path is used.
			 */
			String archivePath = null;
			if (!currpartition.getDeviceMountPoint().equals("")) {
				archivePath = path.replace(currpartition.getDeviceMountPoint().replaceAll(strings[7], ""), "");

			} else {
				archivePath = path;
			}

			trimmedPath = trimPath(path);
			trimmedArchivePath = trimPath(archivePath);

			try {
                                archivePath(trimmedArchivePath, trimmedPath, fsSession);
			} catch (ServerException e) {
				logger.error(e.getMessage(), e);
			}
		}
		fsSession.close();
	}

	protected String trimPath(String path) {

		if (path.matches(strings[17])) {
			path = path.substring(2, path.length());
		}

		if (path.startsWith("")) {
			path = path.substring(1, path.length());
		}

		if (path.endsWith("")) {
			path = path.substring(0, path.length() - 1);
		}

		return path;
	}

	protected FsEntry buildEntry(Inode inode, FileSystemSession fsSession) throws ServerException {
		FsEntry entry = null;
		switch (Extent.getFileType(inode)) {

		case 16384: // directory
			entry = fsSession.getDirectory(inode);
			break;

		case 32768: // regular file
			entry = fsSession.getDataEntry(inode);
			break;

		case 40960: // symbolic link
			entry = fsSession.getSymlink(inode);
			break;
		}

		return entry;
	}

	protected void archivePath(String trimmedPath, String rawPath, FileSystemSession fsSession) throws ServerException, InterruptedException {
		if (trimmedPath.equals(""))
			trimmedPath = "";
		FsInodeId fileEntry = fsSession.resolvePath(trimmedPath);
		checkInterrupt();
		if (fileEntry == null) {
			if (!rawPath.startsWith(""))
				rawPath = "" + rawPath;
			Partition partition = findPartitionForPath(rawPath);
			if (partition == null || partition.equals(fsSession.getPartition())) {
				throw new ServerException(strings[5] + rawPath);
			}
			if (pathsByPartition.get(partition) == null)
				pathsByPartition.put(partition, new ArrayList());
			((List) pathsByPartition.get(partition)).add(rawPath);
			// a partition archived already takes the path in the next batch
			processedPartitions.remove(partition);
			if (incrementalsByPartition.get(partition) == null)
				incrementalsByPartition.put(partition, resolveIncremental(partition));
			return;
		}

		checkInterrupt();

		Inode inode = fsSession.getInodeById(fileEntry);
                int fileType = Extent.getFileType(inode);
		boolean isVisited = this.visitedPaths.contains(rawPath);

        // Directories on the visited path list are descended into recursively
        if(fileType == 16384 && isVisited) {
            java.util.Set entryKeySet = fsSession.getDirectory(inode).getEntries().keySet();
            for (Iterator i = entryKeySet.iterator(); i.hasNext();) {
                String currEntry = (String) i.next();
                if (currEntry.equals(""))
                    continue;
                if (currEntry.equals(strings[4]))
                    continue;
                String entryTrimmedPath = trimmedPath.equals("") ? currEntry : trimmedPath + "" + currEntry;
                String entryRawPath = rawPath + "" + currEntry;
                visitedPaths.add(entryRawPath);
                archivePath(entryTrimmedPath, entryRawPath, fsSession);
                visitedPaths.remove(entryRawPath);
            }
        }
		checkInterrupt();
        BlockInputStream dataStream = null;
        if(fileType == 32768) {
            dataStream = fsSession.getFileData(inode);
        }
        FsEntry e = buildEntry(inode, fsSession);

        archive.write(rawPath, inode, e, dataStream);
	}

	protected void loadPartitions() throws ServerException {
		if (mountSegmentsByPartition == null)
			mountSegmentsByPartition = new HashMap();
		Records partitions = null;
		try {
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch (OMException e) {
			throw new ServerException(strings[16], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[15]);
		}
		Partition partition = null;
		mountSegmentsByPartition = new HashMap();
		String mountPoint = null;

		for (Iterator j = partitions.iterator(); j.hasNext();) {
			partition = (Partition) j.next();
			mountPoint = partition.getDeviceMountPoint().replaceAll(strings[7], "");
			if (mountPoint.equals(""))
				continue;
			if (mountPoint.endsWith("")) {
				mountPoint = mountPoint.substring(0, mountPoint.length() - 1);
			}

			mountSegmentsByPartition.put(partition, mountPoint.split(""));
		}
	}

	/**
	 * 
	 * @param path
	 *            the file to search for
	 * @return the partition with the deepest matching mount point, or null
	 */
	protected Partition findPartitionForPath(String path) {
        Integer max = new Integer(0);
        Partition result = null;
		for (Iterator i = mountSegmentsByPartition.keySet().iterator(); i.hasNext();) {
			Partition partition = (Partition) i.next();

			// Resolve the partition we should backup this file with by
			// finding the mount point with the deepest path depth
			if (path.startsWith(partition.getDeviceMountPoint().replaceAll(strings[7], "")) && ((String[]) mountSegmentsByPartition.get(partition)).length > max) {
				max = new Integer(((String[]) mountSegmentsByPartition.get(partition)).length);
				result = partition;
			}
		}
		return result;
	}

	protected void registerPath(String path) throws ServerException {
		Partition partition = findPartitionForPath(path);
		if (partition == null)
			throw new ServerException(strings[6] + path);

		if (pathsByPartition.get(partition) == null)
			pathsByPartition.put(partition, new ArrayList());
		((List) pathsByPartition.get(partition)).add(path);
	}

	protected void collectPaths() throws ServerException {
		loadPartitions();
		if (pathsByPartition == null)
			pathsByPartition = new HashMap();

        if(visitedPaths == null)
            visitedPaths = new ArrayList();

		String entryPath;
		for (Iterator i = rootPaths.iterator(); i.hasNext();) {
			entryPath = (String) i.next();
			/*
             * Based on the deepest mount point that matches this path we
			 * need to register this path with the partition we find. This
			 * will be used latter when we need to execute file access. No
			 * partition info = wild path
			 */
			registerPath(entryPath);
            visitedPaths.add(trimPath(entryPath));
		}

		for (Iterator i = excludedPaths.iterator(); i.hasNext();) {
			entryPath = (String) i.next();
			/*
             * Based on the deepest mount point that matches this path we
			 * need to register this path with the partition we find. This
			 * will be used latter when we need to execute file access. No
			 * partition info = wild path
			 */
			registerPath(entryPath);
		}

		for (Iterator i = skippedPaths.iterator(); i.hasNext();) {
			entryPath = (String) i.next();
			/*
             * Based on the deepest mount point that matches this path we
			 * need to register this path with the partition we find. This
			 * will be used latter when we need to execute file access. No
			 * partition info = wild path
			 */
			registerPath(entryPath);
		}
	}

	/** Collects the paths and resolves their incrementals, unless done already. */
	protected void resolveOnce() throws ServerException {
		if (incrementalsByPartition.isEmpty()) {
			collectPaths();
			resolveIncrementals();
		}
	}

	protected void resolveIncrementals() throws ServerException {
		for (Iterator i = pathsByPartition.keySet().iterator(); i.hasNext();) {
			Partition part = (Partition) i.next();
			incrementalsByPartition.put(part, resolveIncremental(part));
		}
	}

	protected Incremental getLastFinishedIncremental(Partition comparisonPartition) throws ServerException {
		Incremental result = null;
		try {
			result = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetPartition(this.backupSet, comparisonPartition);
		} catch (OMException e) {
			throw new ServerException(strings[11] + comparisonPartition.getDevicePath() + "",
					e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[13] + comparisonPartition.getDevicePath() + strings[12]);
		}
		return result;
	}

	/**
	 * Find the incremental of the given partition that belongs to the same
	 * backup as the base incremental
	 */
	protected Incremental getIncrementalForPartition(Partition comparisonPartition, Incremental baseIncremental) throws ServerException {
		Incremental result = null;
		if (baseIncremental.getDevice().equals(comparisonPartition)) {
			result = baseIncremental;
		} else {
			try {
				result = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetBySetBaseDeviceIncrementalID(this.backupSet, comparisonPartition, baseIncremental.getIncrementalID());
			} catch (OMException e) {
				throw new ServerException(strings[3], e);
			} catch (OMNotFoundException e) {
				throw new ServerException(strings[2] + baseIncremental.getIncrementalID() + strings[1] + comparisonPartition.getDevicePath() + "");
			}
		}
		return result;
	}

	private static final String strings[];

	static {
		String encoded[] = new String[] {
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", ""
		};
		String as[] = new String[18];
		for (int i = 0; i < as.length; i++) {
			as[i] = decode(encoded[i]);
		}
		strings = as;
		logger = Logger.getLogger(FileArchiveWorker.class.getName());
	}

	// XORs each character with a key chosen by its position modulo 5
	private static String decode(String s) {
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			int k;
			switch (i % 5) {
			case 0:
				k = 41;
				break;
			case 1:
				k = 7;
				break;
			case 2:
				k = 39;
				break;
			case 3:
				k = 60;
				break;
			default:
				k = 49;
				break;
			}
			ac[i] = (char) (ac[i] ^ k);
		}
		return new String(ac).intern();
	}

}
