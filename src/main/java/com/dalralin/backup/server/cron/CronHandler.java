package com.dalralin.backup.server.cron;

/**
 * Marks the class that runs the tasks the cron thread finds due
 * ({@link TaskCronManager}).
 */
public interface CronHandler {
}
