package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.util.ServerException;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Threads that start or stop the scheduler of one worker server. Each thread
 * removes itself from the given vector when it is done, so the caller can wait
 * for the vector to empty.
 */
public class ClusterTaskThreads {
	private static Logger log = Logger.getLogger(ClusterTaskThreads.class.getName());

	private ClusterTaskThreads() {
	}

	public static Thread createStartThread(final ClusterNode node, final Vector threads) {
		return new Thread("Start scheduler on " + node.getFullName()) {
			public void run() {
				try {
					node.getWorkerServerClient().startCrontab();
				} catch (ServerException e) {
					log.error("Could not start the scheduler on " + node.getFullName(), e);
				} finally {
					threads.remove(this);
				}
			}
		};
	}

	public static Thread createShutdownThread(final ClusterNode node, final Vector threads) {
		return new Thread("Stop scheduler on " + node.getFullName()) {
			public void run() {
				try {
					node.getWorkerServerClient().shutdownCrontab();
				} catch (ServerException e) {
					log.error("Could not stop the scheduler on " + node.getFullName(), e);
				} finally {
					threads.remove(this);
				}
			}
		};
	}
}
