package com.dalralin.backup.server.web.screens.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.web.taskhistory.TaskRunHistoryScreen;

import org.junit.Test;

/** A pooled screen comes back from recycle without the resources of its last request. */
public class BackupResourceScreenTest
{
	@Test
	public void aRecycledScreenForgetsTheDatabaseOfItsLastRequest() throws Exception
	{
		TaskRunHistoryScreen screen = new TaskRunHistoryScreen();
		MYSQLInstance instance = new MYSQLInstance(null, "/tmp/mysql.sock", 0, 3306, "backup", "secret", "main");
		screen.setSequenceId(9L);
		screen.setMysqlIncremental(new MYSQLIncremental(instance, null));
		screen.setInstanceName("main");
		screen.setMysqlInstance(instance);

		screen.recycle();

		assertEquals(-1L, screen.getSequenceId());
		assertNull(screen.getMysqlIncremental());
		assertNull(screen.getInstanceName());
		assertNull(screen.getMysqlInstance());
	}
}
