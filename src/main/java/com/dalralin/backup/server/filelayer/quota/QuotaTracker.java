/*
 * Tracks usage for one backup set against three quotas at once: the set, its host and that host's
 * volume. The constructor takes a ResourceQuota for each from the shared QuotaRegistry. Every
 * later usage change or reservation is applied to all three, and dispose must hand them back.
 * Quota-exceeded and stop events are passed on to the task's TaskSignal unless the tracker only
 * monitors.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.quota.cache.QuotaRegistry;
import com.dalralin.backup.server.filelayer.quota.cache.ResourceQuota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.web.screens.resource.ScreenState;

import org.apache.log4j.Logger;

public class QuotaTracker {
	private static Logger logger = Logger.getLogger(QuotaTracker.class.getName()); 
	private Set set;
	private Host host;
	private Volume volume;
	private ResourceQuota setQuota;
	private ResourceQuota hostQuota;
	private ResourceQuota volumeQuota;
	private TaskSignal signal;
	/**
	 * When true, signalQuotaExceeded only logs and never sets the task signal.
	 */
	boolean monitorOnly;
	
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};
	
	public QuotaTracker( TaskSignal signal, Set set) {
		this(signal,set,false);
	}
	/**
	 * Acquires the set, host and volume quotas in that order. If any step throws, dispose releases
	 * whichever were already acquired, since its null checks skip the rest, and the exception is
	 * rethrown.
	 */
	public QuotaTracker( TaskSignal signal, Set set,boolean monitorOnly) {
		try {
			
			this.monitorOnly = monitorOnly;
			this.signal = signal;
			this.set = set;
			host = set.getHost();
			volume = host.getVolume();
			setQuota = QuotaRegistry.getInstance().acquire(this,set);
			hostQuota = QuotaRegistry.getInstance().acquire(this,host);
			volumeQuota = QuotaRegistry.getInstance().acquire(this,volume); 
		} catch (Throwable e) {
			logger.error(STRINGS[8],e);
			dispose();
			throw e;
		}
	}
	
	// Restores a string constant kept XOR-masked in the class file
	private static String decode( String text){
		char[] chars = text.toCharArray();
		for( int i = 0; i < chars.length; i++){
			int mask;
			switch( i % 5){
				case 0:
					mask = 126;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 82;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Sets the signal at most once per call and only when not monitoring. The return while
	 * Quota.flowFlag is zero keeps the second debug line for the monitoring path.
	 */
	public void signalQuotaExceeded( String context){
		if( !monitorOnly ) {
			if( signal != null )
				signal.setSigQuotaExceeded(context);
			if( logger.isDebugEnabled())
				logger.debug(STRINGS[6] + monitorOnly + STRINGS[5] + this + STRINGS[7] + context);
			if( Quota.flowFlag == 0 )
				return;
		}
		if( logger.isDebugEnabled())
			logger.debug(STRINGS[6] + monitorOnly + STRINGS[5] + this + STRINGS[4] + context);
		
	}

	public void signalStop( String reason){
		if( signal != null )
			signal.setSigStop(reason);
	}
	
	/**
	 * Applies the same delta as pending usage to all three quotas so they stay in step; a negative
	 * value lowers usage.
	 */
	private void adjustUsage(long v){
		setQuota.addPending(v);
		hostQuota.addPending(v);
		volumeQuota.addPending(v);
	}
	
	/**
	 * Negates the amount, e.g. releaseUsage(4096) adds -4096 pending to each quota.
	 */
	public void releaseUsage( long l){
		adjustUsage( l * -1l);
	}
	public void addBytes(long l){
		addUsage(l);
	}

	/**
	 * Adds l just like addUsage; it does not replace the current value.
	 */
	public void set(long l){
		addUsage(l);
	}

	public void addUsage( long l){
		adjustUsage( l);
	}
	
	/**
	 * Reserves in set, host, volume order; the first quota that throws QuotaExceededException
	 * stops the reservations after it.
	 */
	public void reserveUsage(long l) throws QuotaExceededException{
		setQuota.reserve(l);
		hostQuota.reserve(l);
		volumeQuota.reserve(l);
		
	}
	
	/**
	 * Releases each acquired quota back to the registry; null fields are skipped, so it also works
	 * after a failed constructor.
	 */
	public void dispose(){
		if(setQuota!=null)
			QuotaRegistry.getInstance().release(this, setQuota);
		if(hostQuota!=null)
			QuotaRegistry.getInstance().release(this, hostQuota);
		if(volumeQuota!=null)
			QuotaRegistry.getInstance().release(this, volumeQuota);
	}
	
	@Override
	public String toString(){
		// While Quota.flowFlag is non-zero, each call also increments ScreenState.flowCounter, so
		// logging this object changes shared state.
		int flag = Quota.flowFlag;
		StringBuilder sb = new StringBuilder(STRINGS[0]);
		sb.append(STRINGS[1]);
		sb.append(set.getSetID());
		sb.append(STRINGS[3]);
		sb.append(host.getHostID());
		sb.append(STRINGS[2]);
		sb.append(volume.getVolumeID());
		sb.append("");
		String result = sb.toString();
		if( flag != 0 ){
			ScreenState.flowCounter++;
		}
		return result;
	}
}
