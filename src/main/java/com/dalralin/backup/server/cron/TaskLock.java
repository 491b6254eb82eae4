/*
 * Lock held by at most one task run ID: state 0 is free and 1 is held. Only the recorded owner can
 * release it, which resets the owner to NO_OWNER.
 */
package com.dalralin.backup.server.cron;

public class TaskLock {
	public static final int NO_OWNER = -1;
	private int state;
	private long owner = NO_OWNER;
	
	public synchronized boolean tryAcquire(long owner){
		if(state != 0){
			return false;
		}
		state = 1;
		this.owner = owner;
		return true;
	}
	
	
	public synchronized  boolean release(long owner){
		if(this.owner != owner){
			return false;
		}
		state = 0;
		this.owner = NO_OWNER;
		return true;
	}
	
	public synchronized boolean isLocked(){
		return (state == 1);
	}
}
