/*
 * Builds a database restore task from a chosen backup set, MySQL instance and incremental. The
 * user's choices of instance, databases and tables are marked on a report document held in the web
 * session. validateTask checks the selections. getTask loads the set, instance and incremental,
 * then reuses the cached document if it matches them or fetches a fresh one from a worker server.
 * It marks the chosen elements, adds restore options to the root element, serializes the document
 * into the task and clears the session cache. The remaining public methods fill request and
 * template parameters for the options page, including encryption flags and the incremental's
 * creation time.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.cluster.client.WorkerServerClient;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.RestoreDBTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.support.BackupContext;
import com.dalralin.backup.server.web.report.AbstractReportHandler;
import com.dalralin.backup.server.web.report.MysqlIncrementalReport;
import com.dalralin.backup.server.web.report.ReportHandler;
import com.dalralin.backup.server.web.report.ReportRequest;
import com.dalralin.backup.server.web.WebContext;
import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Parameters;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestoreDBTaskUtil extends TaskUtil implements ReportHandler
{

    private static Logger logger = Logger.getLogger(RestoreDBTaskUtil.class.getName());
    /**
     * Report document being edited; loadDoc (or validateDoc) fills it, and the setter methods
     * below change it in place before getTask serializes it.
     */
    protected Document doc = null;
    protected Parameters sessionParams;
    /**
     * Built once by getTask or supplied through setTask; while it is non-null, getTask skips
     * rebuilding and only refreshes the passphrase.
     */
    protected RestoreDBTask task;
    protected String docString;
    /**
     * Raw selection strings from the task parameters; loadStateIDs splits them into the two ID
     * arrays below.
     */
    protected String oneStateList;
    protected String twoStateList;
    protected String mysqlInstanceDescription = null;


    boolean isEncrypted;
    protected String passphrase;

    /**
     * Split form of the two state lists; setCheckedStates walks each array in turn.
     */
    protected String[] oneStateIDs;
    protected String[] twoStateIDs;

    private boolean overwrite;
    private boolean keepbackup;
    private boolean useCurrentOnServer;
    private boolean useCurrentOnHost;

    public final static String RESTORE_XML_VERSON = "";

    private static final String[] lookupStrings;

    static
    {
        // Each entry is stored XOR-encoded with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        // Each character is XORed with a key picked by its position modulo 5, so position 7 uses
        // key 34 (7 % 5 = 2). Applying the same XOR again would restore the stored character.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                int key;
                switch (j % 5)
                {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 20;
                        break;
                    default:
                        key = 124;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning makes equal decoded entries share a single String instance.
            decoded[i] = new String(chars).intern();
        }
        lookupStrings = decoded;
    }


    protected RestoreDBTaskUtil(String moduleName,
                                User actingUser,
                                Host host,
                                BackupContext backupContext,
                                WebContext webContext)
    {
        super(moduleName, actingUser, host, backupContext, webContext);
        // The session parameter map is captured once, so every later read and write of the cached
        // document goes to the session that was current at construction.
        this.sessionParams = webContext.getSession().getSessionParams();
    }

    public void validateTask(boolean saveAsDefault) throws WebException, WebDisplayErrorException
    {

        validateSet(false);
        validateMYSQLInstance(false);
        validateMYSQLIncremental(false);

        if (saveAsDefault)
        {
            validateDoc();
            validateStateLists();
        }
        // If loadSet throws, the exception is absorbed and validatePassphrase is skipped. The
        // instance description below is still read.
        try
        {
            loadSet();
            validatePassphrase();
        } catch (WebDisplayErrorException wdee)
        {
        }


        String descr = sessionParams.getString(lookupStrings[11], "");

        mysqlInstanceDescription = descr;
    }

    protected void validateDoc()
    {


        if (sessionParams.containsKey(lookupStrings[27]))
        {
            this.doc = (Document) sessionParams.getObject(lookupStrings[27]);
        }

    }

    protected void validateStateLists() throws WebDisplayErrorException
    {

        this.oneStateList = data.getTaskParams().getString(lookupStrings[24]);
        this.twoStateList = data.getTaskParams().getString(lookupStrings[23]);
        // An error is recorded only when both lists are absent; either list on its own is enough.
        if (oneStateList == null && twoStateList == null)
        {
            errors.addError(lookupStrings[22], lookupStrings[25]);
        }


        if (logger.isDebugEnabled())
        {
            if (oneStateList != null)
            {
                logger.debug(lookupStrings[20] + oneStateList + lookupStrings[21]);
            }
            if (twoStateList != null)
            {
                logger.debug(lookupStrings[26] + twoStateList + lookupStrings[21]);
            }
        }
    }


    /**
     * The passphrase is required only when the loaded set uses encryption. A value that is blank
     * after trimming counts as missing.
     */
    protected void validatePassphrase()
    {
        if (set == null)
            return;
        if (set.isUsingEncryption())
        {
            passphrase = params.getString(lookupStrings[34], null);

            if (passphrase == null || passphrase.trim().length() < 1)
            {
                errors.addError(lookupStrings[34], lookupStrings[33]);
            }


        }
    }

    /**
     * Depends on set, mysqlInstance and mysqlIncremental already being loaded. getTask performs
     * those loads first.
     */
    protected RestoreDBTask newTask() throws WebException, WebDisplayErrorException
    {
        RestoreDBTask task =
                new RestoreDBTask(mysqlInstance.getMysqlInstanceID().toString(),
                        set.getSetID(),
                        mysqlIncremental.getIncremental().getIncrementalID(),
                        mysqlInstance.getPartition().getDevicePath());

        return task;
    }

    public Task getTask() throws WebException, WebDisplayErrorException
    {
        // The loads run in order because each later step reads what the earlier ones stored. The
        // state IDs and the document must exist before prepDoc marks elements on the document.
        if (task == null)
        {
            loadSet();
            loadMYSQLInstance();
            loadMYSQLIncremental();
            loadStateIDs();
            loadDoc();
            prepDoc();
            try
            {
                docString = MysqlIncrementalReport.documentToString(this.doc);

            } catch (TransformerException e)
            {
                // A serialization failure is reported as a WebException, and no task is created.
                throw new WebException(lookupStrings[28]);
            }
            task = newTask();
            task.setDocString(docString);
            task.setInstanceDescription(mysqlInstance.getDescription());

        }

        // Runs on every call, so a task supplied through setTask still receives the passphrase
        // gathered during validation.
        task.setPassphrase(passphrase);

        // Dropping the cached document and its three identifying IDs means the next loadDoc
        // fetches a fresh document.
        sessionParams.remove(lookupStrings[27]);
        sessionParams.remove(lookupStrings[29]);
        sessionParams.remove(lookupStrings[31]);
        sessionParams.remove(lookupStrings[30]);

        return task;
    }

    protected void loadStateIDs()
    {

        // A null list is replaced before splitting, so setCheckedStates always receives an array
        // and not null.
        oneStateIDs = StringUtils.split(StringUtils.defaultString(oneStateList), "");
        twoStateIDs = StringUtils.split(StringUtils.defaultString(twoStateList), "");

    }

    protected void prepDoc() throws WebException, WebDisplayErrorException
    {
        setCheckedStates();
        setInstanceRestoreInfo();
    }

    protected void setInstanceRestoreInfo()
    {
        Element root = doc.getDocumentElement();
        // Each of the four boolean request parameters is copied onto the root element under the
        // same name.
        root.setAttribute(lookupStrings[9], params.getBool(lookupStrings[9]).toString());
        root.setAttribute(lookupStrings[7], params.getBool(lookupStrings[7]).toString());
        root.setAttribute(lookupStrings[10], params.getBool(lookupStrings[10]).toString());
        root.setAttribute(lookupStrings[6], params.getBool(lookupStrings[6]).toString());

        root.setAttribute(lookupStrings[8], RESTORE_XML_VERSON);
    }

    protected void setCheckedStates() throws WebException, WebDisplayErrorException
    {

        // parseRequest turns each ID into a database index and a table index. A database index of
        // -1 selects the whole instance, and a table index of -1 selects a whole database.
        for (int i = 0; i < oneStateIDs.length; i++)
        {
            ReportRequest req = AbstractReportHandler.parseRequest(oneStateIDs[i]);

            if (req.getDbIndex() == -1)
            {
                //Instance Selected
                setInstanceState("");
                continue;
            }
            if (req.getTableIndex() == -1)
            {
                //DB Selected
                setDBState((int) req.getDbIndex(), "");

            } else
            {
                //Table Selected
                setTableState((int) req.getDbIndex(), (int) req.getTableIndex(), "");
            }
            // Instance entries skip this call through continue. After a database or table entry,
            // any index error recorded by the setters is handled before the next ID.
            handleErrors();


        }//end outer for.

        // The second list gets the same treatment, with its own state value, after the first list
        // is finished.
        for (int i = 0; i < twoStateIDs.length; i++)
        {
            ReportRequest req = AbstractReportHandler.parseRequest(twoStateIDs[i]);

            if (req.getDbIndex() == -1)
            {
                //Instance Selected
                setInstanceState("");
                continue;


            }
            if (req.getTableIndex() == -1)
            {
                //DB Selected
                setDBState((int) req.getDbIndex(), "");
            } else
            {
                //Table Selected
                setTableState((int) req.getDbIndex(), (int) req.getTableIndex(), "");


            }
            handleErrors();


        }//end outer for.

    }

    protected void setInstanceState(String state)
    {
        Element root = doc.getDocumentElement();

        root.setAttribute(lookupStrings[5], state);
    }

    protected void setDBState(int dbIndex, String state)
    {
        // The database index counts matching elements across the whole document in document order.
        // An index out of range makes item return null, which is recorded as an error rather than
        // thrown.
        Node n = doc.getElementsByTagName(lookupStrings[0]).item(dbIndex);
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
        {
            errors.addError(lookupStrings[2], lookupStrings[4]);
            return;

        }
        Element e = (Element) n;

        e.setAttribute(lookupStrings[5], state);


    }

    protected void setTableState(int dbIndex, int tableIndex, String state)
    {
        Node n = doc.getElementsByTagName(lookupStrings[0]).item(dbIndex);
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
        {
            errors.addError(lookupStrings[2], lookupStrings[4]);
            return;

        }
        Element db = (Element) n;

        // The table index is relative to the chosen database element. Index 2 means the third
        // matching descendant of that database, not the third in the document.
        n = db.getElementsByTagName(lookupStrings[3]).item(tableIndex);
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
        {
            errors.addError(lookupStrings[2], lookupStrings[1]);
            return;
        }

        Element table = (Element) n;
        table.setAttribute(lookupStrings[5], state);
    }

    protected void loadDoc() throws WebDisplayErrorException
    {
        String lastInstance = null;
        Long lastSetID = null;
        Long lastIncrementalID = null;


        if (sessionParams.containsKey(lookupStrings[29]))
        {
            lastInstance = sessionParams.getString(lookupStrings[29]);
        }

        if (sessionParams.containsKey(lookupStrings[31]))
        {
            lastSetID = sessionParams.getLong(lookupStrings[31]);
        }

        if (sessionParams.containsKey(lookupStrings[30]))
        {
            lastIncrementalID = sessionParams.getLong(lookupStrings[30]);
        }


        doc = (Document) sessionParams.getObject(lookupStrings[27]);
        // The cached document is reused only if it exists and the instance, set and incremental
        // IDs saved with it all equal the current ones. Any missing or different ID forces a
        // fetch.
        if (doc == null
                || lastInstance == null || lastIncrementalID == null || lastSetID == null
                || !lastInstance.equals(mysqlInstanceID) || lastSetID != setID || lastIncrementalID != mysqlIncrementalID)
        {
            if (sessionParams.containsKey(lookupStrings[27]))
            {
                sessionParams.remove(lookupStrings[27]);
            }
            WorkerServerClient workerServerClient = null;
            try
            {
                // A failure to obtain a worker client is recorded, and handleErrors is run before
                // the fetch is attempted.
                workerServerClient = getWorkerServerClient();
            } catch (WebException we)
            {
                errors.addError(lookupStrings[35], we.getMessage());
                handleErrors();
            }


            try
            {
                doc = workerServerClient.loadDocument(
                        user,
                        host,
                        mysqlInstanceID,
                        setID,
                        mysqlIncrementalID);
            } catch (ServerException se)
            {
                errors.addError(lookupStrings[36], se.getMessage());
                handleErrors();
            }

            // The new document is stored together with the three IDs that identify it, so the
            // comparison above can match on the next call.
            sessionParams.setObject(lookupStrings[27], doc);
            sessionParams.setString(lookupStrings[29], mysqlInstanceID);
            sessionParams.setLong(lookupStrings[31], setID);
            sessionParams.setLong(lookupStrings[30], mysqlIncrementalID);
        }
        handleErrors();
    }

    public void putTaskOptionsForTask(Task task) throws WebException
    {
        RestoreDBTask t = (RestoreDBTask) task;

        // These parameter keys are the same ones that putTimeIncrementalCreated checks. Setting
        // them first lets it find all three and load the incremental.
        this.params.setString(lookupStrings[11], t.getInstanceDescription() + "");
        this.params.setString(lookupStrings[18], t.getMysqlInstanceID() + "");
        this.params.setString(lookupStrings[19], t.getMysqlIncrementalID() + "");
        this.params.setString(lookupStrings[12], t.getSetID() + "");
        this.putTimeIncrementalCreated();
        this.putEncryption(t.getSetID());

    }

    public void initTemplateForTask() throws WebException
    {

        /**If a set is selected, fetch encryption parms.
         *
         */
        long setId = params.getLong(lookupStrings[12], -1L);

        if (setId != -1)
        {
            putEncryption(setId);
        }
        putTimeIncrementalCreated();


    }

    private void putEncryption(long setId) throws WebException
    {

        try
        {
            // The set is looked up by primary key for this host. If it uses encryption, two
            // template flags are added for the options page.
            if (PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host).isUsingEncryption())
            {

                data.getTemplateParams().put(lookupStrings[16], lookupStrings[15]);
                data.getTemplateParams().put(lookupStrings[14], lookupStrings[15]);

            }
        } catch (OMException omEx)
        {
            // A lookup failure becomes a WebException naming the host. A set that is not found
            // adds no flags and raises no error.
            throw new WebException(lookupStrings[17] + host.getHostName() + "");
        } catch (OMNotFoundException omnFEx)
        {
        }
    }

    protected void putTimeIncrementalCreated() throws WebException
    {
        // Runs only when the set, instance and incremental IDs are all present in the request
        // parameters.
        if (params.containsKey(lookupStrings[12]) &&
                params.containsKey(lookupStrings[18]) &&
                params.containsKey(lookupStrings[19]))
        {
            validateSet(false);
            validateMYSQLInstance(false);
            validateMYSQLIncremental(false);
            try
            {
                loadMYSQLInstance();
                loadMYSQLIncremental();
                data.getTemplateParams().put(lookupStrings[32],
                        mysqlIncremental.getIncremental().getTimeIncrementalCreated());
            } catch (WebDisplayErrorException wdee)
            {
            }

        }

    }

    public String getTaskOptionTemplateName()
    {
        return lookupStrings[13];
    }

    /**
     * Adds no checks of its own before a restore task is accepted.
     */
    public void validateTaskIsPossible()
    {
        return;
    }

    public void setTask(Task task)
    {
        this.task = (RestoreDBTask) task;

    }

    protected int[] getRequiredPermissions()
    {
        return RestoreDBTask.REQUIRED_PERMISSIONS;
    }

    /**
     * Returning false marks this task type as not saved by default.
     */
    protected boolean isDefaultSave()
    {
        return false;
    }

}
