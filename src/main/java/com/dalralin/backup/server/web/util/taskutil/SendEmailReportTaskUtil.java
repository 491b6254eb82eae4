/*
 * Converts the web form for an email report task to and from a SendEmailReportTask. validateTask
 * reads every request parameter into the fields and adds an error for each missing or out-of-range
 * value, without stopping at the first one. getTask then copies those fields onto a task that is
 * created on first use, so validateTask must run before it. putTaskOptionsForTask works the other
 * way, writing a saved task back into params for editing, while initTemplateForTask puts the three
 * filter select boxes into the template data. A task-type or run-state selection that covers every
 * allowed choice is stored as null, and loading null back selects every choice again.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.TaskLogMsg;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.SendEmailReportTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.taskhistory.TaskRunHistoryScreen;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class SendEmailReportTaskUtil extends TaskUtil {

    /**
     * Created by getTask on first use or supplied by setTask when an existing task is edited, then
     * reused so later getTask calls update the same object.
     */
    protected SendEmailReportTask task;

    protected String fromEmailAddress;
    protected String[] emailAddresses;

    protected boolean sendEmailEvenIfNoNotifications;
    protected boolean isHtmlEmail;

    protected String smtpHost;
    protected int smtpPort;
    protected boolean smtpAuthRequired;
    protected String smtpUsername;
    protected String smtpPassword;

    /**
     * Null after validation means no run-state filter: either every allowed state was chosen or
     * the parameter was missing.
     */
    protected int[] runStates;
    protected String[] taskTypes;
    /**
     * Set only when the log-level option is on; otherwise left unchanged, so a fresh instance
     * keeps it null.
     */
    protected int[] logLevels;

    /**
     * The only thresholds accepted from the form and offered in its select box; any other posted
     * value is an error.
     */
    protected static final int[] ALLOWED_THRESHOLDS = new int[] { Level.WARN_INT, Level.ERROR_INT };
    protected static final int[] ALLOWED_RUN_STATES = TaskRun.RUN_STATES;

    public SendEmailReportTaskUtil(String requestUri, User logged, Host selectedHost,
            BackupContext backupContext, WebContext webContext) {
        super(requestUri, logged, selectedHost, backupContext, webContext);
    }

    @Override
    protected int[] getRequiredPermissions() {
        return SendEmailReportTask.REQUIRED_PERMISSIONS;
    }

    @Override
    public void validateTask(boolean completeToBackupRun) throws WebException, WebDisplayErrorException {
        // Each validator records its own errors in errors, so one request can report several
        // problems at once.
        validateFromEmailAddress();
        validateEmailAddressList();
        validateIsHtmlEmail();
        validateSendEmailEvenIfNoNotifications();
        validateSmtpHost();
        validateSmtpPort();
        validateSmtpAuth();
        validateRunStates();
        validateTaskTypes();
        validateLogLevels();
    }

    protected void validateFromEmailAddress() {
        fromEmailAddress = params.getString(STRINGS[8], null);
        // A whitespace-only address is rejected, but an accepted value is stored untrimmed.
        if (fromEmailAddress == null || fromEmailAddress.trim().isEmpty()) {
            errors.addError(STRINGS[8], STRINGS[9]);
        }
    }

    protected void validateEmailAddressList() {
        String emailAddressesAsString = params.getString(STRINGS[13], null);
        // Only an absent parameter is an error here, and emailAddresses then keeps whatever value
        // it had before.
        if (emailAddressesAsString == null) {
            errors.addError(STRINGS[13], STRINGS[20]);
            return;
        }

        emailAddresses = emailAddressesAsString.split("");
    }

    protected void validateSendEmailEvenIfNoNotifications() {
        sendEmailEvenIfNoNotifications = params.getBoolean(STRINGS[11]);
    }

    protected void validateIsHtmlEmail() {
        isHtmlEmail = params.getBoolean(STRINGS[2]);
    }

    protected void validateSmtpHost() {
        smtpHost = params.getString(STRINGS[10], null);
        if (smtpHost == null || smtpHost.trim().isEmpty()) {
            errors.addError(STRINGS[10], STRINGS[24]);
        }
    }

    protected void validateSmtpPort() {
        // Whenever the lookup yields -1, the port falls back to 25, including when -1 was posted
        // explicitly.
        smtpPort = params.getInt(STRINGS[5], -1);

        if (smtpPort == -1) {
            smtpPort = 25;
        }

        // Ports outside 1 to 65535 are rejected: 0 and 70000 both add an error, while 25 and 587
        // pass.
        if (smtpPort < 1 || smtpPort > 65535) {
            errors.addError(STRINGS[5], STRINGS[4]);
        }
    }

    protected void validateSmtpAuth() {
        smtpAuthRequired = params.getBoolean(STRINGS[14]);
        if (smtpAuthRequired) {
            smtpUsername = params.getString(STRINGS[15], null);
            // Unlike the host and sender checks, no trim is applied, so a username made only of
            // spaces is accepted.
            if (smtpUsername == null || smtpUsername.isEmpty()) {
                errors.addError(STRINGS[15], STRINGS[22]);
            }

            smtpPassword = params.getString(STRINGS[17], null);
            if (smtpPassword == null || smtpPassword.isEmpty()) {
                errors.addError(STRINGS[17], STRINGS[21]);
            }
        } else {
            // Clearing both credentials when auth is off keeps getTask from copying stale values
            // onto the task.
            smtpUsername = null;
            smtpPassword = null;
        }
    }

    protected void validateTaskTypes() {
        taskTypes = params.getStrings(STRINGS[0], null);
        if (taskTypes == null) {
            errors.addError(STRINGS[0], STRINGS[3]);
            return;
        }

        // For example, with allowed names {A, B}, a posted {A, B, C} counts as all and is stored
        // as null, while a posted {A} is kept as a filter.
        if (isAllTaskTypes(taskTypes)) {
            taskTypes = null;
        }
    }

    /**
     * Returns true only when every allowed name appears in the given array; extra names are
     * ignored, and null gives false.
     */
    protected boolean isAllTaskTypes(String[] taskTypes2) {
        boolean valid = false;

        String[] allowedTaskNames = getAllowedTaskNames();
        if (taskTypes2 != null) {
            valid = true;
            for (int i = 0; i < allowedTaskNames.length && valid; ++i) {
                valid = ArrayUtils.contains(taskTypes2, allowedTaskNames[i]);
            }
        }

        return valid;
    }

    protected void validateRunStates() {
        // Unlike the string lookups, no fallback is passed, and a null result is treated as
        // nothing selected.
        runStates = params.getInts(STRINGS[1]);
        if (runStates == null) {
            errors.addError(STRINGS[1], STRINGS[7]);
            return;
        }

        if (isAllRunStates(runStates)) {
            runStates = null;
        }
    }

    protected boolean isAllRunStates(int[] runStates) {
        boolean valid = false;

        // Same rule as isAllTaskTypes, checked against TaskRun.RUN_STATES instead of the allowed
        // task names.
        if (runStates != null) {
            valid = true;
            for (int i = 0; i < ALLOWED_RUN_STATES.length && valid; ++i) {
                valid = ArrayUtils.contains(runStates, ALLOWED_RUN_STATES[i]);
            }
        }

        return valid;
    }

    protected void validateLogLevels() {
        if (params.getBoolean(STRINGS[12])) {
            // A missing threshold falls back to -1, which is not in ALLOWED_THRESHOLDS and so
            // records an error.
            int threshold = params.getInt(STRINGS[6], -1);
            if (ArrayUtils.contains(ALLOWED_THRESHOLDS, threshold)) {
                // The stored array is whatever TaskLogMsg.getThresholdForLevel returns for the
                // chosen threshold.
                logLevels = TaskLogMsg.getThresholdForLevel(threshold);
            } else {
                errors.addError(STRINGS[6], STRINGS[19]);
            }
        }
    }

    public SendEmailReportTask newTask() {
        return new SendEmailReportTask();
    }

    @Override
    public Task getTask() throws WebException, WebDisplayErrorException {
        if (task == null) {
            task = newTask();
        }

        // Every setter always overwrites the task, so calling this before validateTask writes
        // nulls, zero and false.
        task.setFromEmailAddress(fromEmailAddress);
        task.setEmailAddresses(emailAddresses);
        task.setSendEmailEvenIfNoNotifications(sendEmailEvenIfNoNotifications);
        task.setHtmlEmail(isHtmlEmail);

        task.setSmtpHost(smtpHost);
        task.setSmtpPort(smtpPort);
        task.setSmtpAuthRequired(smtpAuthRequired);
        task.setSmtpUsername(smtpUsername);
        task.setSmtpPassword(smtpPassword);

        task.setRunStates(runStates);
        task.setTaskTypes(taskTypes);
        task.setLogLevels(logLevels);

        return task;
    }

    @Override
    public void setTask(Task task) {
        this.task = (SendEmailReportTask) task;
    }

    @Override
    public void putTaskOptionsForTask(Task task2) throws WebException {
        SendEmailReportTask task = (SendEmailReportTask) task2;

        params.setString(STRINGS[8], task.getFromEmailAddress());

        StringBuffer emailAddressesString = new StringBuffer();
        // The for-each loop throws NullPointerException if the task has no address array.
        for (String emailAddress : task.getEmailAddresses()) {
            emailAddressesString.append(emailAddress).append("");
        }
        params.setString(STRINGS[13], emailAddressesString.toString());

        params.setString(STRINGS[11], task.isSendEmailEvenIfNoNotifications() + "");
        params.setString(STRINGS[2], task.isHtmlEmail() + "");

        params.setString(STRINGS[10], task.getSmtpHost());
        params.setInt(STRINGS[5], task.getSmtpPort());
        params.setString(STRINGS[14], Boolean.toString(task.isSmtpAuthRequired()));
        params.setString(STRINGS[15], task.getSmtpUsername());
        params.setString(STRINGS[17], task.getSmtpPassword());

        // A null or empty filter is shown as every allowed option selected, matching the null that
        // validateTaskTypes stores for "all".
        if (task.getTaskTypes() != null && task.getTaskTypes().length > 0) {
            params.setStrings(STRINGS[0], task.getTaskTypes());
        } else {
            params.setStrings(STRINGS[0], getAllowedTaskNames());
        }

        if (task.getRunStates() != null && task.getRunStates().length > 0) {
            params.setInts(STRINGS[1], task.getRunStates());
        } else {
            params.setInts(STRINGS[1], ALLOWED_RUN_STATES);
        }

        if (task.getLogLevels() != null) {
            // WARN is checked before ERROR, so a list that contains both is shown with the WARN
            // threshold.
            if (ArrayUtils.contains(task.getLogLevels(), Level.WARN_INT)) {
                // Writing this value for the log-level parameter turns the option on, so
                // validateLogLevels reads the threshold again on the next submit.
                params.setString(STRINGS[12], STRINGS[16]);
                params.setInt(STRINGS[6], Level.WARN_INT);
            } else if (ArrayUtils.contains(task.getLogLevels(), Level.ERROR_INT)) {
                params.setString(STRINGS[12], STRINGS[16]);
                params.setInt(STRINGS[6], Level.ERROR_INT);
            }
        }
    }

    @Override
    public void initTemplateForTask() throws WebException {
        putTaskTypeFilterSelectBox();
        putTaskRunStatesFilterSelectBox();
        putLogLevelSelectBox();
    }

    protected String[] getAllowedTaskNames() {
        return TaskRunHistoryScreen.taskTypes;
    }

    protected void putTaskTypeFilterSelectBox() {
        SelectBox sb = new SelectBox(STRINGS[0]);

        String[] allowedTaskNames = getAllowedTaskNames();
        // Sorts the array returned by getAllowedTaskNames in place, which is the static
        // TaskRunHistoryScreen.taskTypes array itself, so its order changes for every other reader
        // too.
        Arrays.sort(allowedTaskNames);
        for (String taskName : allowedTaskNames) {
            sb.add(new SelectOption(taskName, taskName));
        }
        data.getAttributes().put(sb.getName(), sb);
    }

    protected void putTaskRunStatesFilterSelectBox() {
        SelectBox sb = new SelectBox(STRINGS[1]);
        for (int state : ALLOWED_RUN_STATES) {
            // Option values are the numeric states that validateRunStates reads back, and labels
            // are the capitalized names from TaskRun.runStateToString.
            sb.add(new SelectOption(state, StringUtils.capitalize(TaskRun.runStateToString(state))));
        }
        data.getAttributes().put(sb.getName(), sb);
    }

    protected void putLogLevelSelectBox() {
        SelectBox sb = new SelectBox(STRINGS[6]);
        for (int threshold : ALLOWED_THRESHOLDS) {
            // Labels come from log4j's Level.toLevel for each threshold, and values are the
            // integers that validateLogLevels checks.
            sb.add(new SelectOption(threshold, Level.toLevel(threshold).toString()));
        }
        data.getAttributes().put(sb.getName(), sb);
    }

    @Override
    public void putDefaultTaskOptions() throws WebException {
        // Only the task-type and run-state filters get a preselected entry for a new task; every
        // other field starts empty.
        params.setStrings(STRINGS[0], new String[] { STRINGS[18] });
        params.setInts(STRINGS[1], new int[] { -1 });
    }

    @Override
    public String getTaskOptionTemplateName() {
        return STRINGS[23];
    }

    @Override
    public boolean isMustSaveTask() {
        // Always true, so a task built here is saved rather than only run.
        return true;
    }

    @Override
    public void validateTaskIsPossible() throws WebException {
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // XOR is its own inverse, so applying the same key cycle twice gives back the input; the
        // index taken modulo 5 picks which key is used.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 124;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Filled once when the class is initialized; call sites use fixed indexes as parameter names
     * and error keys, so reordering entries changes which parameter each call reads.
     */
    private static final String[] STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("") };

}
