package com.dalralin.backup.server.filelayer.quota.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.quota.LimitedResource;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaExceededException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Set;

import org.junit.Test;

/**
 * Quota arithmetic: the units of a quota, and a reservation against the
 * usage, the pending writes and the limit of a resource.
 */
public class ResourceQuotaTest
{
	private static LimitedResource resource(final long quota, final long usage)
	{
		return new LimitedResource()
		{
			public long getUsage()
			{
				return usage;
			}

			public Quota getQuota()
			{
				return new Quota(quota);
			}

			public void loadUsageAndQuota()
			{
			}

			public void updateUsage(long u)
			{
			}

			public String getType()
			{
				return "test";
			}

			public Object getIdentifier()
			{
				return "test";
			}

			public String getFriendlyName()
			{
				return "test resource";
			}
		};
	}

	@Test
	public void reservationCountsUsageAndPendingWrites()
		throws Exception
	{
		ResourceQuota rq = new ResourceQuota(resource(1000, 600));
		rq.addPending(300);
		rq.reserve(100);
		try
		{
			rq.reserve(101);
			fail("a reservation over the quota passed");
		}
		catch (QuotaExceededException expected)
		{
		}
		rq.addPending(-300);
		rq.reserve(400);
	}

	@Test
	public void unlimitedQuotaTakesAnyReservation()
		throws Exception
	{
		ResourceQuota rq = new ResourceQuota(resource(Quota.QUOTA_UNLIMITED, 1L << 50));
		rq.addPending(1L << 50);
		rq.reserve(Long.MAX_VALUE / 4);
		assertTrue(new Quota().isUnlimited());
	}

	@Test
	public void quotaUnits()
		throws Exception
	{
		assertEquals(1572864L, Quota.factorQuota(Quota.IN_MB, 1.5));
		assertEquals(3L * Quota.BYTES_PER_TB, Quota.factorQuota(Quota.IN_TB, 3));
		assertFalse(Quota.isValid(Quota.IN_TB, 8388608));
		assertTrue(Quota.isValid(Quota.IN_TB, 8388607));

		long threeGb = 3L * Quota.BYTES_PER_GB + Quota.BYTES_PER_MB;
		assertEquals(Quota.IN_GB, Quota.findFactor(threeGb));
		assertEquals(3.0009765625, Quota.unFactor(threeGb), 1e-12);
		assertEquals(Quota.IN_BYTES, new Quota(1000).findFactor());
	}

	@Test
	public void aTrackerWithoutTheQuotaOfItsHostIsNotMade()
	{
		try
		{
			// a set that was never given a host
			new QuotaTracker(null, new Set(7L) {});
			fail("a tracker was made without the host's quota");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
