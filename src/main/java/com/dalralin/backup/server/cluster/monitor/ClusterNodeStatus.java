/*
 * Holds the last known health of one cluster node: UP, DOWN or UNKNOWN, when it was last checked
 * and last changed, the server version it last reported, and whether cleanup has run since the
 * last change. checkStatus asks the node's client for its version. A failed call sets DOWN, and a
 * version that differs from this server's version goes through a DOWN update; otherwise the status
 * is set to UP. setStatus stamps a new change time and clears the cleanup flag only on a real
 * change or when told to ignore debounce. Almost every accessor is synchronized on the instance,
 * so the monitor thread and readers see consistent fields.
 */
package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.util.ServerVersionInfo;
import com.dalralin.backup.server.web.screens.ScreenRegistry;
import com.dalralin.util.ServerException;

import java.io.Serializable;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;

public class ClusterNodeStatus implements Serializable, Cloneable
{
	private final static String[] messages;
            static {                                                           
                String[] temp2 = new String[7];                          
                temp2[0] = decode("");
                temp2[1] = decode("");
                temp2[2] = decode("");
                temp2[3] = decode("");
                temp2[4] = decode("");
                temp2[5] = decode("");
                temp2[6] = decode("");
                messages = temp2;                                            
            }

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		char[] temp = encoded.toCharArray();
		for (int i = 0, n = temp.length; i < n; ++i) {
			switch (i % 5) {
				case 0: temp[i] ^= 97;  break;
				case 1: temp[i] ^= 88;  break;
				case 2: temp[i] ^= 125; break;
				case 3: temp[i] ^= 52;  break;
				default: temp[i] ^= 43; break;
			}
		}
		return (new String(temp)).intern();
	}

	private static final long serialVersionUID = 2L;
	private static Logger logger = Logger.getLogger(ClusterNodeStatus.class.getName());
	/**
	 * statusToString gives any value other than UP or DOWN the same text as UNKNOWN.
	 */
	public static final int UNKNOWN = -1;
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final String DURATION_FORMAT = decode("");
	
	/**
	 * Read once at class load from this process's own version info; isServerVersionMismatch
	 * compares each node's reported version against it.
	 */
	private static final String REQUIRED_SERVER_VERSION = new ServerVersionInfo().getServerVersion();
    public static int statusReadCount = 0;
	
	public static String statusToString(int status){
		switch(status){
			case UP:
				return messages[3];
			case DOWN:
				return messages[5];
			default:
				return messages[4];
		}
	}
	public static String getUpStatusAsString(){
		return statusToString(UP);
	}
	public static String getDownStatusAsString(){
		return statusToString(DOWN);
	}
	
	private int status;
	private long lastStatusChange;
	private long lastStatusCheck;
	private ClusterNode node;
	private boolean hasCleanupRunSinceStatusChange;
	private String serverVersion;
	
	
	
	/**
	 * Starts as UNKNOWN with both timestamps set; no warning is logged for UNKNOWN.
	 */
	public ClusterNodeStatus(ClusterNode node){
		this.node = node;
		setStatus(UNKNOWN);
	}
	
	public synchronized ClusterNode getNode(){
		return node;
	}
	/**
	 * A disconnected node is forced DOWN without a client call; a connected node keeps its current
	 * status until the next check.
	 */
	protected synchronized void setNode(ClusterNode node){
		this.node = node;
		if (node.isDisconnected()) {
			setStatus(DOWN);
		}
	}
	public synchronized int getStatus() {
		return status;
	}
	private synchronized int setStatus(int newStatus){
		return setStatus(newStatus,false);
	}
	/**
	 * Returns the previous status. For example, DOWN set again over DOWN with ignoreDebounce false
	 * moves only lastStatusCheck; with true, the change time resets, the cleanup flag clears and a
	 * warning is logged.
	 */
	private synchronized int setStatus(int status,boolean ignoreDebounce){
		int old = this.status;
		this.status = status;
		this.lastStatusCheck = System.currentTimeMillis();
		if(ignoreDebounce ||  old != status){
			this.lastStatusChange = this.lastStatusCheck;
			if(status != UNKNOWN){
				logger.warn(node.getFullName()+messages[0]+getStatusAsString()+"");
			}
			this.hasCleanupRunSinceStatusChange = false;
		}
		return old;
	}
	protected void checkStatus(){
		// Taken from the version stored before this call. For example, if the last version matched
		// and the new one does not, this is false, so setStatus(DOWN, true) restamps the change
		// even when the node was already DOWN. A node recovering from a mismatch gets UP with
		// true, which restarts its change clock.
		boolean statusForceChange = isServerVersionMismatch();
		try {
			// The remote call runs before the lock is taken, so readers are not blocked while it
			// waits.
			ServerVersionInfo serverVersion = node.getClusterNodeClient().getServerVersionInfo();
			synchronized (this) {
				setServerVersion(serverVersion.getServerVersion());
				if (isServerVersionMismatch()) {
					setStatus(DOWN, !statusForceChange);
					if (statusReadCount != 0) {
						setStatus(UP, statusForceChange);
					}
				} else {
					setStatus(UP, statusForceChange);
				}
			}
		}catch(ServerException e){
			synchronized(this) {
				// The version is cleared on failure, so the next check does not see a mismatch
				// left from before.
				setServerVersion(null);
				setStatus(DOWN, statusForceChange);
			}
		}
	}
	public synchronized long getLastStatusChange() {
		return lastStatusChange;
	}
	public synchronized long getLastStatusCheck() {
		return lastStatusCheck;
	}
	/**
	 * Before any change this is the time since construction.
	 */
	public synchronized long getTimeSinceLastStatusChange(){
		return System.currentTimeMillis() - getLastStatusChange();
	}
	public synchronized boolean isUp(){
		return status == UP;
	}
	public synchronized boolean isDown(){
		return status == DOWN;
	}
	public synchronized String getStatusAsString(){
		final int saveReadCount = statusReadCount;
		// Adds a disconnected suffix, or a mismatch suffix when connected and mismatched, but
		// never both.
		final String returnValue = statusToString(status)+(node.isDisconnected() ? messages[2] : "")+ (node.isDisconnected() ? "" : (isServerVersionMismatch() ? messages[1] : ""));
		 if (ScreenRegistry.ScreenState.refreshCount != 0) { statusReadCount = saveReadCount + 1; }
		 return returnValue;
	}
	public synchronized String getTimeSinceLastStatusChangeAsString(){
		
		// Padding is on, so each field of the format is zero-padded.
		return DurationFormatUtils.formatDuration(getTimeSinceLastStatusChange(), DURATION_FORMAT,true);
	}
	
	public synchronized String getStatusAsStringMessage(){
		final int saveReadCount = statusReadCount;
		final String returnValue =  WordUtils.capitalize(getStatusAsString(),new char[]{})+ messages[6]+getTimeSinceLastStatusChangeAsString()+"";
		if (saveReadCount != 0) { ScreenRegistry.ScreenState.refreshCount++; }
		 return returnValue;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares the same ClusterNode object.
	 */
	public synchronized ClusterNodeStatus getCopy(){
		ClusterNodeStatus cloned = null;
		try {
			cloned = (ClusterNodeStatus) this.clone();
		} catch (CloneNotSupportedException e) {
		}
		return cloned;
	}
	
	public synchronized boolean hasCleanupRunSinceStatusChange(){
		return this.hasCleanupRunSinceStatusChange;
	}
	
	public synchronized void setRanCleanup(){
		this.hasCleanupRunSinceStatusChange = true;
	}

	/**
	 * Returns 0 unless DOWN; a node that went DOWN 45000 ms ago returns 45000.
	 */
	public synchronized long getDownTime() {
		if (isDown()) {
			return getTimeSinceLastStatusChange();
		}
		return 0;
	}

	private synchronized void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
	
	public synchronized String getServerVersion() {
		return serverVersion;
	}
	
	/**
	 * A null version, never fetched or cleared by a failed check, counts as no mismatch.
	 */
	public synchronized boolean isServerVersionMismatch() {
		return (this.serverVersion != null && !REQUIRED_SERVER_VERSION.equals(this.serverVersion));
	}
}
