package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.fs.header.RecordId;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.log4j.Logger;

public class DirectoryBackupWorker extends BackupWorker {

	protected String         sourcePath;
	protected String         targetPath;
	protected long[]         dirIds;
	protected String[]       dirPaths;
	
	public DirectoryBackupWorker(TaskSignal s ,TaskRun taskRun,CheckedFileList checkedFileList, String sourcePath, String targetPath, long[] dirIds,String[] dirPaths ) {
		super(s ,taskRun ,checkedFileList);
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.dirIds     = dirIds;
		this.dirPaths   = dirPaths;
	}

	@Override
	public void setTargetHostUUID(UUID targetHostUUID) {
		super.setTargetHostUUID(null);
	}

	@Override
	public void setTargetHostName(String targetHostName) {
		super.setTargetHostName(null);
	}

	@Override
	public void setTarget(boolean useLocalHost, UUID targetHostUUID, String targetHostName) {
		super.setTarget(true, null,null);
	}

	@Override
	public void setUseLocalHost(boolean isLocalHost) {
		super.setUseLocalHost(true);
	}

	@Override
	protected void backupRootDirectory() throws ServerException, InterruptedException {
		Inode inode = null;
		for(int i = 0;i < dirIds.length;i++) {
			if(dirPaths[i] != null) {
				dirPaths[i]= dirPaths[i].trim();
				if(!dirPaths[i].endsWith("")) {
					dirPaths[i] = dirPaths[i] + "";
				}
				String currentPath = isFullBackup()?dirPaths[i]:"";
				if(checkedFileList.getDirState(dirIds[i]) != 0) {
					if(log4.isDebugEnabled()) {
						log4.debug(strings[4] + dirPaths[i]);
					}
					RecordId dirId = new RecordId(dirIds[i]);
					try {
						 inode = fileLayer.getInode(dirId);
					} catch (Exception e) {
						StringBuilder errorMsg = new StringBuilder();
						errorMsg.append(strings[3]);
						errorMsg.append(currentPath);
						errorMsg.append(strings[1]);
						errorMsg.append(dirId);
						errorMsg.append(strings[2]);
						errorMsg.append(incrementalId);
						errorMsg.append(strings[5]);
						errorMsg.append(setId);
						errorMsg.append(strings[0]);
						errorMsg.append(deviceName);
						logError(errorMsg.toString(), e);
						continue;
					}
					backupDirectory(dirId, currentPath, inode, checkedFileList.getDirState(dirIds[i]), false);
				}
			}
		}
	}

	@Override
	protected long getProtocolId() {
		return 4 + 3790073329L;
	}

	@Override
	protected void sendHeader() throws ServerException {
		super.sendHeader();
		agentProtocol.writeField(sourcePath.getBytes());
		agentProtocol.writeField(targetPath.getBytes());
	}
	
	private static Logger log4 = Logger.getLogger(DirectoryBackupWorker.class.getName());
	private static final String[] strings = new String[6];
	// Decodes the XOR-masked message strings
	static {
		String[] encoded = { "", "", "", "", "", "" };
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			int p = 0;
			while (p < chars.length) {
				chars[p] = (char) (chars[p] ^ ">s\u000c\u0014y".charAt(p%5));
				p++;
			}
			strings[j] = new String(chars).intern();
		}
	}

}
