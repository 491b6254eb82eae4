/*
 * Serves CrontabClient in-process by handing each call to the TaskCronManager singleton, so on the
 * scheduler node every call acts on local cron state. The int-returning methods report 0 once the
 * manager call returns. addLock and removeLock sit outside the CrontabClient contract and delegate
 * to the HostLockRegistry singleton, mirroring HostLockManagerClientImpl.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.cron.HostLockRegistry;
import com.dalralin.backup.server.cron.TaskCronManager;
import com.dalralin.backup.server.om.ClusterNode;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskForSet;
import com.dalralin.backup.server.web.screens.ScreenRegistry.ScreenState;
import com.dalralin.util.ServerException;
import com.dalralin.util.uuid.UUID;

public class CrontabClientImpl
  implements CrontabClient
{
  @Override
  public Task cancelTask(long taskId, int code, String user, String host, boolean exclusive)
    throws CronException, OMException
  {
    return TaskCronManager.getInstance().cancelTask2(taskId, code, user, host, exclusive);
  }
  
  @Override
  public int interruptCronDaemon()
    throws CronException
  {
    TaskCronManager.getInstance().stopCron();
    // The returned code is fixed at 0 and carries no result from stopCron.
    return 0;
  }
  
  @Override
  public long newTask(Host h, Task task, ScheduledTask schedule, String notifyEmail, String encryptPassphrase)
    throws CronException
  {
    // Only TaskForSet tasks carry a passphrase, and it is set on the task object before scheduling
    // so runScheduled receives it. Any other task type is scheduled without it.
    if ((task instanceof TaskForSet)) {
      ((TaskForSet)task).setPassphrase(encryptPassphrase);
    }
    // Passing false as the fourth argument is what separates this call from
    // newTaskIgnoreDuplicate, which passes true. The returned long comes straight from
    // runScheduled.
    return TaskCronManager.getInstance().runScheduled(h, task, schedule, false, notifyEmail);
  }
  
  @Override
  public long newTaskIgnoreDuplicate(Host h, Task task, ScheduledTask schedule, String notifyEmail, String encryptPassphrase)
    throws CronException
  {
    int c = CrontabClientFactory.duplicateTaskCount;
    if ((task instanceof TaskForSet)) {
      ((TaskForSet)task).setPassphrase(encryptPassphrase);
    }
    long result = TaskCronManager.getInstance().runScheduled(h, task, schedule, true, notifyEmail);
    if (ScreenState.updateCount != 0) {
      CrontabClientFactory.duplicateTaskCount = (++c);
    }
    return result;
  }
  
  /**
   * Public, but not declared on CrontabClient, so callers holding the interface type or an RPC
   * proxy cannot reach it.
   */
  public boolean addLock(UUID hostID, long tranID)
    throws ServerException
  {
    return HostLockRegistry.getInstance().tryAcquire(hostID, tranID);
  }
  
  public boolean removeLock(UUID hostID, long tranID)
    throws ServerException
  {
    return HostLockRegistry.getInstance().release(hostID, tranID);
  }
  
  @Override
  public boolean isInRunningTasks(long tranID)
    throws CronException
  {
    return TaskCronManager.getInstance().isTaskRunning(tranID);
  }
  
  @Override
  public long cancelAllTasksForHost(Host h, long taskId, String user, boolean exclusive)
    throws CronException
  {
    // The host, the task ID, the user and the exclusive flag all pass through unchanged, and the
    // returned long is the manager's result.
    return TaskCronManager.getInstance().cancelHostTasks(h, taskId, user, exclusive);
  }
  
  @Override
  public long cleanupTasks(ClusterNode forCluster, boolean removeAll)
    throws CronException, OMException
  {
    return TaskCronManager.getInstance().recoverNodeTasks(forCluster, removeAll);
  }
  
  @Override
  public int disableCrontab(String cancelError, boolean forceCancel)
    throws CronException
  {
    int c = CrontabClientFactory.duplicateTaskCount;
    // Scheduling is switched off before the unfinished tasks are cancelled, so the cancel pass
    // runs while the manager reports disabled. cancelError and forceCancel pass straight through.
    TaskCronManager.getInstance().setEnabled(false);
    TaskCronManager.getInstance().cancelAllUnfinished(-1L, cancelError, forceCancel);
    if (c != 0)
    {
      ScreenState.updateCount++;
    }
    return 0;
  }
  
  @Override
  public int enableCrontab()
    throws CronException
  {
    // Re-enables scheduling without restoring anything cancelled by disableCrontab.
    TaskCronManager.getInstance().setEnabled(true);
    return 0;
  }
  
  @Override
  public boolean isCrontabEnabled()
    throws CronException
  {
    return TaskCronManager.getInstance().isEnabled();
  }
}
