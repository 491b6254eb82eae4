package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Asks the agent about one MySQL instance of its host: the server sends the
 * instance's connection settings the way a backup does, the agent answers
 * with the instance's data directory and its InnoDB data and log
 * directories, which are stored with the instance.
 */
public class MYSQLDiscovoeryTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(MYSQLDiscovoeryTask.class.getName());

	public static final String NAME = "MySQL Discovery";
	public static final String DESCRIPTION = "MySQL Discovery";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	/** Discovery request and answer (ProtocolConstants). */
	private static final long CODE_REQUEST = 3790073584L;
	private static final long CODE_ANSWER = 3790073585L;

	protected MYSQLInstance instance;

	public MYSQLDiscovoeryTask(MYSQLInstance instance) {
		this.instance = instance;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			AgentProtocol ap = new AgentProtocol(socket);
			ap.beginRequest();
			ap.writeCode(CODE_REQUEST);
			writeField(ap, instance.getMysqlUser());
			writeField(ap, instance.getMysqlPass());
			ap.writeInt(instance.getSocketType());
			writeField(ap, Integer.toString(instance.getMysqlPort()));
			writeField(ap, instance.getMysqlSocket());
			ap.endRequest();
			ap.readResponseHeader();
			long code = ap.readInt();
			if (code != CODE_ANSWER) {
				throw new ServerException("MySQL discovery failed on " + socket.getHostName() + ": answer " + code);
			}
			instance.setMysqlDataDir(readField(ap));
			instance.setInnoDataDir(readField(ap));
			instance.setInnoLogDir(readField(ap));
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		try {
			PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doSave(instance);
		} catch (OMException e) {
			throw new ServerException("Could not save MySQL instance " + instance.getDescription(), e);
		}
		logger.info(new TaskLog4JMsg(run.getTaskRunID(), "MySQL instance " + instance.getDescription() + ": data directory " + instance.getMysqlDataDir()));
		setStateFinishedOK();
		return run;
	}

	private static void writeField(AgentProtocol ap, String value) throws ServerException {
		byte[] bytes = value == null ? new byte[0] : value.getBytes();
		ap.writeInt(bytes.length);
		ap.writeBytes(bytes);
	}

	private static String readField(AgentProtocol ap) throws ServerException {
		long length = ap.readInt();
		if (length < 0 || length > AgentSocket.MAX_BUFFER_SIZE) {
			throw new ServerException("Bad field length " + length);
		}
		byte[] bytes = new byte[(int) length];
		ap.readFully(bytes);
		return new String(bytes);
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
		return run;
	}

	@Override
	public String toString() {
		return NAME;
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return MYSQLDiscovoeryTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE_FAST_TASK;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}
}
