package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.log4j.Logger;

/**
 * Initialises a new host: connects to its agent allowing a key request, and
 * stores the public key the agent hands over with the host, which marks the
 * host initialised. Later connections must then present that key.
 */
public class HostInitTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(HostInitTask.class.getName());

	public static final String NAME = "Host Discovery";
	public static final String DESCRIPTION = "Host Discovery";
	public static final int[] REQUIRED_PERMISSIONS = { 4 };

	public HostInitTask() {
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		Host host = run.getHost();
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, host, true, false);
			if (!socket.isKeyRequested()) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), "The agent on " + host.getHostName() + " already holds a key of this server"));
			} else {
				RSAPublicKey key = (RSAPublicKey) socket.getRemotePublicKey();
				host.updatePublicKey(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Stored the key of the agent on " + host.getHostName()));
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
		setStateFinishedOK();
		return run;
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
		return HostInitTask.class.getName();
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
