package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.fs.Extent;
import com.dalralin.backup.server.fs.FileSystemSession;
import com.dalralin.backup.server.fs.FsInodeId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Restores a MySQL instance from a recovery point of the partition that holds
 * its data directory: stops the instance with its stop command, sends the
 * files of the data directory as they were in the recovery point, with the
 * restore document, and starts the instance with its start command.
 */
public class MySQLWorker extends ServerTaskWorker {
	private static Logger log = Logger.getLogger(MySQLWorker.class.getName());

	private static final int TYPE_DIRECTORY = 16384;
	private static final int TYPE_REGULAR = 32768;

	protected Set set;
	protected MYSQLInstance instance;
	protected Partition partition;
	protected Incremental incremental;
	protected String docString;
	protected String passphrase;

	public MySQLWorker(TaskSignal taskSignal, TaskRun taskRun, Set set, MYSQLInstance instance, Partition partition, Incremental incremental,
			String docString, String passphrase) {
		super(taskSignal, taskRun, instance.getMysqlStartCommand(), TYPE_FULL, new ArrayList());
		this.set = set;
		this.instance = instance;
		this.partition = partition;
		this.incremental = incremental;
		this.docString = docString;
		this.passphrase = passphrase;
	}

	@Override
	public void doWork() throws ServerException {
		log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Stopping MySQL instance " + instance.getDescription()));
		ServerTaskWorker stop = new ServerTaskWorker(taskSignal, taskRun, instance.getMysqlStopCommand(), TYPE_FULL, null);
		stop.setTarget(local, hostUuid, hostName);
		stop.doWork();

		final FileSystemSession session = new FileSystemSession(taskRun.getHost(), set, partition, incremental, passphrase);
		session.open();
		try {
			String dataDir = instance.getMysqlDataDir();
			String mount = partition.getDeviceMountPoint();
			String relative = dataDir;
			if (mount != null && mount.length() > 1 && dataDir.startsWith(mount)) {
				relative = dataDir.substring(mount.length());
			}
			FsInodeId dirId = lookup(session, relative);
			if (dirId == null) {
				throw new ServerException("The data directory " + dataDir + " is not in recovery point " + incremental.getIncrementalID());
			}
			sources.clear();
			collect(session, dirId, dataDir);
			if (docString != null) {
				sources.add(new SourceStreams.ByteSource(instance.getMysqlInstanceID() + ".xml", docString.getBytes()));
			}
			log.info(new TaskLog4JMsg(taskRun.getTaskRunID(), "Restoring " + sources.size() + " files of MySQL instance " + instance.getDescription()));
			super.doWork();
		} finally {
			session.close();
		}
	}

	private FsInodeId lookup(FileSystemSession session, String path) throws ServerException {
		FsInodeId id = session.getRootId();
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length && id != null; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			Inode inode = session.getInodeById(id);
			if (Extent.getFileType(inode) != TYPE_DIRECTORY) {
				return null;
			}
			id = (FsInodeId) session.getDirectory(inode).getEntries().get(parts[i]);
		}
		return id;
	}

	private void collect(final FileSystemSession session, FsInodeId id, String path) throws ServerException {
		final Inode inode = session.getInodeById(id);
		int type = Extent.getFileType(inode);
		if (type == TYPE_REGULAR) {
			sources.add(new SourceStreams.StreamSource(path, inode.getSize()) {
				public InputStream openStream() throws ServerException {
					return session.getFileData(inode);
				}
			});
		} else if (type == TYPE_DIRECTORY) {
			Map entries = session.getDirectory(inode).getEntries();
			List names = new ArrayList(entries.keySet());
			for (Iterator it = names.iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (name.equals(".") || name.equals("..")) {
					continue;
				}
				collect(session, (FsInodeId) entries.get(name), path + "/" + name);
			}
		}
	}
}
