package com.dalralin.backup.server.task;

import java.io.Serializable;

/**
 * The partition list task, queued on the scheduler instead of run in the
 * caller's thread.
 */
public class AsyncGetPartitionsListTask extends GetPartitionsListTask implements Serializable {
	private static final long serialVersionUID = 1L;

	public AsyncGetPartitionsListTask() {
		super();
	}

	@Override
	public String getClassName() {
		return AsyncGetPartitionsListTask.class.getName();
	}
}
