/*
 * Represents one incremental of a set on a device and adds to its base class a link to its
 * IncrementalGroup, a count fetched at construction, and checks that ask the incremental peer
 * client whether it is the latest or latest finished incremental. The public constructor registers
 * the new object with its group and then queries the count, so set and device must already be
 * filled by the base constructor. canBeDeleted combines the finished, partially deleted, locked
 * and latest checks. equals and hashCode identify an incremental by ID, set and device.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.Logger;

public class Incremental extends BaseIncremental {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(Incremental.class.getName());
	public static final String DOT_CHAR = "";
	public static final String DIRTY_BYTES_UNKNOWN_STRING;


	/**
	 * Set only by the public constructor; the protected ID-only constructor leaves it null.
	 */
	protected IncrementalGroup incrementalGroup;

	// decodes the stored texts by xor-ing each char with a rotating five-value mask
	static {
		String[] encoded = { "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
					case 0:
						mask = 40;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 45;
						break;
					case 3:
						mask = 102;
						break;
					default:
						mask = 54;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			decoded[n] = new String(chars).intern();
		}
		notFoundDebugMessage = decoded[0];
		DIRTY_BYTES_UNKNOWN_STRING = decoded[1];
	}

	protected Incremental(long incrementalID) {
		super(incrementalID);
	}

	public Incremental(Set set, BaseDevice device, IncrementalGroup incrementalGroup) throws OMException {
		super(set, device, incrementalGroup.getIncrementalGroupID());

		this.incrementalGroup = incrementalGroup;
		this.incrementalGroup.addIncremental(this);
		// Counts the incrementals the peer client finds for this set and device by this ID. The
		// count is taken once here and is not refreshed; isSeed depends on it.
		this.incrementalCount = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDeviceByIncremental(this.set, this.device, incrementalID);
	}
	
	public String getDirtyBytesString(){
		// A dirtyBytes value of -1 is treated as unknown; any other value is formatted by Quota.
		if (dirtyBytes == -1) {
			return DIRTY_BYTES_UNKNOWN_STRING;
		}
		return Quota.getFriendlyString(dirtyBytes);
	}

	public String getStorageDevName(){
		return getDevice().getStorageDevName();
	}
	/**
	 * Storage device name, DOT_CHAR, then the incremental ID.
	 */
	public String getFileName() {
		StringBuffer results = new StringBuffer(getStorageDevName());
		results.append(DOT_CHAR).append(incrementalID);
		return results.toString();
	}
	/**
	 * Only an incremental on a non-disk device whose stored count is zero is a seed.
	 */
	public boolean isSeed(){
		if (device.isDisk()){
			return false;
		}else{
			if(incrementalCount==0){
				return true;
			}
			return false;
		}
	}
	public Host getHost(){
		return getSet().getHost();
	}
	/**
	 * Order decides the result: an unfinished incremental is never deletable, a partially deleted
	 * one is deletable even if locked, and a locked one is not. Otherwise, for either device kind,
	 * it must be neither the latest nor the latest finished incremental.
	 */
	public boolean canBeDeleted() throws OMException, OMNotFoundException{
		if(!isIncrementalFinished()){
			return false;
		}
		if(isPartiallyDeleted()){
			return true;
		}
		if(isLocked()) {
			return false;
		}
		if(device.isDisk()){
			return (!isLastIncremental() && !isLastFinishedIncremental());
		}else{
			return (!isLastIncremental()  && !isLastFinishedIncremental());
		}
	}
	public boolean isLastIncremental() throws OMException, OMNotFoundException{
		Incremental lastIncremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(getSet(), getDevice());
		return equals(lastIncremental);
	}
	
	
	private static final String notFoundDebugMessage;
	/**
	 * When the peer client reports no finished incremental, lastFinished stays null, and
	 * equals(null) returns false, so the answer is false instead of an exception.
	 */
	public boolean isLastFinishedIncremental() throws OMException {
		
		Incremental lastFinished = null;
		try {
			lastFinished = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(getSet(), getDevice());
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()){
				logger.debug(notFoundDebugMessage);
			}
		}
		return equals(lastFinished);
	}
	/**
	 * Matches on incremental ID, set and device; the host is not compared directly.
	 */
	public boolean equals(Object obj){
		if(obj==null){
			return false;
		}
		if(!(obj instanceof Incremental)){
			return false;
		}
		Incremental inc2 = (Incremental)obj;
		if(inc2.getIncrementalID() != this.getIncrementalID() ){
			return false;
		}
		if(!this.getSet().equals(inc2.getSet()) ){
			return false;
		}
		if(!this.getDevice().equals(inc2.getDevice()) ){
			return false;
		}
		return true;
	}
	/**
	 * Adds the host, set and device hashes and the ID as a long, then hashes that sum through
	 * Long.
	 */
	public int hashCode(){
		return new Long(
				(this.getHost().hashCode()
				+this.getSet().hashCode()
				+this.getDevice().hashCode()
				+this.getIncrementalID())).hashCode();
	}
	/**
	 * Returns null instead of throwing when getScheduledTask raises OMException.
	 */
	public ScheduledTask getScheduledTaskNoException(){
		try {
			return getScheduledTask();
		} catch (OMException e) {
			return null;
		}				
	}
	public long getIncrementalCount() {
		return this.incrementalCount;
	}
	
}
