package com.dalralin.backup.server.task.worker.backup;

/**
 * Flags read by the block-store backup worker.
 */
public class WorkerFlags {
	public static boolean codePatch = false;
}
