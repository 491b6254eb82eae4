package com.dalralin.backup.server.om;

import static org.junit.Assert.assertTrue;

import com.dalralin.util.uuid.UUID;

import org.junit.Test;

/** What the database set-up and the scheduler keep of a volume's frequencies and of a scheduled task. */
public class ScheduleSettingsTest
{
	@Test
	public void enablingAllFrequenciesClearsTheForbiddenOnes()
	{
		Volume volume = new Volume(new StoragePool("pool"), "volume");
		volume.setAllowMinutelyFrequency(false);
		volume.setAllowMonthlyFrequency(false);

		volume.enableAllScheduleFrequencies();

		assertTrue(volume.allowMinutelyFrequency());
		assertTrue(volume.allowMonthlyFrequency());
	}

	@Test
	public void aScheduledTaskLoadedByIdPrintsBeforeItsTaskIsFetched()
	{
		UUID id = new UUID(1L, 2L);
		ScheduledTask loaded = new ScheduledTask(id);
		loaded.setRecurrence(ScheduledTask.createDefaultWeeklyRecurrence());

		assertTrue(loaded.toString().startsWith(id.toString()));
	}
}
