/*
 * Builds and edits a ShrinkTask for the set chosen in the web form. validateTask checks the set
 * and then loads it, and getTask creates the task from that set's id once and reuses it
 * afterwards. putTaskOptionsForTask writes a saved task's set id back into the form parameter.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class ShrinkTaskUtil extends TaskUtil {

    private ShrinkTask task;

    public ShrinkTaskUtil(String requestUri, User logged, Host selectedHost,
            BackupContext backupContext, WebContext webContext) {
        super(requestUri, logged, selectedHost, backupContext, webContext);
    }

    @Override
    protected int[] getRequiredPermissions() {
        return ShrinkTask.REQUIRED_PERMISSIONS;
    }

    @Override
    public void validateTask(boolean completeToBackupRun) throws WebException, WebDisplayErrorException {
        // The set is validated before loadSet runs, so loading only sees a set id that has already
        // been checked.
        validateSet(false);

        try {
            // A display error while loading is swallowed, so validation finishes and set keeps
            // whatever value it had.
            loadSet();
        } catch (WebDisplayErrorException e) {
            // Nothing to do here
        }
    }

    @Override
    public Task getTask() throws WebException, WebDisplayErrorException {
        // Needs a loaded set the first time; after that the cached task is returned even if the
        // set changes.
        if (task == null)
            task = new ShrinkTask(set.getSetID());
        return task;
    }

    @Override
    public void setTask(Task task) {
        this.task = (ShrinkTask) task;
    }

    @Override
    public void putTaskOptionsForTask(Task task2) throws WebException {
        ShrinkTask task = (ShrinkTask) task2;
        // The id is written back as a string under the same parameter name used for editing.
        params.setString(STRINGS[0], task.getSetID() + "");
    }

    @Override
    public void initTemplateForTask() throws WebException {
        // Nothing to do here
    }

    @Override
    public String getTaskOptionTemplateName() {
        return STRINGS[1];
    }

    @Override
    protected boolean isDefaultSave() {
        // Returns false where isDefaultSave is asked.
        return false;
    }

    @Override
    public void validateTaskIsPossible() throws WebException {
        // Nothing to do here
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        // Uses its own key values, so strings in this class decode only with this method and not
        // with the one in SendEmailReportTaskUtil.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Index 0 is the set parameter name and index 1 is the template name returned by
     * getTaskOptionTemplateName.
     */
    private static final String[] STRINGS = new String[] { decode(""), decode("") };

}
