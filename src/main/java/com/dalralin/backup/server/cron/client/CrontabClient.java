/*
 * Declares the scheduler operations that other server code invokes on whichever node runs the cron
 * manager, covering task cancellation, enabling and disabling the crontab, cluster-node cleanup,
 * running-task checks and scheduling new tasks. Because it extends XmlRpcService, the same
 * contract can be met by an in-process implementation or by an RPC proxy generated from this
 * interface.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.util.xmlrpc.XmlRpcService;

public abstract interface CrontabClient
  extends XmlRpcService
{
  public static final int DEFAULT_EXCEPTION = 13;
  
  /**
   * The code parameter is passed unchanged as the second argument to the manager's cancelTask2 in
   * the in-process implementation.
   */
  public abstract Task cancelTask(long taskId, int code, String user, String host, boolean exclusive)
    throws CronException, OMException;
  
  public abstract int disableCrontab(String cancelError, boolean forceCancel)
    throws CronException;
  
  public abstract int enableCrontab()
    throws CronException;
  
  public abstract boolean isCrontabEnabled()
    throws CronException;
  
  public abstract long cancelAllTasksForHost(Host h, long taskId, String user, boolean exclusive)
    throws CronException;
  
  public abstract long cleanupTasks(ClusterNode forCluster, boolean removeAll)
    throws CronException, OMException;
  
  public abstract boolean isInRunningTasks(long tranID)
    throws CronException;
  
  public abstract int interruptCronDaemon()
    throws CronException;
  
  public abstract long newTask(Host h, Task task, ScheduledTask schedule, String notifyEmail, String encryptPassphrase)
    throws CronException;
  
  /**
   * Takes the same inputs as newTask; the in-process implementation passes true where newTask
   * passes false as runScheduled's fourth argument.
   */
  public abstract long newTaskIgnoreDuplicate(Host h, Task task, ScheduledTask schedule, String notifyEmail, String encryptPassphrase)
    throws CronException;
}
