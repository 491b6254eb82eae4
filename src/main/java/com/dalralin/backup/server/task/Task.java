/*
 * Base class for server tasks that run on their own thread and record their state in a saved
 * TaskRun. A caller binds the TaskRun with setTaskRun before the thread starts. run() then either
 * does cleanup only or marks the run started and calls executeTask, falling back to cleanupTask
 * after an error or any non-kill signal. A DirtyException carrying a disk-safe key schedules a
 * RepairDiskSafeTask and retries the failed step once. The outer finally stamps the end time and
 * 100% progress unless the task was killed, and it always removes the run from the cron manager's
 * queue.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.ServerInfo;
import com.dalralin.backup.server.cron.TaskCronManager;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ErrorMessages;
import com.dalralin.util.ServerException;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Thread is not Serializable, so deserializing (and so clone()) skips this class's constructor and
 * init(): transient fields come back as null, 0 or false, while isSeconaryTask is copied.
 */
public abstract class Task extends Thread implements Serializable, Cloneable {
	private static Logger logger = Logger.getLogger(Task.class.getName());
	private static final long serialVersionUID = 1L;
	
	public static final int TYPE_INVALID = -1;
	public static final int TYPE_FAST_TASK = 0;
	public static final int TYPE_BACKUP_TASK = 1;
	public static final int TYPE_RESTORE_TASK = 2;
	public static final int TYPE_MAKE_FILE_LIST_TASK = 3;
	public static final int TYPE_SEED_BACKUP_TASK = 4;
	public static final int TYPE_RESTORE_FILES_TASK = 5;
	
	public static final String NAME = decode("");
	public static final String DESCRIPTION = decode("");
	public static final int TYPE = TYPE_FAST_TASK;

	protected transient TaskRun run;
	protected transient long taskRunID;
	protected transient TaskSignal signal;
	protected transient boolean runCleanup;
	private boolean isSeconaryTask;

	/**
	 * Texts are looked up by index across the class (0 to 27), so their order must not change.
	 */
	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// Stored strings are XOR-scrambled with a rotating five-value key.
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 45;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded texts share one String instance.
		return new String(chars).intern();
	}

	public Task(){
		init();
	}
	
	public void init(){
		this.run = null;
		this.taskRunID = -1;
		this.runCleanup = false;
	}
	
	/**
	 * Requires a bound TaskRun; persistence failures are only logged, so the task carries on.
	 */
	protected void updateProgress(int progress){
		try {
			this.run.updateProgress(progress);
		} catch (OMException e) {
			logger.error(MESSAGES[8], e);
		} catch (OMNotFoundException e) {
			logger.error(MESSAGES[8], e);
		}
	}

	/**
	 * An OMException is logged and not rethrown, so every setState method below continues after a
	 * failed save.
	 */
	protected void saveTaskRun(){
		try {
			this.run.save();
		} catch (OMException e) {
			logger.error(MESSAGES[14], e);
		}
	}
	
	/**
	 * Clears the end time so a re-queued run does not look finished.
	 */
	protected void setStateQueued(){
		this.run.setRunState(2);
		this.run.setStatusMessage(MESSAGES[3]);
		this.run.setTimeEnded(null);
		saveTaskRun();
	}
	
	/**
	 * Leaves the end time alone; setProgressFinished in run() sets it afterwards.
	 */
	protected void setStateError(){
		this.run.setRunState(-1);
		this.run.setStatusMessage(MESSAGES[12]);
		saveTaskRun();
	}
	
	protected void setStateStarted(){
		this.run.setRunState(0);
		this.run.setStatusMessage(MESSAGES[13]);
		this.run.setTimeEnded(null);
		saveTaskRun();
	}

	/**
	 * Progress and end time are set separately by setProgressFinished in run().
	 */
	protected void setStateFinishedOK(){
		this.run.setRunState(1);
		this.run.setStatusMessage(MESSAGES[15]);
		saveTaskRun();
	}
	
	protected void setProgressFinished(){
		this.run.setTimeEnded();
		this.run.setProgress(100);
		saveTaskRun();
	}
	
	/**
	 * The assert fires only with assertions enabled, and only when an already bound run with a
	 * real ID is replaced by one with a different ID; a null argument fails at the next line.
	 */
	public void setTaskRun(TaskRun run){
	    if( this.run != null && this.run.getTaskRunID() != -1 ){
	        assert this.run.getTaskRunID() == run.getTaskRunID() : (this.run.getTaskRunID() + MESSAGES[7] + run.getTaskRunID());
	    }
		this.run = run;
		this.taskRunID = this.run.getTaskRunID();
	}
	
	public void setRunCleanup(boolean runCleanup) {
		this.runCleanup = runCleanup;
	}
	
	public boolean isRunCleanup(){
		return this.runCleanup;
	}
	
	/**
	 * The thread name is the task name plus the run ID, e.g. name X with run 42 gives X42.
	 */
	public void run() {
		setName(getTaskName() + ""+this.taskRunID);
		if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[16]);
		// Uses the synchronized getter, so a signal another thread created earlier is reused
		// rather than replaced.
		signal = getSignal();
		try {
			// Returning here still passes through the outer finally, which skips the progress
			// update but calls deleteFromRunQueue with this ID.
			if (this.run == null || this.taskRunID == -1) {
				logger.fatal(MESSAGES[2] + this.taskRunID + MESSAGES[17]);
				return;
			}
			if( this.run.getHostID() != null ){
				try {
					Host h = this.run.getHost();
					logger.info(
						new TaskLog4JMsg(
							this.run.getTaskRunID(),
							MESSAGES[20] + this.run.getTaskName() + MESSAGES[24] + h.getHostName() + MESSAGES[19] + h.getHostID() + ""
						)
					);
				} catch (OMException e) {
					fatalError(e);
					return;
				}
			}
			if( runCleanup ){
				// Cleanup-only runs are marked as errors unless a signal is set that is not a
				// quota overrun: no signal gives error, a quota signal gives error, any other
				// signal leaves the state unchanged.
				if(! signal.isSignalSet() || signal.isQuotaExceeded() )
					setStateError();
				tryDoRunCleanup();
			}else{
				try {
					if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[21]);
					setStateStarted();
					if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[18]);
					tryExecuteTask();
				} catch(GlobalTaskSignalInterruptedException e){
					logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), TaskSignal.getGlobalTaskSignal().getMessage()));
					// Copying the global signal in makes signal.isSignalSet() true, so the finally
					// block below runs cleanup.
					TaskSignal.getGlobalTaskSignal().copyTo(signal);
				} catch(UncheckedInterruptedException e){
					logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), signal.getMessage()));
				} catch (InterruptedException e) {
					logger.error(new TaskLog4JMsg(this.run.getTaskRunID(), signal.getMessage()));
				} catch(java.lang.OutOfMemoryError e){
					// The stack trace is logged only in debug mode.
					if( ServerInfo.isDebugMode() )
						logger.fatal( new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[22]), e);
					else
						logger.fatal( new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[22]) );
					setStateError();
				} catch (Throwable e) {
					// fatalError marks the run as failed, so the finally block sees isError() and
					// runs cleanup.
					fatalError(e);
				} finally {
					if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[23]+this.run.isError());
					// Error or signal leads to cleanup unless the signal is a kill; a quota
					// overrun is recorded as an error before reset() clears the signal.
					if( ( this.run.isError() || signal.isSignalSet() ) && ! signal.isKill()){
						if( signal.isQuotaExceeded() )
							setStateError();
						signal.reset();
						tryDoRunCleanup();
					}
				}
			}
		} finally {
			// A killed task is not marked as finished.
			if( ! signal.isKill() && this.run != null && this.taskRunID != -1 ){
				setProgressFinished();
			}
			deleteFromRunQueue(this.taskRunID);
		}
	}

	/**
	 * The repair is queued and executeTask is run once more; a second failure reaches run(), where
	 * fatalError handles it.
	 */
	private void tryExecuteTask() throws ServerException, InterruptedException {
		try {
			executeTask();
		}catch(DirtyException e){
			CacheKey diskSafeID = e.getDiskSafeID();
			if( diskSafeID != null ){
				TaskCronManager.getInstance().runScheduled(
						this.run.getHost(),
						new RepairDiskSafeTask(diskSafeID.getSetId(),diskSafeID.getDevicePath()),
						this.run.getScheduledTask(),true,this.run.getRunBy());
				// try again
				executeTask();
			} else {
				throw e;
			}
		}
	}

	/**
	 * Uses the same repair-and-retry step as tryExecuteTask, but anything thrown by the retry is
	 * logged, never propagated.
	 */
	private void tryDoRunCleanup() {
		try {
			doRunCleanup();
		}catch(DirtyException e){
			try {
				CacheKey diskSafeID = e.getDiskSafeID();
				if( diskSafeID != null ){
					TaskCronManager.getInstance().runScheduled(
							this.run.getHost(),
							new RepairDiskSafeTask(diskSafeID.getSetId(),diskSafeID.getDevicePath()),
							this.run.getScheduledTask(),true,this.run.getRunBy());
					// try again
					doRunCleanup();
				}
			} catch (Exception e1) {
				logger.fatal(new TaskLog4JMsg(this.run.getTaskRunID(), e1.getMessage()));
			}
		}
	}
	
	/**
	 * Only DirtyException escapes, for the repair retry; an interrupt is just debug-logged, and
	 * any other failure marks the run as an error.
	 */
	private void doRunCleanup() throws DirtyException {
		try {
			cleanupTask();
		}catch(DirtyException e){
			throw e;
		}catch (InterruptedException e) {
			if( logger.isDebugEnabled() ) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[1] + this.taskRunID + MESSAGES[0] + this.signal+"",e);
		} catch (Throwable e) {
			fatalError(e);
		}
	}
	
	/**
	 * Removes the task run from the run queue; runs last in {@link #run()}.
	 */
	private void deleteFromRunQueue(long taskRunID){
		if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + taskRunID + MESSAGES[10]);
		TaskCronManager.getInstance().cancelRun(taskRunID);
		if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + taskRunID + MESSAGES[9]);
	}
	
	public TaskRun getTaskRun(){
		return this.run;
	}
	
	public long getTaskRunID(){
		return this.taskRunID;
	}
	
	/**
	 * Synchronized lazy creation ensures concurrent callers all get the same signal instance.
	 */
	public synchronized TaskSignal getSignal(){
		if( this.signal == null ){
			this.signal = new TaskSignal();
		}
		return this.signal;
	}

	/**
	 * No-op hook; nothing in this class calls it.
	 */
	public void doCriticalCleanup(){
	}
	
	/**
	 * The returned TaskRun is ignored by tryExecuteTask.
	 */
	protected abstract TaskRun executeTask() throws ServerException, InterruptedException;
	protected abstract TaskRun cleanupTask() throws ServerException,  InterruptedException;
	
	public abstract String toString();
	
	public abstract String getTaskName();
	
	public abstract String getTaskDescription();
	
	public abstract String getClassName();
	
	public abstract int getTaskType();
	
	public abstract boolean needsTaskLock();

	/**
	 * The new run reuses this run's scheduled task, runner and cluster node; the returned record
	 * is the only link back to it.
	 */
	protected TaskRun runSecondaryTask(Host h, Task task) throws OMException, InterruptedException{
		TaskRun r = TaskCronManager.getInstance().createTaskRunOnNode(
				h,
				task,
				this.run.getScheduledTask(),
				this.run.getRunBy(),
				this.run.getClusterNodeID());
		if (logger.isDebugEnabled()) logger.debug(MESSAGES[2] + this.taskRunID + MESSAGES[6] + getTaskName() + MESSAGES[4] + task.getTaskName()+ MESSAGES[5] + r.getTaskRunID()+ "");
		return r;
	}

	/**
	 * Logs at fatal level with a prefix and the stack trace; taskError below logs at error level
	 * without the prefix.
	 */
	protected void fatalError(Throwable e){
		logger.fatal( new TaskLog4JMsg(this.run.getTaskRunID(), MESSAGES[25] + getUsefulMessage(e)), e);
		setStateError();
	}

	protected void taskError(ServerException e){
		logger.error( new TaskLog4JMsg(this.run.getTaskRunID(), getUsefulMessage(e)), e);
		setStateError();
	}

	protected String getMessage(Throwable e){
		return getMessage(e, MESSAGES[11]);
	}
	
	protected String getMessage(Throwable e, String prefix){
		return prefix + ErrorMessages.getMessage(e);
	}
	
	protected String getUsefulMessage(Throwable e){
		return ErrorMessages.getUsefulMessage(e);
	}
	
	public Object clone() throws CloneNotSupportedException {
		// Thread.clone() always throws: copy the task by serialization instead
		return org.apache.commons.lang.SerializationUtils.clone(this);
	}

	public abstract int[] getRequiredPermissions();

	/**
	 * Not transient, so the flag survives clone().
	 */
	public final boolean isSeconaryTask() {
		return isSeconaryTask;
	}

	public final void setSeconaryTask(boolean isSeconaryTask) {
		this.isSeconaryTask = isSeconaryTask;
	}
	
	public boolean isSystemTask(){
		return false;
	}
	
	public boolean isDeletableTask(){
		return true;
	}

	/**
	 * The base class throws; only subclasses that override this can be exported for the API.
	 */
	public Map toMapForApi() {
		throw new UnsupportedOperationException(MESSAGES[27] + getTaskName() + MESSAGES[26]);
	}

	public boolean canRunForDisabledHost() {
		return false;
	}
}
