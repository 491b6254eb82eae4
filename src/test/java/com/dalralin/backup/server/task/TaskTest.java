package com.dalralin.backup.server.task;

import static org.junit.Assert.assertEquals;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.TaskRun;

import org.junit.Test;

/** How a task run ends when its work fails. */
public class TaskTest
{
	@Test
	public void aDirtyDiskSafeThatCannotBeRepairedFailsTheRun()
	{
		EchoTestTask task = new EchoTestTask() {
			@Override
			protected TaskRun executeTask() throws DirtyException
			{
				// no disk safe key, so no repair can be scheduled
				throw new DirtyException("dirty");
			}
		};
		TaskRun run = new TaskRun(null, task, "echo", TaskRun.STATE_QUEUED, "") {
			{
				setTaskRunID(5L);
			}
		};
		task.setTaskRun(run);

		task.run();

		assertEquals(TaskRun.STATE_ERROR, run.getRunState());
	}

	@Test
	public void aTaskStoppedBeforeItRunsDoesNotFinish()
	{
		EchoTestTask task = new EchoTestTask() {
			@Override
			protected TaskRun executeTask() throws InterruptedException
			{
				getSignal().checkInterrupt();
				setStateFinishedOK();
				return run;
			}
		};
		TaskRun run = new TaskRun(null, task, "echo", TaskRun.STATE_QUEUED, "") {
			{
				setTaskRunID(6L);
			}
		};
		task.setTaskRun(run);
		// the run is cancelled while it waits for its thread
		task.getSignal().setSigKill("cancelled");

		task.run();

		assertEquals(TaskRun.STATE_STARTED, run.getRunState());
	}
}
