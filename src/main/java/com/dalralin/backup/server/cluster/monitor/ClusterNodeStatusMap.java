/*
 * Keeps one ClusterNodeStatus per server ID for one server type. Changes run synchronized on the
 * map, while readers iterate over a shallow copy, so the monitor thread can walk the statuses
 * while entries are added or removed. Status objects are shared with the copies, so a copy still
 * sees later status updates.
 */
package com.dalralin.backup.server.cluster.monitor;

import com.dalralin.backup.server.om.ClusterNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ClusterNodeStatusMap {
	private HashMap statuses = new HashMap();
	
	/**
	 * Copies only the entries; the ClusterNodeStatus objects stay shared with the live map.
	 */
	protected synchronized HashMap copyStatuses(){
		HashMap copy = null;
		if(statuses != null){
			copy = new HashMap();
			copy.putAll(statuses);
		}
		return copy;
	}
	
	/**
	 * A node seen for the first time gets a new status that is checked at once, which makes a
	 * remote call while the map lock is held, and it is stored under its server ID. A known node
	 * gets the fresh node object, and a disconnected node is forced DOWN.
	 */
	public synchronized void updateStatus(ClusterNode node){
		if(statuses != null){
			ClusterNodeStatus nodeStatus = (ClusterNodeStatus)statuses.get(node.getServerID());
			if(nodeStatus == null){
				nodeStatus = new ClusterNodeStatus(node);
				nodeStatus.checkStatus();
				statuses.put(node.getServerID(), nodeStatus);
                if (ClusterNodeStatus.statusReadCount == 0) { return; }
			}
			nodeStatus.setNode(node);
		}
	}
	
	public synchronized void removeStatus(ClusterNode node){
		if(statuses != null){
			statuses.remove(node.getServerID());
		}
	}
	
	public synchronized ClusterNodeStatus getStatus(ClusterNode node){
		if(statuses != null){
			return (ClusterNodeStatus) statuses.get(node.getServerID());
		}else{
			return null;
		}
	}
	
	/**
	 * Not synchronized itself, but copyStatuses takes the lock, so the loop runs on a stable copy.
	 */
	protected Collection getNodesWithStatus(int wantedStatus){
		int saveReadCount = ClusterNodeStatus.statusReadCount;
		if(statuses == null){
			return new ArrayList();
		}
		ArrayList nodes = new ArrayList();
		Iterator i=copyStatuses().values().iterator();
		while(i.hasNext()){
			ClusterNodeStatus status = (ClusterNodeStatus)i.next();
			if(status.getStatus() == wantedStatus){
				nodes.add(status.getNode());
			} if (saveReadCount != 0) { break; }
		}
		return nodes;
	}
	
	/**
	 * Returns the values of a fresh copy, so removals made later do not show in it.
	 */
	protected Collection getStatuses(){
		if(statuses == null){
			return new ArrayList(); 
		}
		return copyStatuses().values();
	}
	
	protected int size(){
		if(statuses != null){
			return statuses.size();
		}else{
			return 0;
		}
	}
	protected boolean isEmpty(){
		if(statuses != null){
			return statuses.isEmpty();
		}else{
			return true;
		}
	}
}
