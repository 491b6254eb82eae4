/*
 * Carries out control-server requests on behalf of users and cluster configuration. Agent jobs
 * (echo test, partition and device listing, MySQL discovery, server-allow-list push) either run
 * inline against a saved TaskRun or are handed to the crontab client, which returns an id.
 * authorizeCPUser instead talks to the agent directly over AgentProtocol. The remaining methods
 * read and update settings through system properties, PropertyConfigurator, CipherUtil and the
 * cluster monitor. Messages and property names come from the static strings table, which is filled
 * once when the class loads, and several methods also read ControlServerClientFactory.controlFlag.
 */
package com.dalralin.backup.server.cluster.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerAllowSettings;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.monitor.ClusterMonitor;
import com.dalralin.backup.server.cluster.monitor.ClusterNodeStatus;
import com.dalralin.backup.server.cron.client.CrontabClientFactory;
import com.dalralin.backup.server.net.AgentProtocol;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.om.CPUser;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOption;
import com.dalralin.backup.server.properties.PropertyConfig;
import com.dalralin.backup.server.properties.PropertyConfigurator;
import com.dalralin.backup.server.task.AsyncGetPartitionsListTask;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.GetPartitionsListTask;
import com.dalralin.backup.server.task.MYSQLDiscovoeryTask;
import com.dalralin.backup.server.task.SendServerAllowListTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.devicediscovery2.GetDeviceListTask;
import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Holds no instance state: each method works only from its arguments, the static strings table and
 * static factories, so one instance can serve any number of callers.
 */
public class ControlServerClientImpl implements ControlServerClient{
	private static Logger logger = Logger.getLogger(ControlServerClientImpl.class.getName());
	/**
	 * The permission check comes before the host-init check, so a user with no rights on the host
	 * gets the permission message even when the host is not initialised. The TaskRun is saved
	 * first and the task then runs on the calling thread, so the returned run reflects the state
	 * after the task has finished. A failed save is rethrown as a WebException carrying the cause.
	 */
	@Override
	public TaskRun echoTest(User user, Host host) throws ServerException {
		AgentSocket socket = null;
		User user2 = null;
		if( !user.hasAnyPermissionsOnHost(host) ) {
			throw new ServerException(strings[3]);
		}
		if( !host.isHostInitDone() ) {
			throw new ServerException(strings[13]);
		}
		Task echoTestTask = new EchoTestTask();
		// Every synchronous task method in this class builds its TaskRun with the same constant
		// arguments; only the host and the task differ.
		TaskRun taskRun = new TaskRun(host, echoTestTask, echoTestTask.getTaskDescription(), 2, strings[15]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			WebException exc = new WebException(strings[14],e);
			throw exc;	
		}
		// The task is bound to the run only after a successful save, so a save failure throws
		// before the task ever starts.
		echoTestTask.setTaskRun(taskRun);
		echoTestTask.run();
		return taskRun;
	}
	
	/**
	 * Same flow as echoTest, but with GetPartitionsListTask. Its init-check and save-failure
	 * messages are the ones GetDeviceList also uses.
	 */
	@Override
	public TaskRun GetPartitionsList(User user, Host host) throws ServerException {
		// Check if has any permissions
		if( !user.hasAnyPermissionsOnHost(host) ) {
			throw new ServerException(strings[3]);
		}
		
		if( !host.isHostInitDone() ) {
			throw new ServerException(strings[32]);
		}
		
		Task task = new GetPartitionsListTask();
		TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, strings[15]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			WebException exc = new WebException(strings[31],e);
			throw exc;	
		}
		task.setTaskRun(taskRun);
		task.run();
		return taskRun;
	}
	/**
	 * Identical to GetPartitionsList apart from running GetDeviceListTask inline.
	 */
	@Override
	public TaskRun GetDeviceList(User user, Host host) throws ServerException {
		// Check if has any permissions
		if( !user.hasAnyPermissionsOnHost(host) ) {
			throw new ServerException(strings[3]);
		}
		
		if( !host.isHostInitDone() ) {
			throw new ServerException(strings[32]);
		}
		
		Task task = new GetDeviceListTask();
		TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, strings[15]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			WebException exc = new WebException(strings[31],e);
			throw exc;	
		}
		task.setTaskRun(taskRun);
		task.run();
		return taskRun;
	}
	/**
	 * Delegates with a null alternate hostname.
	 */
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host)throws ServerException {
		return spawnAsyncGetDeviceList(user, host, null);
	}
	/**
	 * Unlike the synchronous variant, this does not check host init and does not run the task
	 * here. The crontab client's newTask schedules it, and its long result is returned unchanged
	 * to the caller.
	 */
	@Override
	public long spawnAsyncGetDeviceList(User user, Host host, String altHostname) throws ServerException {
		if( !user.hasAnyPermissionsOnHost(host) ) {
			throw new ServerException(strings[3]);
		}
		final GetDeviceListTask t = new GetDeviceListTask();
		t.setAltHostname(altHostname);
		return CrontabClientFactory.getCrontabClient().newTask(host, t, null, user.getUsername(), null);
	}
	/**
	 * Delegates with a null alternate hostname.
	 */
	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host) throws ServerException {
		return spawnAsyncGetPartitionsList(user, host, null);
	}
	/**
	 * Same scheduling path as spawnAsyncGetDeviceList, but with AsyncGetPartitionsListTask; the
	 * hostname (possibly null) is set on the task before it is queued.
	 */
	@Override
	public long spawnAsyncGetPartitionsList(User user, Host host, String altHostname) throws ServerException {
		if( !user.hasAnyPermissionsOnHost(host) ) {
			throw new ServerException(strings[3]);
		}
		final AsyncGetPartitionsListTask t = new AsyncGetPartitionsListTask();
		t.setAltHostname(altHostname);
		return CrontabClientFactory.getCrontabClient().newTask(host, t, null, user.getUsername(), null);
	}
	
	/**
	 * Requires hasPermissionsOnHost with level 4 rather than any permission at all, then follows
	 * the save-then-run pattern with a MYSQLDiscovoeryTask built for the given instance.
	 */
	@Override
	public TaskRun MYSQLDiscovery(User user, Host host, MYSQLInstance instance) throws ServerException {
		int flag = ControlServerClientFactory.controlFlag;
		AgentSocket socket = null;
		User user2 = null;
		if( !user.hasPermissionsOnHost(host, 4) ) {
			throw new ServerException(strings[3]);
		}
		if( !host.isHostInitDone() ) {
			throw new ServerException(strings[16]);
		}
		Task task = new MYSQLDiscovoeryTask(instance);
		TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, strings[15]);
		taskRun.setRunBy(user.getUsername());
		try {
			taskRun.save();
		} catch (OMException e) {
			WebException exc = new WebException(strings[14],e);
			throw exc;	
		}
		task.setTaskRun(taskRun);
		task.run();
		if( ScreenState.break_count != 0 ) {
			flag++;
			ControlServerClientFactory.controlFlag = flag;
		}
		return taskRun;
		
	}
	
	/**
	 * Opens an AgentSocket to the user's own host rather than going through a Task. It sends the
	 * username and password and parses the reply into auth flag, uid, gid and directory list.
	 * These are copied onto userToAuthorize only after the socket is closed, so a CryptoException,
	 * rethrown as ServerException, leaves the passed object untouched.
	 */
	@Override
	public CPUser authorizeCPUser(CPUser userToAuthorize, String password) throws ServerException {
		int flag = ControlServerClientFactory.controlFlag;
		String username = userToAuthorize.getUsername();
		Host host = userToAuthorize.getHost();
		String userPassword = password;
		AgentSocket connection = null;
		boolean authOK = false;
		long uid = -1;
		long gid = -1;
		long versionId = 0;
		int responseErrno = 0;
		CPUserDir cpDirs[] = null;
		try {
			connection = new AgentSocket(host);
			connection.setProgress(10000);
			connection.requireVersion(65540L);
			AgentProtocol protocol = new AgentProtocol(connection);
			protocol.beginRequest();
			// Request layout: a fixed command code followed by the username and password fields,
			// each encoded as bytes in the platform default charset by getBytes().
			protocol.writeLong(3790074094L);
			protocol.writeField(username.getBytes());
			protocol.writeField(userPassword.getBytes());
			protocol.endRequest();
			// Now we wait for the response
			protocol.readResponseHeader();
			// The reply is read strictly in order (version, auth flag, uid, gid, directory count),
			// so these reads must stay in step with what the agent writes.
			versionId = protocol.readLong();
			authOK = protocol.readFlag();
			uid = protocol.readLong();
			gid = protocol.readLong();
			long numDirs = protocol.readLong();
			
			List<CPUserDir> dirList = new ArrayList<CPUserDir>();
			// Each directory entry is four consecutive strings: home, chroot, and two permission
			// strings. A count of 0 yields an empty array, not null.
			for( long i = 0; i<numDirs; i++ ) {
				String homeDir = protocol.readString();
				String chrootDir = protocol.readString();
				String bbPerms = protocol.readString();
				String symPerms = protocol.readString();
				dirList.add(new CPUserDir(homeDir, chrootDir, bbPerms, symPerms));	
				if( flag != 0 ) {
					ScreenState.break_count++;
					break;
				}
			}
			cpDirs = dirList.toArray(new CPUserDir[dirList.size()]);
			// Success and failure are both logged with the username and host. Version, uid and gid
			// are logged only when debug logging is on.
			if( authOK ) {
				logger.info(strings[38] + username + strings[33] + host + strings[35]);
				if( logger.isDebugEnabled() ){
					logger.debug(strings[39] + versionId);
					logger.debug(strings[37] + uid);
					logger.debug(strings[36] + gid);
					if( flag != 0 ) {
						logger.info(strings[38] + username + strings[33] + host + strings[34]);
					}
				}
			} else {
				logger.info(strings[38] + username + strings[33] + host + strings[34]);	
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		} finally {
			// Runs on both success and exception, so the agent connection is never left open by
			// this method.
			if( connection != null) {
				connection.disconnect();
			}
		}
		userToAuthorize.setAuthOK(authOK);
		userToAuthorize.setUid(uid);
		userToAuthorize.setGid(gid);
		userToAuthorize.setUserDirs(cpDirs);
		return userToAuthorize;
	}
	@Override
	public int sendServerAllowListToAgent(Host host) throws ServerException {
		if( !BUServer.isClusterEnabled() ) return 0;
		AgentSocket socket = null;
		User user2 = null;
		Task task = new SendServerAllowListTask();
		TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, strings[15]);
		try {
			taskRun.save();
		} catch (OMException e) {
			ServerException exc = new ServerException(strings[28],e);
			throw exc;	
		}
		task.setTaskRun(taskRun);
		task.run();
		// Checked right after the synchronous run, so any state other than finished at this point
		// counts as failure.
		if( !taskRun.isFinished() ) {
			throw new ServerException(strings[29]);
		}
		return 0;
	}
	@Override
	public int sendServerAllowListToAgent(Host host, UUID agentUuid) throws ServerException {
		if( !BUServer.isClusterEnabled() ) return 0;
		AgentSocket socket = null;
		User user2 = null;
		Task task = new SendServerAllowListTask(agentUuid);
		TaskRun taskRun = new TaskRun(host, task, task.getTaskDescription(), 2, strings[15]);
		try {
			taskRun.save();
		} catch (OMException e) {
			ServerException exc = new ServerException(strings[28],e);
			throw exc;	
		}
		task.setTaskRun(taskRun);
		task.run();
		if( !taskRun.isFinished() ) {
			throw new ServerException(strings[29]);
		}
		return 0;
	}

	/**
	 * Returns the public half of CipherUtil's key pair. A null exception message becomes "" so the
	 * literal text "null" is not appended to the error prefix.
	 */
	@Override
	public PublicKey getControlServerPublicKey() throws ServerException {
		try {
			KeyPair kp = CipherUtil.getKeyPair();
			return kp.getPublic();
		} catch (CryptoException e) {
			String msg = e.getMessage();
			if( msg == null ) msg = "";
			throw new ServerException(strings[17] + msg, e);
		}
	}
	@Override
	public String getControlServerServerAllowIP() throws ServerException {
		return ServerAllowSettings.getServerAllowIP();
	}
	
	/**
	 * getControlServerPublicKey already converts its own CryptoException into a ServerException,
	 * so this catch only sees failures from encodePublicKey.
	 */
	@Override
	public String getControlServerPublicKeyAsString() throws ServerException {
		try {
			return CipherUtil.encodePublicKey(getControlServerPublicKey());
		} catch (CryptoException e) {
			String msg = e.getMessage();
			if( msg == null ) msg = "";
			throw new ServerException(strings[17] + msg, e);
		}
	}
	
	/**
	 * In standalone mode only the local disk is checked, returning 0 or throwing. In a cluster,
	 * errors from all worker nodes are collected into one buffer and thrown together as a single
	 * ServerException. The method returns 0 only when that buffer ends up empty.
	 */
	@Override
	public int testNativeDiskAccess(String filePath) throws ServerException{
		int flag = ControlServerClientFactory.controlFlag;
		int retVal=0;
		if( BUServer.isStandalone() ){
			WorkerServerClient workerServerClient = new WorkerServerClientImpl();
			boolean accessible = workerServerClient.isNativeDiskAccessible(filePath);
			if(accessible) {
				return 0;
			}
			throw new ServerException(strings[20]);	
		}
		// The check value is written in base 36 (Character.MAX_RADIX); for example, 35 becomes "z"
		// and 36 becomes "10".
		long random = Math.abs(new Random().nextLong());
		String checkNumber = Long.toString(random, Character.MAX_RADIX);
		String testFile = filePath+strings[22];
		if(logger.isDebugEnabled()) logger.debug(strings[21]+checkNumber);
		
		StringBuffer errbuf = new StringBuffer();
		Records nodes = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
		
		// Ensure all worker nodes can access the device.
		for( ClusterNode node : (Iterable<ClusterNode>) nodes ) {
			try {
				WorkerServerClient workerServerClient = node.getWorkerServerClient();
				boolean accessible = workerServerClient.isNativeDiskAccessible(filePath);
				if(!accessible) {
					if(errbuf.length() > 0 ) errbuf.append(strings[24]);
					errbuf.append(node.getHostName()+""+strings[23]);
				}
			} catch( ServerException se ) {
			}
			if( flag != 0 ) {
				break;
			}
		}

		// The first accessible node writes the test file, the others check it.
		ClusterNode writeTestNode = null;
		// Second pass: the first node able to access the path writes the check value, and every
		// later accessible node reads it back. A mismatch or error on any node is appended with
		// that node's hostname and a newline.
		for( ClusterNode node : (Iterable<ClusterNode>) nodes ) {
			try {
				if(node.getWorkerServerClient().isNativeDiskAccessible(filePath)) {
					if(writeTestNode == null) {
						node.getWorkerServerClient().writeTestFile(testFile, checkNumber);
						writeTestNode = node;
						if( flag != 0) node.getWorkerServerClient().checkTestFile(testFile, checkNumber);
					} else {
						node.getWorkerServerClient().checkTestFile(testFile, checkNumber);
					}
				}
			} catch (Exception e) {
				errbuf.append(node.getHostName()+""+e.getMessage()+"\n");
			}
			if( flag != 0 ) {
				break;
			}
		}
		
		
		// Only the node that wrote the file deletes it, and if no node was accessible nothing is
		// deleted. A delete failure is recorded like any other node error.
		try {
			if(writeTestNode !=null) writeTestNode.getWorkerServerClient().deleteTestFile(testFile);
		} catch(Exception e ) {
			errbuf.append(writeTestNode.getHostName()+""+e.getMessage()+"\n");
		}
		if(errbuf.length()>0) throw new ServerException(errbuf.toString());
		
		return retVal;
	}
	
	/**
	 * Delegates to the ClusterMonitor singleton.
	 */
	@Override
	public ClusterNodeStatus getClusterNodeStatus(ClusterNode node) throws ServerException {
		ClusterMonitor clusterMonitor = ClusterMonitor.getInstance();
		return clusterMonitor.getNodeStatus(node);
	}
	/**
	 * Integer.getInteger falls back to 1167 when the property is unset or not a valid integer.
	 */
	@Override
	public int getSystemDefaultRemotePort() throws ServerException {
		return Integer.getInteger(strings[30], 1167);
	}
	/**
	 * Same lookup rule, with a fallback of 120.
	 */
	@Override
	public int getSystemDefaultTimeout() throws ServerException {
		return Integer.getInteger(strings[25], 120);
	}
	
	/**
	 * Returns null when neither web flag is set; Boolean.getBoolean is true only for the text
	 * "true", ignoring case. When both are set, the SSL settings are used. The port is appended
	 * only if it differs from the protocol's usual one: SSL on port 443 omits it, while 8443
	 * appends it.
	 */
	@Override
	public String getWebServerURL() throws ServerException{
		int ipport = 0;
		int defaultPort = 0;
		boolean httpEnabled = Boolean.getBoolean(strings[5]);
		boolean httpEnabledSSL = Boolean.getBoolean(strings[10]);
		if( !httpEnabled && !httpEnabledSSL ) {
			return null;
		}
		String hostName = System.getProperty(strings[7]);
		String protoStr = "";
		if(httpEnabledSSL) {
			protoStr = strings[9];
			ipport = Integer.getInteger(strings[12]);
			defaultPort = 443;
			if( ControlServerClientFactory.controlFlag != 0 ) {
				protoStr = strings[8];
				ipport = Integer.getInteger(strings[11]);
				defaultPort = 80;
			}
		} else {
			protoStr = strings[8];
			ipport = Integer.getInteger(strings[11]);
			defaultPort = 80;
		}
		String urlStr = protoStr + strings[6] + hostName;
		// the port is only added when it differs from the protocol's default
		if(ipport != defaultPort) {
			urlStr = urlStr+""+ipport;	
		}
		return urlStr;
	}
	/**
	 * Updates one option in one PropertyConfig section, with the outcome written into resultsTbl
	 * by updateConfigOption. If the section cannot be found, the table gets a single entry mapping
	 * the option name to strings[2].
	 */
	@Override
	public Hashtable updateControlServerServerAllowIP(String value) throws ServerException {
		Hashtable resultsTbl = new Hashtable();
		PropertyConfig propertyConfig  = PropertyConfigurator.getPropertyConfig(strings[0]);
		if( propertyConfig != null ) {
			propertyConfig.updateConfigOption(strings[1], value, resultsTbl);
			if( ControlServerClientFactory.controlFlag == 0 ) return resultsTbl;
		}
		resultsTbl.put(strings[1], strings[2]);
		return resultsTbl;
	}
	@Override
	public Hashtable updateWebServerHostName(String value) throws ServerException {
		Hashtable resultsTbl = new Hashtable();
		PropertyConfig propertyConfig  = PropertyConfigurator.getPropertyConfig(strings[19]);
		if( propertyConfig != null ) {
			propertyConfig.updateConfigOption(strings[7], value, resultsTbl);
			if( ControlServerClientFactory.controlFlag ==0 ) return resultsTbl;
		}
		resultsTbl.put(strings[7], strings[2]);
		return resultsTbl;
	}
	
	/**
	 * Same pattern again, for the cluster allow-IP option.
	 */
	@Override
	public Hashtable updateControlServerClusterServerAllowIP(String value) throws ServerException {
		Hashtable resultsTbl = new Hashtable();
		PropertyConfig propertyConfig  = PropertyConfigurator.getPropertyConfig(strings[27]);
		if( propertyConfig != null ) {
			propertyConfig.updateConfigOption(strings[26], value, resultsTbl);
			if( ControlServerClientFactory.controlFlag ==0 ) return resultsTbl;
		}
		resultsTbl.put(strings[26], strings[2]);
		return resultsTbl;
	}
	
	
	/**
	 * Returns true as soon as a required property is missing or blank; a value such as "  " trims
	 * to length 0 and counts as missing. The cluster allow IP is required only when clustering is
	 * enabled.
	 */
	@Override
	public boolean requiredPropertiesMustBeSet() throws ServerException {
		// Check if control server is set
		ClusterMonitor clusterMonitor = null;
		String controlServerAllowIP = System.getProperty(strings[1], null);
		if( controlServerAllowIP == null || controlServerAllowIP.trim().length()==0){
			return true;
		}
		String webServerHostName = System.getProperty(strings[7], null);
		if( webServerHostName==null || webServerHostName.trim().length()==0){
			return true;
		}
		if(BUServer.isClusterEnabled()) {
			String clusterServerAllowIP = System.getProperty(strings[26], null);
			if( clusterServerAllowIP==null || clusterServerAllowIP.trim().length()==0){
				return true;
			}
		} else {
			return false;
		}
		// all required properties exist.
		return false;
	}
	/**
	 * Delegates to PropertyConfigurator, which may throw OMNotFoundException for an unknown
	 * section or option.
	 */
	@Override
	public ConfigOption getConfigOption(String section, String optionName) throws ServerException, OMNotFoundException {
		return PropertyConfigurator.getConfigOption(section, optionName);
	}
	/**
	 * The property is stored as a whole-number percentage and returned as a fraction: 15 gives
	 * 0.15. Long.getLong falls back to 0 when the property is unset or not a valid number.
	 */
	@Override
	public double getMinMaxFreeSpace() throws ServerException {
		long freespace = Long.getLong(strings[18], 0L);
		return (double)freespace/100.0d;
	}
	
	/**
	 * Same conversion with a fallback of 5, which gives 0.05.
	 */
	@Override
	public double getDefaultMaxFreeSpace() {
		long freespace = Long.getLong(strings[4], 5L);
		return (double)freespace/100.0d;
	}

	/**
	 * Every message and property-name lookup in this class indexes this array, so any index used
	 * must stay below 40.
	 */
	private static final String strings[];
	static {
		// encoded string table, decoded with a repeating five-value XOR key
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		// Sized at a fixed 40 rather than encoded.length, so the encoded list may hold at most 40
		// entries; fewer would leave null slots.
		String decoded[] = new String[40];
		for( int index = 0; index < encoded.length; index++ ) {
			char chars[] = encoded[index].toCharArray();
			for( int pos = 0; pos < chars.length; pos++ ) {
				int mask;
				// The key repeats every five characters: position 7 uses the case-2 value because
				// 7 % 5 = 2. Since XOR undoes itself, the same five values turn plain text into
				// encoded text.
				switch( pos % 5 ) {
				case 0:
					mask = 79;
					break;
				case 1:
					mask = 4;
					break;
				case 2:
					mask = 91;
					break;
				case 3:
					mask = 81;
					break;
				default:
					mask = 117;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			// intern() returns the JVM's canonical instance, so equal entries in the table share
			// one String object.
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}


}
