package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyLicenseInfo;
import com.dalralin.util.key.PooledLicenseFeatureList;

/**
 * The features of a pooled licence key: they come in a feature list handed on from the pool, which
 * holds for {@code validHours} hours after it was received, then for {@code graceDays} days more.
 * A key that is not pooled needs no list and is always valid here.
 */
public class PooledLicenseCheck
{
	private final KeyLicenseInfo keyStore;
	private final long validMs;
	private final long graceMs;
	private final String featureName;
	private PooledLicenseFeatureList featureList;
	private long receivedTime;
	private boolean valid;
	private String message;

	public PooledLicenseCheck(KeyLicenseInfo keyStore, long validHours, long graceDays, String featureName)
	{
		this.keyStore = keyStore;
		this.validMs = validHours * 3600000L;
		this.graceMs = graceDays * 86400000L;
		this.featureName = featureName;
	}

	public synchronized void reset()
	{
		valid = false;
		message = null;
	}

	public synchronized void check()
	{
		message = null;
		if (!keyStore.isPooled())
		{
			valid = true;
			return;
		}
		long age = System.currentTimeMillis() - receivedTime;
		valid = featureList != null && age < validMs + graceMs;
		if (featureList == null)
		{
			message = featureName + ": no feature list from the licence pool";
		}
		else if (!valid)
		{
			message = featureName + ": the licence pool's feature list has expired";
		}
		else if (age >= validMs)
		{
			message = featureName + ": the licence pool's feature list is past its time, within the grace period";
		}
	}

	public synchronized boolean isValid()
	{
		return valid;
	}

	public synchronized String getMessage()
	{
		return message;
	}

	public synchronized void setFeatureList(PooledLicenseFeatureList featureList)
	{
		this.featureList = featureList;
		this.receivedTime = System.currentTimeMillis();
	}

	public synchronized Feature getFeature(long featureCode)
	{
		return featureList == null ? null : featureList.getFeature(featureCode);
	}
}
