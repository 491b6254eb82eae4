package com.dalralin.backup.server.web.util.taskutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.filelayer.list.checked.CheckedFileList;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.EchoTestTask;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.SystemQuotaCheckTask;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.backup.server.web.base.ServerWebPage;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.backup.server.web.support.PageFlags;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/** The task forms TaskUtil gives for a task name, and the checked file
 *	list the file restore form collects from a request.
 */
public class TaskUtilTest
{
	/** A page to hold the request's resource keys. */
	static class Page extends ServerWebPage
	{
		@Override
		public void execute(WebContext rc)
		{
		}

		@Override
		public String getPageName()
		{
			return "page";
		}
	}

	@Test
	public void taskNamesGiveTheirForms() throws Exception
	{
		WebContext ctx = new WebContext(null, null);
		// the task names are blank in this build: the first form of the lookup answers ""
		TaskUtil util = TaskUtil.getTaskUtilForTaskName("", null, null, new Page(), ctx);
		assertTrue(util instanceof EchoTestTaskUtil);
		assertTrue(util.getTask() instanceof EchoTestTask);
		TaskUtil system = TaskUtil.getSystemTaskUtilForTaskName("", null, new Page(), ctx);
		assertTrue(system instanceof SystemQuotaCheckTaskUtil);
		assertTrue(system.getTask() instanceof SystemQuotaCheckTask);
		try {
			TaskUtil.getTaskUtilForTaskName("No such task", null, null, new Page(), ctx);
			fail("an unknown task name gave a form");
		} catch (UnsupportedTaskException e) {
			// expected
		}
	}

	private static String key(long set, long inc, long dir)
	{
		BrowseKey key = new BrowseKey();
		key.set(set, "2026-01-01", "/dev/sda1", inc, dir, dir + 100);
		return key.format();
	}

	@Test
	public void restoreFormCollectsTheCheckedDirectoriesOfTheRecoveryPoint() throws Exception
	{
		WebContext ctx = new WebContext(null, null);
		ctx.getParameters().setString(PageFlags.SET, "3");
		ctx.getParameters().setString(PageFlags.INCREMENTAL, "7");
		ctx.getParameters().setString(PageFlags.PARTITION, "/dev/sda1");
		ctx.getParameters().setString(CheckedFileListTaskUtil.FULL_DIRS, key(3, 7, 11) + "," + key(3, 7, 12));
		ctx.getParameters().setString(CheckedFileListTaskUtil.PARTIAL_DIRS, key(3, 7, 13));
		User user = new User("user", "secret", "user@example.com", 0);
		Page page = new Page();
		RestoreFilesTaskUtil util = new RestoreFilesTaskUtil("", user, null, page, ctx);

		util.validateCheckedFileList();
		util.validateStateLists();
		assertTrue(ctx.getErrors().isEmpty());
		assertEquals(3, page.getSetId());
		assertEquals(7, page.getIncrementalId());
		util.loadStateIDs();
		util.loadStateDirs();
		util.loadCheckedFileList();

		CheckedFileList list = util.checkedFileList;
		assertSame(list, user.getSessionParams().getObject(CheckedFileListTaskUtil.CHECKED_FILE_LIST));
		assertTrue(list.isSameList(3, 7, "/dev/sda1"));
		assertTrue(list.isDirCheckedFull(11));
		assertTrue(list.isDirCheckedFull(12));
		assertTrue(list.isDirCheckedPartial(13));
		assertEquals(CheckedFileList.CHECKED_NONE, list.getDirState(14));
	}

	@Test
	public void restoreFormWithoutCheckedFilesIsAnError()
	{
		WebContext ctx = new WebContext(null, null);
		RestoreFilesTaskUtil util = new RestoreFilesTaskUtil("", null, null, new Page(), ctx);
		util.validateStateLists();
		assertTrue(ctx.getErrors().containsKey(CheckedFileListTaskUtil.FULL_DIRS));
	}

	@Test
	public void databaseRestoreFormWithoutStateListsSelectsNothing() throws Exception
	{
		final User user = new User("user", "secret", "user@example.com", 0);
		ClassLoader loader = getClass().getClassLoader();
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(loader, new Class[] { HttpSession.class }, (p, m, a) -> user);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getSession") ? session : Collections.enumeration(Collections.emptyList()));
		RestoreDBTaskUtil util = new RestoreDBTaskUtil("", user, null, new Page(), new WebContext(request, null));

		// validateTask(false) reads no state lists
		util.loadStateIDs();
		util.setCheckedStates();
		assertEquals(0, util.oneStateIDs.length + util.twoStateIDs.length);
	}

	@Test
	public void emailReportFormKeepsChosenRunStatesAndAReportOfEveryStateRunsWithoutSchedule() throws Exception
	{
		WebContext ctx = new WebContext(null, null);
		SendEmailReportTaskUtil util = new SendEmailReportTaskUtil("", null, null, new Page(), ctx);
		// the form's field names are blank in this build: the run states are read from ""
		ctx.getParameters().setInts("", new int[] { TaskRun.STATE_ERROR });
		util.validateRunStates();
		assertArrayEquals(new int[] { TaskRun.STATE_ERROR }, util.runStates);
		ctx.getParameters().setInts("", TaskRun.RUN_STATES);
		util.validateRunStates();
		assertNull(util.runStates);

		// run at once, with no schedule; no task run to tell, so no mail is sent
		SendEmailReportTask task = new SendEmailReportTask();
		task.setRunStates(util.runStates);
		TaskRun run = new TaskRun(null, task, "report", TaskRun.STATE_STARTED, "");
		task.setTaskRun(run);
		task.sendReport(new Records());
		assertEquals(" " + DateFormats.getDateFormat().format(run.getTimeStarted()), task.generateEmailSubject());
	}

	@Test
	public void archiveFormWithoutArchiveOrDestinationTypeShowsAnError() throws Exception
	{
		WebContext ctx = new WebContext(null, null);
		ArchiveFilesTaskUtil util = new ArchiveFilesTaskUtil("", null, null, new Page(), ctx);

		util.validateArchiveType();
		util.validateArchiveOptions();
		util.validateDestinationType();
		util.validateDestinationOptions();

		assertFalse(ctx.getErrors().isEmpty());
	}
}
