package com.dalralin.backup.server.keycheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralin.util.key.KeyLicenseInfo;

import org.junit.Test;

/** Without a licence key no trial runs and no feature is granted. */
public class LicenseChecksTest
{
	@Test
	public void noKeyMeansNoTrialAndNoFeatures()
	{
		KeyLicenseInfo keyStore = KeyLicenseInfo.getInstance();
		assertTrue(keyStore.isKeyMissing());

		TrialCheck trial = new TrialCheck(keyStore, 1L, 1008L, "trial");
		trial.check();
		assertFalse(trial.isActive());
		assertFalse(trial.isExpired());
		assertNull(trial.getExpirationDate());

		PooledLicenseCheck pooled = new PooledLicenseCheck(keyStore, 144L, 7L, "maintenance");
		assertFalse(pooled.isValid());
		pooled.check();
		assertTrue(pooled.isValid());
		assertNull(pooled.getFeature(3974883052L));
	}
}
