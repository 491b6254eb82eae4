package com.dalralin.backup.server.task;

import com.dalralin.backup.server.ServerAllowSettings;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Run by the control server when an agent refused a server of the cluster:
 * connects to the agent and sends it the list of servers allowed to connect,
 * with the refused server's host name added, as one more item of the agent
 * information block that the handshake opens.
 */
public class SendServerAllowListTask extends Task implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SendServerAllowListTask.class.getName());

	public static final String NAME = "Send Server Allow List";
	public static final String DESCRIPTION = "Send Server Allow List";
	public static final int[] REQUIRED_PERMISSIONS = { 0 };

	/** Agent information block: start, allow list, end (ProtocolConstants). */
	private static final long CODE_INFO_START = 3790071304L;
	private static final long CODE_INFO_ALLOW_LIST = 3790071308L;
	private static final long CODE_INFO_END = 3790071305L;

	protected UUID serverID;

	public SendServerAllowListTask() {
		this(null);
	}

	public SendServerAllowListTask(UUID serverID) {
		this.serverID = serverID;
	}

	@Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
		updateProgress(-99);
		String allowList = ServerAllowSettings.getServerAllowIP();
		if (allowList == null) {
			allowList = "";
		}
		if (serverID != null) {
			try {
				ClusterNode node = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetByPK(serverID);
				allowList = allowList.length() == 0 ? node.getHostName() : allowList + "," + node.getHostName();
			} catch (OMNotFoundException e) {
				logger.warn(new TaskLog4JMsg(run.getTaskRunID(), "Unknown server " + serverID));
			}
		}
		AgentSocket socket = null;
		try {
			socket = new AgentSocket(this, run.getHost());
			AgentProtocol ap = new AgentProtocol(socket);
			ap.begin();
			ap.writeCode(CODE_INFO_START);
			ap.end();
			ap.begin();
			ap.writeCode(CODE_INFO_ALLOW_LIST);
			ap.writeString(allowList);
			ap.end();
			ap.begin();
			ap.writeCode(CODE_INFO_END);
			ap.end();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), "Sent the server allow list to " + socket.getHostName()));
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
		return SendServerAllowListTask.class.getName();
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

	@Override
	public boolean canRunForDisabledHost() {
		return true;
	}
}
