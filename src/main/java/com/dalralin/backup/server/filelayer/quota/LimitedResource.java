/*
 * Contract for something whose byte usage is checked against a Quota: load usage and quota, update
 * usage, and describe itself by type, identifier and friendly name.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

public interface LimitedResource {
	public long getUsage();
	
	public Quota getQuota();
	
	public void loadUsageAndQuota()  throws ServerException ;
	
	public void updateUsage( long usage)  throws ServerException ;
	
	public String getType();
	
	public Object getIdentifier();
	
	public String getFriendlyName();
}
