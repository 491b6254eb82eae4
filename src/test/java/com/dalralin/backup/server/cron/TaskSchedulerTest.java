package com.dalralin.backup.server.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.cron.client.CrontabClientImpl;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.DeleteTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Duration;
import edu.columbia.cpl.Recurrence;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduler's rules: cron entries from a recurrence, queue choice by task
 * type, slot counting, host locks, and a task run through a queue.
 */
public class TaskSchedulerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static TaskCronManager manager;

	@BeforeClass
	public static void startQueueWorkers() throws Exception {
		manager = TaskCronManager.getInstance();
		// another test in this JVM may have started and shut the scheduler down
		setField(manager, "stopping", Boolean.FALSE);
		setField(null, Cron.class.getDeclaredField("running"), Boolean.TRUE);
		manager.setEnabled(true);
		call(manager, "startWorkers");
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		setField(target, target.getClass().getDeclaredField(name), value);
	}

	private static void setField(Object target, Field field, Object value) throws Exception {
		field.setAccessible(true);
		field.set(target, value);
	}

	/** A task of the fast queue that deletes a directory; it needs no database or agent. */
	static class DirectoryDeleteTask extends DeleteTask {
		private static final long serialVersionUID = 1L;
		private final File dir;

		DirectoryDeleteTask(File dir) {
			this.dir = dir;
		}

		protected TaskRun executeTask() throws ServerException, InterruptedException {
			deleteDirectory(dir);
			setStateFinishedOK();
			return run;
		}

		public String toString() {
			return "delete " + dir;
		}

		public String getTaskName() {
			return "delete";
		}

		public String getTaskDescription() {
			return "delete";
		}

		public String getClassName() {
			return getClass().getName();
		}

		public boolean needsTaskLock() {
			return false;
		}

		public int[] getRequiredPermissions() {
			return new int[0];
		}
	}

	/** A task run kept in memory instead of the database. */
	static class MemoryTaskRun extends TaskRun {
		private static final long serialVersionUID = 1L;
		private static long nextID = 1000;

		MemoryTaskRun(Task task) {
			super(null, task, task.getTaskDescription(), 2, "queued");
			setTaskRunID(nextID++);
		}

		public synchronized void save() {
		}

		public void updateProgress(int progress) {
			setProgress(progress);
		}

		public void updateRunState(int state) {
			setRunState(state);
		}

		public void updateClusterNode(com.dalralin.backup.server.om.ClusterNode node) {
		}
	}

	@Test
	public void cronSchedulesEachMinuteOfAMinutelyRecurrence() throws Exception {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, -1);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Recurrence recurrence = new Recurrence(start, new Duration(0, 0, 1));
		recurrence.setFrequency(1);
		recurrence.setInterval(1);
		ScheduledTask scheduled = new ScheduledTask("every minute", null, new DirectoryDeleteTask(tmp.getRoot()), recurrence, true);

		Cron cron = new Cron(manager, 2);
		long before = System.currentTimeMillis();
		Method schedule = Cron.class.getDeclaredMethod("scheduleTasks", ScheduledTask[].class);
		schedule.setAccessible(true);
		schedule.invoke(cron, new Object[] { new ScheduledTask[] { scheduled } });
		Field field = Cron.class.getDeclaredField("entries");
		field.setAccessible(true);
		CronEntry[] entries = (CronEntry[]) field.get(null);

		// a two-minute window holds two minute starts, then the sentinel that reloads the schedule
		assertEquals(3, entries.length);
		for (int i = 0; i < 2; i++) {
			assertTrue(entries[i].getTask() == scheduled);
			assertTrue("due in the first second of a minute", entries[i].getRunTime() % 60000 < 1000);
			assertTrue(entries[i].getRunTime() >= before);
		}
		assertEquals(60000, entries[1].getRunTime() - entries[0].getRunTime(), 999);
		assertEquals(-99, entries[2].getIndex());
		assertTrue(entries[2].getRunTime() >= before + 120000);
	}

	@Test
	public void eachTaskTypeHasItsQueueAndBackupQueuesShareTheirSlots() throws Exception {
		Set queues = new HashSet();
		for (int type = 0; type <= 5; type++) {
			queues.add(call(manager, "getQueue", Integer.valueOf(type), "t"));
		}
		assertEquals(6, queues.size());
		try {
			call(manager, "getQueue", Integer.valueOf(6), "t");
			fail("a task type without a queue");
		} catch (CronException e) {
			// expected
		}

		QueueSlots backup = (QueueSlots) call(manager, "getQueueByType", Integer.valueOf(1));
		QueueSlots seed = (QueueSlots) call(manager, "getQueueByType", Integer.valueOf(4));
		assertTrue(seed.isSharedAvailable(backup, "backup", 4));
		for (int i = 0; i < 3; i++) {
			backup.acquire();
		}
		seed.acquire();
		try {
			assertFalse("four backups run, so no seed backup may start", seed.isSharedAvailable(backup, "backup", 4));
			assertFalse(backup.isSharedAvailable(seed, "backup", 4));
			assertTrue(backup.isAvailable());
		} finally {
			for (int i = 0; i < 3; i++) {
				backup.release();
			}
			seed.release();
		}
		assertTrue(backup.isSharedAvailable(seed, "backup", 4));
		assertEquals(0, backup.getUsed());
	}

	@Test
	public void aHostLockIsHeldByOneRunUntilThatRunReleasesIt() throws Exception {
		CrontabClientImpl client = new CrontabClientImpl();
		UUID host = new UUID(12345L, 67890L);
		assertTrue(client.addLock(host, 1L));
		assertFalse(client.addLock(host, 2L));
		assertFalse("only the holder releases", client.removeLock(host, 2L));
		assertFalse(client.addLock(host, 2L));
		assertTrue(client.removeLock(host, 1L));
		assertTrue(client.addLock(host, 2L));
		assertTrue(client.removeLock(host, 2L));
	}

	@Test
	public void scheduledRunsTakeFreshCopiesThroughTheFastQueue() throws Exception {
		File dir = tmp.newFolder("data");
		new FileOutputStream(new File(dir, "f")).close();
		DirectoryDeleteTask original = new DirectoryDeleteTask(dir);
		ScheduledTask scheduled = new ScheduledTask("delete", null, original, new Recurrence(), true);

		for (int i = 0; i < 2; i++) {
			Task task = scheduled.getClonedTask();
			assertNotSame(original, task);
			TaskRun run = new MemoryTaskRun(task);
			task.setTaskRun(run);
			long id = manager.runLocally(run, null, task, null, true);
			assertEquals(run.getTaskRunID(), id);
			waitForEnd(run);
			assertTrue(run.isFinished());
			assertEquals(100, run.getProgress());
			assertNotNull(run.getTimeEnded());
			task.join(10000);
			assertFalse(manager.isTaskRunning(id));
		}
		assertFalse(dir.exists());
		assertEquals(Thread.State.NEW, original.getState());
		QueueSlots fast = (QueueSlots) call(manager, "getQueueByType", Integer.valueOf(0));
		assertEquals("the slots of ended runs are free again", 0, fast.getUsed());
	}

	@Test(timeout = 30000)
	public void stoppingTheCronWakesItFromItsWait() throws Exception {
		Cron cron = new Cron(manager, 2);
		cron.setDaemon(true);
		setField(manager, "cronThread", cron);
		cron.start();
		try {
			while (cron.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(20);
			}
			manager.stopCron();
			cron.join(5000);
			assertFalse("the cron ends without waiting out its two minutes", cron.isAlive());
		} finally {
			setField(manager, "cronThread", null);
			setField(null, Cron.class.getDeclaredField("running"), Boolean.TRUE);
		}
	}

	private static void waitForEnd(TaskRun run) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while ((run.getTimeEnded() == null || !run.hasEnded()) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
