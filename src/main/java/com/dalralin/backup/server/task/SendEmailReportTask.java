/*
 * Sends an email report of the task runs recorded since the previous report. executeTask builds a
 * TaskRunFilter covering lastRunTime up to the current run's start and fetches the matching runs
 * through the peer client. It hands them to sendReport, which counts runs per state and appends
 * each run, and optionally its log messages, through an HTML or plain-text EmailReportMsg before
 * sending with commons-email. Sending happens on a SenderThread while the task thread polls for
 * interruption. After a send, lastRunTime moves forward and the scheduled task is saved with this
 * task, so the next report starts where this one ended.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.EmailReportMsg;
import com.dalralin.backup.server.task.util.HtmlEmailReportMsg;
import com.dalralin.backup.server.task.util.PlainTextEmailReportMsg;
import com.dalralin.util.DateFormats;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.util.Calendar;
import java.util.HashMap;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SendEmailReportTask extends Task {
	private static Logger logger = Logger.getLogger(SendEmailReportTask.class.getName());
    private static final long serialVersionUID = 1L;

    public static final String NAME = decode("");
    public static final String DESCRIPTION = decode("");
    public static final int TYPE = 0;

    public static final int[] REQUIRED_PERMISSIONS = {-1};
    
    
    public static final int DEFAULT_SMTP_PORT = 25;

    private String fromEmailAddress = null;
    private String emailAddresses[] = null;
    /**
     * When false, a report window with no matching task runs produces no email at all.
     */
    private boolean sendEmailEvenIfNoNotifications;
    private boolean isHtmlEmail;

    private String smtpHost;
    private int smtpPort;
    private boolean smtpAuthRequired;
    private String smtpUsername;
    private String smtpPassword;
    private int[] runStates;
    /**
     * Passed unchanged into the filter, so null here leaves task types unrestricted by this task.
     */
    private String[] taskTypes;
    /**
     * Null or empty means the report lists runs without fetching any of their log messages.
     */
    private int[] logLevels;

    /**
     * Start of the next report window in epoch milliseconds; advanced to each run's start time
     * after a report is sent.
     */
    private long lastRunTime;

    // filter values for task runs
    protected transient TaskRunFilter filter;

    // HashMap that counts the number of tasks in each of the run states
    protected transient HashMap runStateCountMap;

    public SendEmailReportTask() {
        // The field is still zero when the constructor runs, so a new task always starts its
        // window at construction time; setLastRunTime can move it afterwards.
        if (lastRunTime < 1) {
            lastRunTime = System.currentTimeMillis();
        }
    }

    @Override
	protected TaskRun executeTask() throws ServerException, InterruptedException {
    	run.updateProgress(-99);
        logger.info(new TaskLog4JMsg(run.getTaskRunID(), str(21)));

        generateTaskRunFilter();
        // retrieve all the task run results
        Records taskRunResults = null;
        try {
        	// Asking for offset 0 and Integer.MAX_VALUE rows fetches every run matching the filter
        	// in one call.
        	taskRunResults = PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetByTaskRunFilter(filter, 0, Integer.MAX_VALUE);
        	logger.info(new TaskLog4JMsg(run.getTaskRunID(), str(22)+taskRunResults.size()+str(20)));
        } catch (OMNotFoundException e) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(),str(23)));
        }
        // Lets a cancelled run stop before any email is built or sent.
        signal.checkInterrupt();
        
        sendReport(taskRunResults);
        // Runs only if sendReport returned normally, so a failed send leaves the window unchanged
        // and the next run reports the same runs again.
        lastRunTime = run.getTimeStarted().getTime();
        ScheduledTask scheduledTask = run.getScheduledTask();
        if (scheduledTask != null) {
	        // Storing this task in the scheduled task and saving it is what persists the new
	        // lastRunTime between runs.
	        scheduledTask.setTask(this);
	        scheduledTask.save();
        }
        // A run already in state -1 keeps that state rather than being overwritten as finished.
        if(run.getRunState() != -1){
	        setStateFinishedOK();
	        logger.info(new TaskLog4JMsg(run.getTaskRunID(),  str(19)));
        }

        return run;
    }

    /**
     * Must run before sendReport, because the debug output and the sent-message log both read
     * filter's description.
     */
    public void generateTaskRunFilter() {
        filter = new TaskRunFilter();
        filter.setPeriodType(7);

        Calendar fromDate = Calendar.getInstance();
        fromDate.setTimeInMillis(lastRunTime);
        // The window runs from the previous report's start up to this run's start, with the exact
        // range flag set so those bounds are used as given.
        filter.setFromDate(fromDate.getTime());
        filter.setToDate(run.getTimeStarted());
        filter.setUseExactDateRange(true);
        filter.setTaskRunStates(runStates);
        filter.setTaskTypes(taskTypes);

    }

    /**
     * Builds a fixed prefix, then the scheduled task name when one can be read, then a space and
     * the run's start date.
     */
    public String generateEmailSubject() {
        String scheduledTaskName = null;
        try {
            // A run with no scheduled task, or one whose name lookup fails, yields a subject
            // without the name.
            scheduledTaskName = run.getScheduledTask() != null ? run.getScheduledTask().getScheduledTaskName() : null;
        } catch (OMException e) {
            // no scheduled task name available, subject goes without it
        }
        StringBuffer emailSubject = new StringBuffer(str(12));
        if (scheduledTaskName != null) {
            emailSubject.append("").append(scheduledTaskName).append("");
        }
        emailSubject.append(" ").append(DateFormats.getDateFormat().format(run.getTimeStarted()));

        return emailSubject.toString();
    }

	protected void initializeEmail(Email email) throws EmailException,
            ServerException {

        // initialize from address
        email.setFrom(fromEmailAddress, str(18));

        // initialize subject for email
        email.setSubject(generateEmailSubject());

        // add email to address
        if (emailAddresses == null || emailAddresses.length < 1) {
            // A null or empty recipient array fails the report before anything is sent.
            throw new ServerException(str(15));
        }
        for (String emailAddress : emailAddresses) {
            // Blank entries are skipped and the others trimmed, so a value such as " a@b " is
            // added as "a@b".
            if(!emailAddress.trim().isEmpty()){
                email.addTo(emailAddress.trim());
            }
        }

        // initialize smtp host
        email.setHostName(smtpHost);

        // initialize smtp port
        email.setSmtpPort(getSmtpPort());

        // setup authentication for the smtp host if needed
        if (smtpAuthRequired) {
            // Only null values fail here; both username and password must be set when
            // authentication is on.
            if (smtpUsername == null) {
                throw new ServerException(str(14));
            }
            if (smtpPassword == null) {
                throw new ServerException(str(17));
            }
            email.setAuthentication(smtpUsername, smtpPassword);
        }

        // set a mail session property
        java.util.Properties mailSessionProperties = email.getMailSession()
                .getProperties();
        // getMailSession builds the session from the host, port and authentication set above, so
        // those setters have to come before this call.
        mailSessionProperties.setProperty(str(16), str(13));
    }

    // reset values of the run state count map to zero
    protected void initRunStateCountMap() {
        // Every reported state starts at 0L so the summary can show states with no runs.
        runStateCountMap = new HashMap();

        int[] runStates = getReportRunStates();
        for (int i = 0; i < runStates.length; i++) {
            runStateCountMap.put(runStates[i], 0L);
        }
    }

    // the run states the report counts and lists: every one when the task names none
    protected int[] getReportRunStates() {
        return runStates != null ? runStates : TaskRun.RUN_STATES;
    }

    /**
     * Boxed Integer key, Long value; a state outside the initial list is added on first sight. For
     * example, counting state 3 twice from 0L leaves 2L.
     */
    protected void incrementCountForRunState(int runState) {
        long currentCount = 0;
        if (runStateCountMap.get(runState) != null) {
            currentCount = (Long) runStateCountMap.get(runState);
        }
        runStateCountMap.put(runState, (currentCount + 1));
    }

    /**
     * Builds the whole report in one buffer and then sends it; an EmailException from building or
     * sending becomes a ServerException.
     */
    public void sendReport(Records taskRuns) throws ServerException, InterruptedException {
        // keep track of the number of task runs whose log messages could not be retrieved
        long numTaskRunsErrors = 0;
        // reset run state count map
        initRunStateCountMap();
        if (taskRuns == null) {
            taskRuns = new Records();
        }
        // With no runs and the flag true, the email still goes out containing only the start,
        // summary and end parts.
        if (taskRuns.isEmpty() && sendEmailEvenIfNoNotifications == false) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(),  str(4)));
            return;
        }
        Email email = null;
        EmailReportMsg emailReportMsg = null;

        // create an empty email using the content type provided
        if (isHtmlEmail) {
            // The HTML report writes into the HtmlEmail it is given, keyed by this run's ID.
            email = new HtmlEmail();

            // create our html email report
            emailReportMsg = new HtmlEmailReportMsg((HtmlEmail) email,
                    run.getTaskRunID());
        } else {
            email = new SimpleEmail();

            // create our plain text email report
            emailReportMsg = new PlainTextEmailReportMsg(email);
        }
        try {
            // initialize email
            initializeEmail(email);

            // build report StringBuffer
            StringBuffer emailTaskListMsgs = new StringBuffer();

            // build task list string
            if (!taskRuns.isEmpty()) {
                // get first task list string
                emailTaskListMsgs.append(emailReportMsg.getStartTaskListString());
                // loop through task runs updating emailReportMsg string
                for (var taskRunObj : taskRuns) {
                    TaskRun taskRun = (TaskRun) taskRunObj;
                    // Checked once per listed run, so cancelling a large report stops it between
                    // rows.
                    signal.checkInterrupt();
                    // increment run state count
                    incrementCountForRunState(taskRun.getRunState());
                    // update report msg string
                    emailTaskListMsgs.append(emailReportMsg.taskRunToString(taskRun));

                    // attempt to get the task log messages only
                    try {
                        // we have to request the task log messages based on the log levels needed
                        if (logLevels != null && logLevels.length > 0) {
                            emailTaskListMsgs.append(emailReportMsg.taskLogMessagesToString(PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().doGetTaskLogMsgsByLevels(taskRun.getTaskRunID(), logLevels, false)));
                        }
                    } catch (OMException e) {
                    	// A failed log lookup marks just that run in the report and moves on to
                    	// the next one.
                    	numTaskRunsErrors++;
                        emailTaskListMsgs.append(emailReportMsg.getErrorGettingTaskLogMessagesString());
                        logger.error(new TaskLog4JMsg(run.getTaskRunID(), str(5) + taskRun.getTaskRunID()+ str(3) + e.getMessage()).toString(), e);
                    }
                }

                // append last task list string
                emailTaskListMsgs.append(emailReportMsg.getEndTaskListString());
            }

            // log number of task runs with errors if greater than zero
            if (numTaskRunsErrors > 0) {
                logger.warn(new TaskLog4JMsg(run.getTaskRunID(),str(6) + numTaskRunsErrors+ str(2)));
            }

            // append the filter description string if we are in debug mode
            if (logger.isDebugEnabled()) {
                emailTaskListMsgs.append(emailReportMsg.getNewLine());
                emailTaskListMsgs.append(emailReportMsg.getNewLine());
                // Reached only with debug logging on; the filter description then lands between
                // the task list and the end string.
                emailTaskListMsgs.append("").append(filter.getDescriptionString()).append("");
            }

            // insert the report summary at the start of the report
            emailTaskListMsgs.insert(0, emailReportMsg.getReportSummaryString(taskRuns.size(), runStateCountMap, getReportRunStates()));

            // put the start of the message at the top.
            emailTaskListMsgs.insert(0, emailReportMsg.getStartMsgString());

            // add the end of the message.
            emailTaskListMsgs.append(emailReportMsg.getEndMsgString());

            // finally copy the email report msg to the email
            emailReportMsg.copyEmailReportMsgToEmail(emailTaskListMsgs.toString());

            // now send the email
            sendEmail(email);
        } catch (EmailException e) {
            // handle email exception
        	throw new ServerException(str(1) + getUsefulMessage(e) + "", e);
        }
        logger.info(new TaskLog4JMsg(run.getTaskRunID(),str(0)
        		+ taskRuns.size() + str(2)));
    }

    /**
     * Sends on a separate thread so this thread can keep polling for cancellation while the SMTP
     * exchange runs.
     */
    private void sendEmail(Email emailToSend) throws InterruptedException, EmailException {
        // create the sender thread
        SenderThread sender = new SenderThread();
        // name the sender thread after the task run id
        sender.setName(str(7) + run.getTaskRunID());
        // the email that this thread will send
        sender.emailToSend = emailToSend;
        // start the sender thread
        sender.start();

        try {
            // Wakes at least once a second, or earlier when the sender's notifyAll fires, to check
            // for cancellation.
            while (sender.isAlive()) {
                signal.checkInterrupt();
                synchronized (sender) {
                    try {
                        // An InterruptedException from wait itself is swallowed; only
                        // signal.checkInterrupt can end the loop early.
                        sender.wait(1000L);
                    } catch (InterruptedException e) {
                        // ignored, keep waiting for the sender thread
                    }
                }
            }
        } catch (InterruptedException e) {
            // close off the mail transport
            try {

                // Closing the session's transport on cancellation, with failures only logged,
                // before the InterruptedException is rethrown.
                emailToSend.getMailSession().getTransport().close();
                logger.fatal(str(10));

            } catch (NoSuchProviderException e2) {
                logger.fatal(str(8), e2);
            } catch (EmailException e2) {
                logger.fatal(str(8), e2);
            } catch (MessagingException ex) {
                logger.fatal(str(8), ex);
            }
            throw e;
        } finally {
            // A captured sender exception thrown here replaces any InterruptedException rethrown
            // from the catch block.
            if (sender.emailException != null) {
                throw sender.emailException;
            } else if (sender.runtimeException != null) {
                throw sender.runtimeException;
            }
        }

        // A null ID means send produced no ID, and then no sent-message line is logged.
        if (sender.messageID != null) {
            logger.info(new TaskLog4JMsg(run.getTaskRunID(), str(11)+ sender.messageID + str(9)+filter.getDescriptionString()).toString());
        }
    }

    @Override
	protected TaskRun cleanupTask() throws ServerException, InterruptedException {
        // Holds no resources of its own, so cleanup just returns the run.
        return run;
    }

    @Override
	public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
	public String getTaskName() {
        return NAME;
    }

    @Override
	public String getTaskDescription() {
        return DESCRIPTION;
    }

    @Override
	public String getClassName() {
        return SendEmailReportTask.class.getName();
    }

    @Override
	public int getTaskType() {
        return TYPE;
    }

    @Override
	public boolean needsTaskLock() {
        // Returns false, so this task does not ask for the task lock.
        return false;
    }

    @Override
	public int[] getRequiredPermissions() {
        return REQUIRED_PERMISSIONS;
    }

    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String[] emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public String getFromEmailAddress() {
        return fromEmailAddress;
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress = fromEmailAddress;
    }

    public long getLastRunTime() {
        return lastRunTime;
    }

    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public int[] getRunStates() {
        return runStates;
    }

    public void setRunStates(int[] runStates) {
        this.runStates = runStates;
    }

    public boolean isSendEmailEvenIfNoNotifications() {
        return sendEmailEvenIfNoNotifications;
    }

    public void setSendEmailEvenIfNoNotifications(boolean sendEmailEvenIfNoNotifications) {
        this.sendEmailEvenIfNoNotifications = sendEmailEvenIfNoNotifications;
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getSmtpPort() {
        // Also writes the field, so a stored port of zero or less reads back, and stays, as 25.
        if (smtpPort <= 0) {
            smtpPort = DEFAULT_SMTP_PORT;
        }
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        // Zero or negative ports are stored as DEFAULT_SMTP_PORT, so setSmtpPort(0) stores 25.
        if (smtpPort <= 0) {
            smtpPort = DEFAULT_SMTP_PORT;
        }
        this.smtpPort = smtpPort;
    }

    public String[] getTaskTypes() {
        return taskTypes;
    }

    public void setTaskTypes(String[] taskTypes) {
        this.taskTypes = taskTypes;
    }

    public boolean isSmtpAuthRequired() {
        return smtpAuthRequired;
    }

    public void setSmtpAuthRequired(boolean smtpAuthRequired) {
        this.smtpAuthRequired = smtpAuthRequired;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public int[] getLogLevels() {
        return logLevels;
    }

    public void setLogLevels(int[] logLevels) {
        this.logLevels = logLevels;
    }

    @Override
	public boolean isSystemTask() {
        return true;
    }

    @Override
	public boolean isDeletableTask() {
        return true;
    }

    public boolean isHtmlEmail() {
        return isHtmlEmail;
    }

    public void setHtmlEmail(boolean isHtmlEmail) {
        this.isHtmlEmail = isHtmlEmail;
    }
    
    

    /**
     * Carries send's result and failures back in fields, because run cannot throw a checked
     * EmailException.
     */
    private static class SenderThread extends Thread {
        EmailException emailException;
        RuntimeException runtimeException;
        String messageID;
        Email emailToSend;

        @Override
		public void run() {
            try {
                // Any Throwable other than these two ends the thread with both fields and
                // messageID left null, so sendEmail returns without logging.
                messageID = emailToSend.send();
            } catch (EmailException e) {
                emailException = e;
            } catch (RuntimeException e) {
                runtimeException = e;
            }
            synchronized (this) {
                // Wakes sendEmail's timed wait early instead of letting it run out its one-second
                // timeout.
                notifyAll();
            }
        }
    }
    
    private static final String[] encodedStrings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
    /**
     * Plain index into the table; an index outside 0 to 23 throws ArrayIndexOutOfBoundsException.
     */
    private static String str(int i){
        return encodedStrings[i];
    }

    // decodes the obfuscated string constants
    private static String decode(String s) {
        return xorCharsToString(toXorChars(s));
    }

    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();
        // The loop body runs only once: arrays of any length other than 1 return unchanged, and a
        // one-character array falls through.
        do {
            if(chars.length != 1) {
                return chars;
            }
        } while(chars.length == 0);
        // Only a one-character array gets this extra XOR before the per-position key is applied.
        chars[0] ^= 0x70;
        return chars;
    }

    private static String xorCharsToString(char chars[]) {
        for (int i = 0; i < chars.length; i++) {
            char key;
            // The key repeats every five positions, so index 7 uses the same key as index 2.
            switch(i % 5) {
            case 0:
                key = 'r';
                break;

            case 1:
                key = '|';
                break;

            case 2:
                key = '5';
                break;

            case 3:
                key = '\005';
                break;

            default:
                key = 'p';
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the shared pooled copy of the resulting string.
        return (new String(chars)).intern();
    }

    static {    
        // Runs once when the class loads, adding mailcap entries to the default activation command
        // map before any email is built.
        MailcapCommandMap mailcapcommandmap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
        mailcapcommandmap.addMailcap(decode(""));
        mailcapcommandmap.addMailcap(decode(""));
        mailcapcommandmap.addMailcap(decode(""));
        mailcapcommandmap.addMailcap(decode(""));
        mailcapcommandmap.addMailcap(decode(""));
        // Installs the updated map as the process-wide default command map.
        CommandMap.setDefaultCommandMap(mailcapcommandmap);
    }
}
