package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Tests the connection to a host's agent: connects, goes through the key
 * handshake, logs the agent's version and disconnects.
 */
public class EchoTestTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(EchoTestTask.class.getName());

	public static final String NAME = "Echo Test";
	public static final String DESCRIPTION = "Echo Test";
	public static final int[] REQUIRED_PERMISSIONS = { 0 };

	public EchoTestTask() {
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		signal.checkInterrupt();
		echo();
		signal.checkInterrupt();
		setStateFinishedOK();
		return run;
	}

	/**
	 * The round trip to the agent.
	 */
	protected void echo() throws ServerException {
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Agent on " + socket.getHostName() + " answered, version "
					+ socket.getAgentVersionString()));
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}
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
		return EchoTestTask.class.getName();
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
