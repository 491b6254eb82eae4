package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.uuid.UUID;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/**
 * The rules of the listing filters that hold without a database.
 */
public class FiltersTest
{
	private static Date date(int year, int month, int day)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day);
		return c.getTime();
	}

	private static void assertInvalid(TaskRunFilter f)
	{
		try
		{
			f.validateDateRange();
			fail("date range accepted");
		}
		catch (InvalidDateRangeException expected)
		{
		}
	}

	@Test
	public void taskRunDateRangeIsValidated() throws Exception
	{
		TaskRunFilter f = new TaskRunFilter();
		f.setPeriodType(TaskRunFilter.DATE_RANGE);
		assertInvalid(f); // no dates

		f.setFromDate(date(2020, Calendar.MARCH, 2));
		f.setToDate(date(2020, Calendar.MARCH, 1));
		assertInvalid(f); // from after to

		f.setFromDate(date(999, Calendar.MARCH, 1));
		assertInvalid(f); // year before MIN_YEAR

		f.setFromDate(date(2020, Calendar.MARCH, 1));
		f.validateDateRange();
		f.setToDate(date(2020, Calendar.MARCH, 1));
		f.validateDateRange(); // a one-day range is valid

		// only a date range is checked
		TaskRunFilter last = new TaskRunFilter();
		last.setPeriodType(TaskRunFilter.LAST_24_HOURS);
		last.validateDateRange();
		assertTrue(last.usePeriodTypeFilter());
		assertFalse(new TaskRunFilter().usePeriodTypeFilter());
	}

	@Test
	public void taskRunFilterChoosesItsConditions()
	{
		TaskRunFilter f = new TaskRunFilter();
		assertFalse(f.useTaskRunStateFilter());
		f.setTaskRunStates(new int[] { TaskRunFilter.NO_RUN_STATE });
		assertFalse(f.useTaskRunStateFilter());
		f.setTaskRunStates(new int[] { BaseTaskRun.STATE_ERROR });
		assertTrue(f.useTaskRunStateFilter());
		f.setTaskRunStates(new int[] { TaskRunFilter.NO_RUN_STATE, BaseTaskRun.STATE_ERROR });
		assertTrue(f.useTaskRunStateFilter());

		assertFalse(f.useTaskTypeFilter());
		f.setTaskTypes(new String[] { TaskRunFilter.NO_TASK_TYPE });
		assertFalse(f.useTaskTypeFilter());
		f.setTaskTypes(new String[] { TaskRunFilter.NO_TASK_TYPE + "x" });
		assertTrue(f.useTaskTypeFilter());

		// a host ID wins over a host name
		f.setHostName("web1");
		assertTrue(f.useHostNameFilter());
		f.setHostID(new UUID(1, 2));
		assertFalse(f.useHostNameFilter());
		assertTrue(f.useHostIDFilter());

		// a super user sees every run, another user only the runs of his hosts
		User admin = new User("admin", "", "", true, false, false, true, false, false);
		User plain = new User("plain", "", "", true, false, false, false, false, false);
		f.setUser(admin);
		assertFalse(f.useUserFilter());
		f.setUser(plain);
		assertTrue(f.useUserFilter());

		// an unknown sort column or direction falls back to the default
		f.setOrderByCol(99);
		assertEquals(TaskRunFilter.ORDER_BY_TIME_ENDED, f.getOrderByCol());
		f.setOrderByCol(TaskRunFilter.ORDER_BY_PROGRESS);
		assertEquals(TaskRunFilter.ORDER_BY_PROGRESS, f.getOrderByCol());
		f.setOrderByDir(7);
		assertEquals(TaskRunFilter.ORDER_DESC, f.getOrderByDir());
		f.setOrderByDir(TaskRunFilter.ORDER_ASC);
		assertEquals(TaskRunFilter.ORDER_ASC, f.getOrderByDir());
	}

	@Test
	public void hostsFilterEscapesNamesAndTestsFlagBits()
	{
		HostsFilter f = new HostsFilter();
		f.setDeleted(null);
		assertEquals("", f.getFilterString());

		f.setHostName("o'Brien");
		String s = f.getFilterString();
		assertTrue(s, s.contains("O''BRIEN"));

		HostsFilter flags = new HostsFilter();
		flags.setDeleted(null);
		flags.setUseMySQLModuleEnabled(true);
		flags.setMySQLModuleEnabled(true);
		assertTrue(flags.getFilterString().contains("64"));

		// hosts marked deleted are left out unless asked for
		assertTrue(new HostsFilter().getFilterString().contains("8"));
	}

	@Test
	public void usersFilterEscapesAndTestsFlagBits()
	{
		UsersFilter f = new UsersFilter();
		assertEquals("", f.getFilterString());
		f.setUsername("d'Arcy");
		assertTrue(f.getFilterString().contains("D''ARCY"));

		UsersFilter flags = new UsersFilter();
		flags.setUseCanAddHost(true);
		flags.setCanAddHost(true);
		assertTrue(flags.getFilterString().contains(Integer.toString(BaseUser.CAN_ADD_HOST)));
	}

	@Test
	public void volumesFilterEscapesAndTestsPool()
	{
		VolumesFilter f = new VolumesFilter();
		assertEquals("", f.getFilterString());
		f.setVolumeName("it's");
		assertTrue(f.getFilterString().contains("IT''S"));

		VolumesFilter pool = new VolumesFilter();
		pool.setStoragePoolID(new UUID(12345L, 67890L));
		String s = pool.getFilterString();
		assertTrue(s, s.contains("12345") && s.contains("67890"));
	}
}
