package com.dalralin.backup.server.keycheck;

import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyLicenseInfo;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The trial period of a licence key: a key with the trial feature expires at the time the feature
 * gives, in units of {@code secondsPerUnit} seconds since the epoch. A key without it is no trial.
 */
public class TrialCheck
{
	private static Logger log = Logger.getLogger(TrialCheck.class.getName());

	private final KeyLicenseInfo keyStore;
	private final long secondsPerUnit;
	private final long featureCode;
	private final String featureName;
	private Date expirationDate;

	public TrialCheck(KeyLicenseInfo keyStore, long secondsPerUnit, long featureCode, String featureName)
	{
		this.keyStore = keyStore;
		this.secondsPerUnit = secondsPerUnit;
		this.featureCode = featureCode;
		this.featureName = featureName;
	}

	public synchronized void reset()
	{
		expirationDate = null;
	}

	public synchronized void check()
	{
		expirationDate = null;
		Feature feature = keyStore.isLoaded() ? keyStore.getFeature(featureCode) : null;
		if (feature != null)
		{
			expirationDate = new Date(feature.getValue() * secondsPerUnit * 1000L);
			if (isExpired())
			{
				log.warn(featureName + " expired " + expirationDate);
			}
		}
	}

	/** True while the key is a trial that has not expired. */
	public synchronized boolean isActive()
	{
		return expirationDate != null && !isExpired();
	}

	/** True when the key is a trial whose time has run out. */
	public synchronized boolean isExpired()
	{
		return expirationDate != null && System.currentTimeMillis() >= expirationDate.getTime();
	}

	public synchronized Date getExpirationDate()
	{
		return expirationDate;
	}
}
