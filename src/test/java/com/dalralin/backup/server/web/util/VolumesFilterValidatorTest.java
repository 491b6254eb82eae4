package com.dalralin.backup.server.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.uuid.UUID;

import org.junit.Test;

/** The volume list filter read from a request. */
public class VolumesFilterValidatorTest
{
	@Test
	public void requestWithoutFilterGivesTheDefaultFilter() throws Exception
	{
		VolumesFilterValidator validator = new VolumesFilterValidator(null, new WebContext(null, null));
		VolumesFilter filter = validator.getVolumesFilter();
		assertNull(filter.getVolumeName());
		assertNull(filter.getStoragePoolID());
		assertFalse(filter.useCpModuleEnabled());
		assertEquals(VolumesFilter.ORDER_BY_VOLUME_NAME, filter.getOrderByCol());
		assertEquals(VolumesFilter.ORDER_ASC, filter.getOrderByDir());
		assertSame(filter, validator.getVolumesFilter());
	}

	@Test
	public void storagePoolGivenByIdIsTakenWithoutLookup() throws Exception
	{
		UUID pool = new UUID(12L, 34L);
		WebContext ctx = new WebContext(null, null);
		ctx.getParameters().setString(VolumesFilterValidator.STORAGE_POOL_NAME_FILTER_PARAM_NAME, pool.toString());
		VolumesFilter filter = new VolumesFilterValidator(null, ctx).getVolumesFilter();
		assertEquals(pool, filter.getStoragePoolID());
	}
}
