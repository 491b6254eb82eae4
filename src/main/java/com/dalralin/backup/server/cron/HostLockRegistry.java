/*
 * Process-wide singleton that maps host IDs to TaskLocks, so a host is held by at most one task
 * run at a time. Each method synchronizes on the registry.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.util.uuid.UUID;

import java.util.HashMap;

public class HostLockRegistry {
	private HashMap locks = new HashMap();
	private static HostLockRegistry instance;
	
	public synchronized static HostLockRegistry getInstance(){
		if(HostLockRegistry.instance == null){
			HostLockRegistry.instance = new HostLockRegistry();
		}
		return HostLockRegistry.instance;
	}
	
	private HostLockRegistry(){}
	
	public synchronized boolean tryAcquire(Host h, TaskRun run){
		return this.tryAcquire(h.getHostID(), run.getTaskRunID());
	}
	
	public synchronized boolean tryAcquire(UUID hostID, long taskRunID){
		// A lock is created when none exists but stored only after a successful acquire; a new
		// lock is free, so that acquire always succeeds.
		TaskLock l = (TaskLock)locks.get(hostID);
		if(l == null){
			l = new TaskLock();
		}
		boolean success = l.tryAcquire(taskRunID);
		if(success){
			locks.put(hostID, l);
		}
		return success;
	}
	

	public synchronized boolean release(Host h, TaskRun run){
		return this.release(h.getHostID(), run.getTaskRunID());
	}
	
	/**
	 * Returns false when no lock exists or the run is not its owner. A lock that is free
	 * afterwards is removed, so the map holds only held locks.
	 */
	public synchronized boolean release(UUID hostID, long taskRunID){
		TaskLock l = (TaskLock)locks.get(hostID);
		boolean success = false;
		if(l != null){
			success = l.release(taskRunID);
			if(!l.isLocked()){ // so it doesnt make a ton of garbage 
				locks.remove(hostID);
			}
		}
		return success;
	}
}
