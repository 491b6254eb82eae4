/*
 * Holds a group ID and the list of Incremental objects registered under it. Incremental's public
 * constructor adds itself through addIncremental, so the list grows in creation order.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Keeps the incrementals that share one incremental group ID together.
 */
public class IncrementalGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The -1 default is always replaced by the only constructor.
	 */
	protected long incrementalGroupID = -1;
	public List incrementals;
	protected IncrementalGroup( long incrementalGroupID){
		this.incrementalGroupID = incrementalGroupID;
		this.incrementals = new Vector();
	}
	public long getIncrementalGroupID(){
		return incrementalGroupID;
	}
	protected void addIncremental(Incremental incremental){
		this.incrementals.add(incremental);
	}
	/**
	 * Returns the list object itself, so callers see later additions and can change it.
	 */
	public List getIncrementals(){
		return incrementals;
	}
}
