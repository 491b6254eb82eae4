package com.dalralin.backup.server.web.rpc.spapi;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.cluster.client.WorkerServerClientImpl;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StoragePool;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;

/** Base of the service-provider API handlers. A handler object serves one
 *	call: RpcServiceProviderApiServlet creates it and init() resolves the
 *	calling user from the request's credentials. The load methods look up
 *	the objects a call names by their ids.
 */
public abstract class BaseApi
{
	// Flags shared with the handlers; each stays 0
	public static int stateFlag;
	public static int apiMode;
	public static int controlFlag;

	/** The calling user. */
	protected User user;
	protected Host host;
	protected User targetUser;
	protected Set diskSafe;
	protected Volume volume;
	protected StoragePool storagePool;
	protected ScheduledTask scheduledTask;

	/** Resolves the calling user from the basic-auth user name of the request. */
	public void init(XmlRpcRequest request) throws XmlRpcException
	{
		String username = null;
		if (request.getConfig() instanceof XmlRpcHttpRequestConfig) {
			username = ((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName();
		}
		if (username == null) {
			throw new XmlRpcException("No user given");
		}
		try {
			user = PeerClientFactory.getPeerClientFactory().getUserPeerClient().doGetByUsername(username);
		} catch (OMNotFoundException e) {
			throw new XmlRpcException("No such user: " + username, e);
		} catch (OMException e) {
			throw new XmlRpcException("Cannot load user " + username + ": " + getMessage(e), e);
		}
	}

	/** The name the handler's methods are registered under. */
	protected String getHandlerName()
	{
		return getClass().getSimpleName();
	}

	/** The message of the exception, or "" if it has none. */
	protected String getMessage(Throwable t)
	{
		String m = t.getMessage();
		return m == null ? "" : m;
	}

	protected void requireSuperUser() throws ServerException
	{
		if (user == null || !user.isSuperUser()) {
			throw new ServerException("Only a super user may do this");
		}
	}

	private static UUID toUUID(String what, String id) throws ServerException
	{
		if (id == null) {
			throw new ServerException("No " + what + " id given");
		}
		try {
			return new UUID(id);
		} catch (IllegalArgumentException e) {
			throw new ServerException("Invalid " + what + " id: " + id, e);
		}
	}

	private static PeerClientFactory peers() throws OMException
	{
		return PeerClientFactory.getPeerClientFactory();
	}

	/** The user of the id. */
	protected User getUserByID(String id) throws ServerException
	{
		try {
			return peers().getUserPeerClient().doGetByPK(toUUID("user", id));
		} catch (OMNotFoundException e) {
			throw new ServerException("No such user: " + id, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load user " + id + ": " + getMessage(e), e);
		}
	}

	protected void loadHost(String id) throws ServerException
	{
		try {
			host = peers().getHostPeerClient().doGetByPK(toUUID("host", id));
			volume = host.getVolume();
		} catch (OMNotFoundException e) {
			throw new ServerException("No such host: " + id, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load host " + id + ": " + getMessage(e), e);
		}
	}

	protected void loadVolume(String id) throws ServerException
	{
		try {
			volume = peers().getVolumePeerClient().doGetByPK(toUUID("volume", id));
		} catch (OMNotFoundException e) {
			throw new ServerException("No such volume: " + id, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load volume " + id + ": " + getMessage(e), e);
		}
	}

	protected void loadStoragePool(String id) throws ServerException
	{
		try {
			storagePool = peers().getStoragePoolPeerClient().doGetByPK(toUUID("storage pool", id));
		} catch (OMNotFoundException e) {
			throw new ServerException("No such storage pool: " + id, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load storage pool " + id + ": " + getMessage(e), e);
		}
	}

	protected void loadTargetUser(String id) throws ServerException
	{
		targetUser = getUserByID(id);
	}

	/** Loads the scheduled task and its host. */
	protected void loadScheduledTask(String id) throws ServerException
	{
		try {
			scheduledTask = peers().getScheduledTaskPeerClient().doGetByPK(toUUID("scheduled task", id));
		} catch (OMNotFoundException e) {
			throw new ServerException("No such scheduled task: " + id, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load scheduled task " + id + ": " + getMessage(e), e);
		}
		host = scheduledTask.getHost();
	}

	/** Loads the host and its disk safe of the id. */
	protected void loadDiskSafe(String hostId, long setId) throws ServerException
	{
		loadHost(hostId);
		try {
			diskSafe = peers().getSetPeerClient().doGetByPK(setId, host);
		} catch (OMNotFoundException e) {
			throw new ServerException("No such disk safe: " + setId, e);
		} catch (OMException e) {
			throw new ServerException("Cannot load disk safe " + setId + ": " + getMessage(e), e);
		}
	}

	protected void loadDiskSafe(String hostId, double setId) throws ServerException
	{
		loadDiskSafe(hostId, (long) setId);
	}

	/** The worker server that keeps the host's disk safes. */
	protected WorkerServerClient getWorkerServerClient() throws ServerException
	{
		if (BUServer.isClusterEnabled() || BUServer.isWorkerServerMode()) {
			ClusterNode node = null;
			if (host != null && host.getVolume() != null && host.getVolume().getStoragePool() != null) {
				node = host.getVolume().getStoragePool().getClusterNode();
			}
			if (node == null) {
				throw new ServerException("No worker server keeps the disk safe");
			}
			return node.getWorkerServerClient();
		}
		return new WorkerServerClientImpl();
	}
}
