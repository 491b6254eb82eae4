package com.dalralin.util.key;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The features that a licence pool grants to a pooled licence key; it arrives serialized from the pool.
 */
public class PooledLicenseFeatureList
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<Long, Feature> features = new HashMap<Long, Feature>();

	/** The feature of the code, or null if the list does not grant it. */
	public Feature getFeature(long code)
	{
		return this.features.get(Long.valueOf(code));
	}
}
