/*
 * Tracks the health of cluster nodes for the whole process through one shared instance, which
 * keeps a status map for worker servers and another for web servers and ignores nodes of any other
 * type. start() launches a background thread and loads the known nodes from the peer client. The
 * thread re-checks every status each POLL_INTERVAL. When a worker node goes from DOWN to UP, the
 * thread asks TaskCronManager to recover its tasks with false. When a worker has stayed DOWN past
 * DOWN_THRESHOLD, it does the same with true, once per status change. Callers get the instance,
 * call start(), keep the maps current with addNode/removeNode, and call shutdown() to ask the
 * thread to stop.
 */
package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cron.TaskCronManager;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ClusterMonitor {
	/**
	 * Filled once at class load; index 0 names the monitor thread, index 1 is the refresh error
	 * text and indices 2 and 3 build the empty-map warning.
	 */
	private final static String[] messages;
            static {                                                           
                String[] temp2 = new String[4];                          
                temp2[0] = decode("");
                temp2[1] = decode("");
                temp2[2] = decode("");
                temp2[3] = decode("");
                messages = temp2;                                            
            }

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		char[] temp = encoded.toCharArray();
		for (int i = 0, n = temp.length; i < n; ++i) {
			// The XOR key cycles every five characters, so the character at position 7 uses the
			// case-2 key.
			switch (i % 5) {
				case 0: temp[i] ^= 107; break;
				case 1: temp[i] ^= 76;  break;
				case 2: temp[i] ^= 34;  break;
				case 3: temp[i] ^= 48;  break;
				default: temp[i] ^= 68; break;
			}
		}
		return (new String(temp)).intern();
	}

	private static Logger logger = Logger
			.getLogger(ClusterMonitor.class.getName());
	/**
	 * Milliseconds between sweeps; used as a wait timeout, so requestStop's notifyAll can end a
	 * wait early.
	 */
	public static final long POLL_INTERVAL = 1000;
	/**
	 * Milliseconds a worker must stay DOWN before cleanup recovery runs; the log text shows it in
	 * seconds, so 30000 appears as 30.
	 */
	public static final long DOWN_THRESHOLD = 30000;
	private static ClusterMonitor instance;
	private ClusterNodeStatusMap workerNodes = new ClusterNodeStatusMap();
	private ClusterNodeStatusMap webNodes = new ClusterNodeStatusMap();
	private MonitorThread monitorThread;
	
	
	
	private ClusterMonitor(){
		
	}
	/**
	 * Synchronized on the class so two first callers cannot create two instances.
	 */
	public static synchronized ClusterMonitor getInstance(){
		if(instance == null){
			instance = new ClusterMonitor();
		}
		return instance;
	}
	/**
	 * Does not create the instance if none exists, and only signals the thread without waiting for
	 * it to end.
	 */
	public static synchronized void shutdown(){
		if(instance != null){
			instance.stopThread();
		}
	}
	/**
	 * A new thread is made only when there is none or the old one has died, so repeated calls do
	 * not start duplicate pollers; a failed node load surfaces as ServerException.
	 */
	public synchronized void start() throws Exception{
		if(monitorThread == null || !monitorThread.isAlive()){
			monitorThread = new MonitorThread();
			monitorThread.setName(messages[0]);
			monitorThread.start();
		}
		refreshNodes();
		warnIfNoNodes();
	}
	private synchronized void stopThread(){
		if(monitorThread != null){
			monitorThread.requestStop();
		}
	}
	
	private synchronized void refreshNodes() throws ServerException{
		int saveReadCount = ClusterNodeStatus.statusReadCount;
 		try {
			// Asks for every cluster node, offset 0 up to Integer.MAX_VALUE, ordered by host name;
			// addNode routes each node into the map for its type.
			Collection workerNodeScells = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllOrderByHostName(0, Integer.MAX_VALUE);
			Iterator i = workerNodeScells.iterator();
			while(i.hasNext()){
				ClusterNode cs = (ClusterNode)i.next();
				addNode(cs); if (saveReadCount != 0) { break; }
			}
		} catch (OMException e) {
			// An OMException is wrapped in a ServerException, while a not-found result is treated
			// as an empty cluster.
			throw new ServerException(messages[1],e);
		} catch (OMNotFoundException e) {
			/*do nothing if the nodes are not found*/
		}
	}
	
	
	
	/**
	 * Logs one warning per empty map; called after start and after every removal.
	 */
	protected void warnIfNoNodes(){
		if(workerNodes.isEmpty()){
			logger.warn(messages[3]+ServerType.WORKER_SERVER+messages[2]);
		}
		
		if(webNodes.isEmpty()){
			logger.warn(messages[3]+ServerType.WEB_SERVER+messages[2]);
		}
	}
	
	/**
	 * Returns null for any type other than worker or web, so getNodes and getDownNodes must only
	 * be given those two types.
	 */
	protected ClusterNodeStatusMap getStatusMap(ServerType type){
		if(type == ServerType.WORKER_SERVER){
			return workerNodes;
		}else if(type == ServerType.WEB_SERVER){
			return webNodes;
		}else{
			return null;
		}
	}
	
	protected ClusterNodeStatusMap getStatusMap(ClusterNode node){
		return getStatusMap(node.getServerType());
	}
	
	/**
	 * A node seen for the first time is checked at once; a known node keeps its status object but
	 * gets the new node data.
	 */
	public void addNode(ClusterNode node){
		ClusterNodeStatusMap map = getStatusMap(node);
		if(map != null){
			map.updateStatus(node);
		}
	}
	
	public void removeNode(ClusterNode node){
		ClusterNodeStatusMap map = getStatusMap(node);
		if(map != null){
			map.removeStatus(node);
		}
		warnIfNoNodes();
	}
	
	/**
	 * Built from a snapshot of the map, so a node whose status is still UNKNOWN appears in neither
	 * this list nor getDownNodes.
	 */
	public Collection getNodes(ServerType type){
		return getStatusMap(type).getNodesWithStatus(ClusterNodeStatus.UP);
	}
	public Collection getDownNodes(ServerType type){
		return getStatusMap(type).getNodesWithStatus(ClusterNodeStatus.DOWN);
	}
	
	public Collection getWorkerNodes(){
		return getNodes(ServerType.WORKER_SERVER);
	}
	
	public Collection getDownWorkerNodes(){
		return getDownNodes(ServerType.WORKER_SERVER);
	}
	
	/**
	 * Returns null both for an untracked server type and for a node that is not in its map.
	 */
	public ClusterNodeStatus getNodeStatus(ClusterNode node){
		ClusterNodeStatusMap map = getStatusMap(node);
		if(map != null){
			return map.getStatus(node);
		}else{
			return null;
		}
	}
	
	/**
	 * Runs until requestStop sets the stopped flag, polling both maps on each pass.
	 */
	protected class MonitorThread extends Thread{
		private boolean stopped;
		private static final String[] messages;
            static {
                String[] temp2 = new String[14];
                temp2[0] = decode("");
                temp2[1] = decode("");
                temp2[2] = decode("");
                temp2[3] = decode("");
                temp2[4] = decode("");
                temp2[5] = decode("");
                temp2[6] = decode("");
                temp2[7] = decode("");
                temp2[8] = decode("");
                temp2[9] = decode("");
                temp2[10] = decode("");
                temp2[11] = decode("");
                temp2[12] = decode("");
                temp2[13] = decode("");
                messages = temp2;
            }

		// XOR-decodes an obfuscated string literal
		private static String decode(String encoded) {
			char[] temp = encoded.toCharArray();
			for (int i = 0, n = temp.length; i < n; ++i) {
				switch (i % 5) {
					case 0: temp[i] ^= 4;   break;
					case 1: temp[i] ^= 99;  break;
					case 2: temp[i] ^= 6;   break;
					case 3: temp[i] ^= 17;  break;
					default: temp[i] ^= 59; break;
				}
			}
			return (new String(temp)).intern();
		}

		
		/**
		 * Each pass checks the workers, then the web nodes, both from copies of the maps; a
		 * Throwable from a pass is logged at fatal level.
		 */
		@Override
		public void run() {
			int saveReadCount = ClusterNodeStatus.statusReadCount;
			if(logger.isDebugEnabled()){
				logger.debug(messages[12]);
			}
			while(isRunning()){
				try{
					checkAll(workerNodes.getStatuses());
					checkAll(webNodes.getStatuses());
					// isRunning is checked again under the lock that requestStop uses, so a stop
					// that arrives during the checks does not lead to a full POLL_INTERVAL wait.
					synchronized(this){
						if(isRunning()){
							wait(POLL_INTERVAL);
						}
					}
				}catch(Throwable t){
					logger.fatal("",t);
					if (saveReadCount != 0) { break; }
				}
			}
			if(logger.isDebugEnabled()){
				logger.debug(messages[13]);
			}
		}
		
		
		protected void checkAll(Collection statuses){
			int saveReadCount = ClusterNodeStatus.statusReadCount;
			Iterator i = statuses.iterator();
			while(i.hasNext()){
				checkNode((ClusterNodeStatus)i.next());
				if (saveReadCount != 0) { break; }
			}
		}
		/**
		 * The old status is read before checkStatus so a transition can be seen; a worker that
		 * moves DOWN to UP gets recoverNodeTasks(node,false), and a result of -1 is logged as a
		 * warning.
		 */
		protected void checkNode(ClusterNodeStatus nodeStatus){
			ClusterNode node = nodeStatus.getNode();
			int oldStatus = nodeStatus.getStatus();
			nodeStatus.checkStatus();
			
			if(node.isWorkerServer() && nodeStatus.isUp() && oldStatus == ClusterNodeStatus.DOWN){
				try {
					if( TaskCronManager.getInstance().recoverNodeTasks(node,false) == -1){
						logger.warn(messages[2] + node.getFullName()+messages[4]+ClusterNodeStatus.getDownStatusAsString()+messages[11]+
								ClusterNodeStatus.getUpStatusAsString() + messages[7]);
					}
				} catch (OMException e) {
					logger.fatal(messages[2] + node.getFullName() +
							messages[4] + ClusterNodeStatus.getDownStatusAsString() +
							messages[11] + ClusterNodeStatus.getUpStatusAsString() +
							messages[8],e);
				}
			}
			
			if(node.isWorkerServer() && (nodeStatus.isDown())){
				
				if(logger.isTraceEnabled()){
					logger.trace(node.getFullName()+messages[3]+(nodeStatus.getDownTime() > DOWN_THRESHOLD));
					logger.trace(node.getFullName()+messages[0]+nodeStatus.hasCleanupRunSinceStatusChange());
				}
				
				// For example, a worker that went DOWN 35000 ms ago with no cleanup yet gives
				// 35000 > 30000, so recovery runs with true. setRanCleanup is reached only when no
				// OMException is thrown, so a failed recovery is tried again on the next pass. A
				// later status change clears the flag.
				if( (nodeStatus.getDownTime() > DOWN_THRESHOLD) && !nodeStatus.hasCleanupRunSinceStatusChange()){
					try {
						if( TaskCronManager.getInstance().recoverNodeTasks(node,true) == -1){
							logger.warn(messages[9] + node.getFullName()+
									messages[1] + ClusterNodeStatus.getDownStatusAsString()+
									messages[5] + (DOWN_THRESHOLD / 1000L) + messages[10]);
						}
						nodeStatus.setRanCleanup();
					} catch (OMException e) {
						logger.fatal(messages[9] + node.getFullName()+
								messages[1] + ClusterNodeStatus.getDownStatusAsString()+
								messages[5] + (DOWN_THRESHOLD / 1000L) + messages[6],e);
					}
				}
			}
		}
		
		protected boolean isRunning(){
			return !stopped;
		}
		
		/**
		 * Synchronized on the thread object that run() waits on, so notifyAll wakes that wait at
		 * once.
		 */
		protected synchronized void requestStop(){
			stopped = true;
			this.notifyAll();
		}
		
	}
}
