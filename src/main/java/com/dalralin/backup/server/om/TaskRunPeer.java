/*
 * Stores task runs in one database table and reads them back, with static query, update and delete
 * helpers for the runs and their log messages. Loading the class runs the static block. That block
 * fills decodedStrings and the table and column names, then calls setup() to build every SQL text
 * the methods use. obj2Statement and rs2Obj move fields between BaseTaskRun and JDBC, splitting
 * each UUID into two longs and using SQL NULL for an absent link. The task itself is a serialized
 * blob read only by doGetTaskForTaskRun. Most operations come in pairs: one opens, closes and, for
 * writes, commits an embedded connection; the other works on the caller's connection and leaves it
 * open.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Peer subclass for the task-run table. The overrides (newObject, obj2Statement, rs2Obj, psSetPK
 * and the get* accessors) give Peer this table's texts and mappings. The static methods pass
 * either a TaskRun or a new TaskRunPeer to Peer's select helpers.
 */
public class TaskRunPeer
  extends com.dalralin.backup.server.om.Peer {

  private static final long serialVersionUID = 1L;

  /**
   * Class-wide logger. Each debug call below first checks isDebugEnabled, so its message is only
   * concatenated when debug output is on.
   */
  private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(TaskRunPeer.class.getName());


  /**
   * Set once by the static block before setup() runs. Every statement text below embeds it, so it
   * must have its value before setup() starts.
   */
  protected static String TABLE_NAME;

  /**
   * Unqualified column names, assigned by the static block's second loop. SELECT_STATEMENT lists
   * these forms and rs2Obj reads rows by them, so selected names and read labels match.
   * TASK_RUN_ID_COL is copied from decodedStrings[26], the same entry the log-message readers use
   * as their first column label.
   */
  protected static String TASK_RUN_ID_COL;
  protected static String SCHEDULED_TASK_ID_MOST_COL;
  protected static String SCHEDULED_TASK_ID_LEAST_COL;
  protected static String HOST_ID_MOST_COL;
  protected static String HOST_ID_LEAST_COL;
  protected static String TASK_NAME_COL;
  protected static String TASK_DESCRIPTION_COL;
  protected static String RUN_STATE_COL;
  protected static String STATUS_MESSAGE_COL;
  protected static String PROGRESS_COL;
  protected static String TIME_STARTED_COL;
  protected static String TIME_ENDED_COL;
  protected static String TASK_COL;
  protected static String RUN_BY_COL;
  protected static String CLUSTER_NODE_ID_MOST_COL;
  protected static String CLUSTER_NODE_ID_LEAST_COL;
  
  /**
   * Each of these joins TABLE_NAME with the matching *_COL name and is built in the last state of
   * the static block's second loop. INSERT_STATEMENT, COLUMNS and the conditions appended in
   * setup() use these qualified forms.
   */
  protected static String TASK_RUN_ID;
  protected static String SCHEDULED_TASK_ID_MOST;
  protected static String SCHEDULED_TASK_ID_LEAST;
  protected static String HOST_ID_MOST;
  protected static String HOST_ID_LEAST;
  protected static String TASK_NAME;
  protected static String TASK_DESCRIPTION;
  protected static String RUN_STATE;
  protected static String STATUS_MESSAGE;
  protected static String PROGRESS;
  protected static String TIME_STARTED;
  protected static String TIME_ENDED;
  protected static String TASK;
  protected static String RUN_BY;
  protected static String CLUSTER_NODE_ID_MOST;
  protected static String CLUSTER_NODE_ID_LEAST;

  
  /**
   * Replaced in setup() by a text that selects only TASK_RUN_ID from TABLE_NAME.
   * doGetByTaskRunFilter appends a filter to it, so it must be built before any filter query runs.
   */
  protected static String OPTIMIZED_FILTER_SELECT_STATEMENT  =  "";

  /**
   * Number of columns obj2Statement binds and COLUMNS holds; TASK_RUN_ID is not counted, because
   * inserts take the ID from generated keys. setup() sizes COLUMNS from this value. Adding a
   * stored column therefore means raising it, extending COLUMNS and binding the new position in
   * obj2Statement together.
   */
  protected static int numColumns                            = 15;
  /**
   * Filled in setup() in obj2Statement's binding order: COLUMNS[i] is the column for parameter
   * i+1. For example, COLUMNS[9] is TIME_STARTED, which obj2Statement binds at position 10.
   */
  protected static String[] COLUMNS                          = null;
  /**
   * WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE hold the same text from initSelectPKWhereClause, with
   * TASK_RUN_ID between two table entries. The UPDATE_* texts append WHERE_CLAUSE last, which is
   * why their callers bind taskRunID as the final parameter.
   */
  protected static String WHERE_CLAUSE                       = null;
  protected static String SELECT_PK_WHERE_CLAUSE             = null;
  /**
   * Private, unlike its neighbours, and read through getINSERT_STATEMENT. It lists the fifteen
   * COLUMNS names and not TASK_RUN_ID, so _doInsertPS reads the new ID back from getGeneratedKeys.
   */
  private static String INSERT_STATEMENT                     = null;
  protected static String UPDATE_STATEMENT                   = null;
  protected static String DELETE_STATEMENT                   = null;
  protected static String SELECT_STATEMENT                   = null;
  protected static String SELECT_PK_STATEMENT                = null;
  protected static String SELECT_ALL_HOST_ID_STATEMENT       = null;
  protected static String SELECT_ALL_TASK_ID_STATEMENT       = null;
  /**
   * The whole text is one table entry, assigned in setup(). doGetTaskLogMsgs binds only the
   * task-run ID, at position 1.
   */
  protected static String SELECT_TASK_LOG_MSGS_STATEMENT     = null;
  protected static String SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT                         = null;
  protected static String SELECT_ALL_FINISHED_TASK_ID_STATEMENT                                   = null;
  protected static String SELECT_ALL_TASK_RUN_STATE_STATEMENT                                     = null;
  /**
   * Detaches runs from a scheduled task by matching both scheduled-task ID halves.
   * doRemoveAllFromScheduledTask runs it and returns the number of rows changed.
   */
  protected static String SET_TASK_ID_NULL_STATEMENT                                              = null;
  protected static String SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT                                  = null;
  protected static String SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT                 = null;
  
  protected static String SELECT_LAST_STARTED_HOST_ID_STATEMENT                                   = null;
  protected static String SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT                         = null;
  protected static String SELECT_LAST_ENDED_HOST_ID_STATEMENT                                     = null;
  protected static String SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT                           = null;
  protected static String SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT                         = null;
  protected static String SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT               = null;
  protected static String SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT                           = null;
  protected static String SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT                 = null;
  /**
   * Selects only TASK_COL. rs2Obj never reads that column and SELECT_STATEMENT does not list it,
   * so the serialized task is loaded only through doGetTaskForTaskRun.
   */
  protected static String SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = null;
  protected static String DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT                               = null;
  protected static String DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT                           = null;
  /**
   * The three UPDATE_* texts name only their own column or columns before WHERE_CLAUSE. A caller
   * binds those values first and the task-run ID last.
   */
  protected static String UPDATE_PROGRESS_STATEMENT          = null;
  protected static String UPDATE_RUN_STATE_STATEMENT         = null;
  /**
   * Both unfinished-run texts filter on TIME_ENDED. obj2Statement writes TIMESTAMP NULL there for
   * a run with no end time.
   */
  protected static String SELECT_UNFINISHED_TASKS = null;
  protected static String SELECT_UNFINISHED_TASKS_BY_STATE = null;
  /**
   * Bound by doUpdateClusterNode: the node halves at 1 and 2, then the task-run ID at 3.
   */
  protected static String UPDATE_CLUSTER_NODE_ID_STATEMENT = null;
  protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT                          = null;
  protected static String SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT             = null;
  protected static String SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT   = null;
  protected static String SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT                  = null;
  protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT                     = null;
  protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT            = null;
  protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT                   = null;
  protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT          = null;

  /**
   * Public no-argument constructor. setup() and the multi-row queries create fresh instances to
   * hand to Peer's helpers.
   */
  public TaskRunPeer(){
  }

 
  /**
   * Builds the primary-key condition from table entries around TASK_RUN_ID. It reads TASK_RUN_ID,
   * so it yields a usable text only after the static block has set that name; setup() calls it for
   * both clause fields.
   */
  protected static String initSelectPKWhereClause(){
    StringBuffer sb = new StringBuffer(decodedStrings[79]);
    sb.append(TASK_RUN_ID).append(decodedStrings[63]);
    return sb.toString();
  }

  /**
   * Returns the same text as the primary-key condition. UPDATE_PROGRESS_STATEMENT,
   * UPDATE_RUN_STATE_STATEMENT and UPDATE_CLUSTER_NODE_ID_STATEMENT end with it, so their last
   * parameter is the task-run ID.
   */
  protected static String initWhereClause(){
    return initSelectPKWhereClause();
  }

  /**
   * The new TaskRun is built with ID -1L; rs2Obj overwrites the ID from the row when Peer fills
   * it.
   */
  protected BaseObject newObject() {
    return new TaskRun(-1L);
  } 

  /**
   * Binds a task run's fifteen stored fields to positions 1 to 15 in COLUMNS order, plus the
   * task-run ID at 16 when the statement has sixteen parameters. Each UUID link is split into its
   * most and least significant longs. When the has* flag is false, both halves become BIGINT NULL
   * instead, which rs2Obj reads back as no link. Serialization failure is thrown as SQLException,
   * so callers handle it like a database error.
   */
  protected void obj2Statement(BaseObject _peerObject,PreparedStatement ps)throws SQLException{
    BaseTaskRun peerObject = (BaseTaskRun)_peerObject;
    ByteArrayInputStream taskInputStream = null;
    // hasHost, not a null check on hostID, decides whether the host halves are bound. If hasHost
    // is true and hostID is null, the next line throws NullPointerException.
    if(peerObject.hasHost){
      ps.setLong(1, peerObject.hostID.getMostSignificantBits());
      ps.setLong(2, peerObject.hostID.getLeastSignificantBits());
    }else{
      ps.setNull(1, Types.BIGINT);
      ps.setNull(2, Types.BIGINT);
    }
    // Same pairing rule for the scheduled task: both halves bound, or both NULL.
    if(peerObject.hasScheduledTask){
      ps.setLong(3, peerObject.scheduledTaskID.getMostSignificantBits());
      ps.setLong(4, peerObject.scheduledTaskID.getLeastSignificantBits());
    }else{
      ps.setNull(3, Types.BIGINT);
      ps.setNull(4, Types.BIGINT);
    }
    // Strings and ints are bound directly; setString with a null value is passed on to the driver
    // as given.
    ps.setString(5, peerObject.getTaskName());
    ps.setString(6, peerObject.getTaskDescription());
    ps.setInt(7, peerObject.getRunState());
    ps.setString(8, peerObject.getStatusMessage());
    ps.setInt(9, peerObject.getProgress());

    // No null check here: a null start time raises NullPointerException, so every stored run needs
    // one. A Timestamp is built from the millisecond value because setTimestamp takes
    // java.sql.Timestamp.
    ps.setTimestamp(10, new Timestamp(peerObject.getTimeStarted().getTime()));
    // A run without an end time stores TIMESTAMP NULL. The unfinished-run queries built in setup()
    // filter on this column.
    if(peerObject.getTimeEnded() != null){
      ps.setTimestamp(11, new Timestamp(peerObject.getTimeEnded().getTime()));
    }
    else{
      ps.setNull(11, Types.TIMESTAMP);
    }
    
   
    // The task object is written with Java serialization into an in-memory buffer. The task and
    // everything it references must be Serializable. doGetTaskForTaskRun reverses this with
    // ObjectInputStream.
    try {
    
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(peerObject.getTask());
      taskInputStream = new ByteArrayInputStream(bos.toByteArray());
    } catch (Exception e) {
      // Any failure while serializing is logged with its cause, then rethrown as SQLException with
      // the same table entry as its message. The cause itself is not attached to the new
      // exception.
      logger.error(decodedStrings[25], e);
      throw new SQLException(decodedStrings[25]);
    }
    // available() on a ByteArrayInputStream is the number of unread bytes, here the full
    // serialized length. That length is passed to the driver as the stream length.
    ps.setBinaryStream(12, taskInputStream, taskInputStream.available());
    ps.setString(13, peerObject.getRunBy());
    // The cluster node follows the same NULL-pair rule as the host and scheduled task.
    // doUpdateClusterNode writes the same two columns on their own.
    if(peerObject.hasClusterNode){
        ps.setLong(14, peerObject.clusterNodeID.getMostSignificantBits());
        ps.setLong(15, peerObject.clusterNodeID.getLeastSignificantBits());
      }else{
        ps.setNull(14, Types.BIGINT);
        ps.setNull(15, Types.BIGINT);
      }
      // Asks the driver's parameter metadata for the count. Only a statement with exactly sixteen
      // parameters gets the task-run ID at position 16; with fifteen, as for an insert whose ID is
      // generated, nothing more is bound.
      if( ps.getParameterMetaData().getParameterCount() ==16){
        ps.setLong(16, peerObject.getTaskRunID());
      }
  }


  /**
   * Fills a task run from the current row by column label; the caller must already have positioned
   * the cursor. Each UUID link is read as two longs and becomes a UUID only when neither half was
   * SQL NULL; otherwise its has* flag is false. TASK_COL is not read. The object is passed to
   * markObjectSaved only after every field is set.
   */
  protected void rs2Obj(BaseObject _peerObject,ResultSet rs)throws OMException, SQLException {

    BaseTaskRun peerObject = (BaseTaskRun)_peerObject;
    
    // getLong returns 0 for SQL NULL, so the longs alone cannot tell NULL from a stored 0. The int
    // flags ending in 2 record wasNull() after each read, with 1 meaning NULL.
    long hostIDMost = 0;
    long hostIDLeast = 0;
    long scheduledTaskIDMost = 0;
    long scheduledTaskIDLeast = 0;
    long clusterNodeIDMost = 0;
    long clusterNodeIDLeast = 0;
    int clusterNodeIDMost2 = 0;
    int clusterNodeIDLeast2 = 0;
    long scheduledTaskIDMost2 = 0;
    long scheduledTaskIDLeast2 = 0;
    int hostIDMost2 = 0;
    int hostIDLeast2 = 0;
    
    // The ID comes from the row even when the object was created with another value, such as -1
    // from newObject.
    peerObject.setTaskRunID(rs.getLong(TASK_RUN_ID_COL));
    peerObject.setTaskName(rs.getString(TASK_NAME_COL));
    peerObject.setTaskDescription(rs.getString(TASK_DESCRIPTION_COL));
    peerObject.setRunState(rs.getInt(RUN_STATE_COL));
    peerObject.setStatusMessage(rs.getString(STATUS_MESSAGE_COL));
    peerObject.setProgress(rs.getInt(PROGRESS_COL));
    // getTimestamp returns null for a NULL column. An unfinished run therefore gets a null time
    // ended, which obj2Statement writes back as TIMESTAMP NULL.
    peerObject.setTimeStarted(rs.getTimestamp(TIME_STARTED_COL));
    peerObject.setTimeEnded(rs.getTimestamp(TIME_ENDED_COL));
    // The linked host object is set to null; only the host ID is taken from this row.
    peerObject.setHost(null);
    hostIDMost = rs.getLong(HOST_ID_MOST_COL);
    // wasNull() refers to the column read just before it, so it must directly follow each getLong
    // and come before the next read.
    hostIDMost2 = (rs.wasNull())?1:0;
    hostIDLeast = rs.getLong(HOST_ID_LEAST_COL);
    hostIDLeast2 = (rs.wasNull())?1:0;
    // Both halves must be non-null. A row with the most half set and the least half NULL gives
    // hasHost false.
    if(hostIDMost2 == 0 && hostIDLeast2 == 0){
      peerObject.hasHost = true;
      peerObject.hostID = new UUID(hostIDMost, hostIDLeast);
    }else{
      peerObject.hasHost = false;
    }
    
    peerObject.setScheduledTask(null);
    // scheduledTaskID is cleared before reading, so a NULL pair leaves it null rather than holding
    // an ID set before this call.
    peerObject.scheduledTaskID = null;
    scheduledTaskIDMost = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
    scheduledTaskIDMost2 = (rs.wasNull())?1:0;
    scheduledTaskIDLeast = rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
    scheduledTaskIDLeast2 = (rs.wasNull())?1:0;
    if(scheduledTaskIDMost2 == 0 && scheduledTaskIDLeast2 == 0){
      peerObject.hasScheduledTask = true;
      peerObject.scheduledTaskID = new UUID( scheduledTaskIDMost, scheduledTaskIDLeast);
    }else{
      peerObject.hasScheduledTask = false;
    }
    
    
    peerObject.setRunBy(rs.getString(RUN_BY_COL));
    // The linked cluster node object is cleared in the same way as the host and scheduled task
    // before its ID is read.
    peerObject.setClusterNode(null);
    clusterNodeIDMost = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
    clusterNodeIDMost2 = (rs.wasNull())?1:0;
    clusterNodeIDLeast = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
    clusterNodeIDLeast2 = (rs.wasNull())?1:0;
    if(clusterNodeIDMost2 == 0 && clusterNodeIDLeast2 == 0){
      peerObject.hasClusterNode = true;
       peerObject.clusterNodeID = new UUID(clusterNodeIDMost,clusterNodeIDLeast);
    }else{
      peerObject.hasClusterNode = false;
    }
    
   
    // Called last, so only a fully filled object is handed to markObjectSaved.
    markObjectSaved( _peerObject );
  }


  /**
   * Binds only the task-run ID, at position 1, for texts whose sole parameter is the primary key.
   */
  protected void psSetPK(BaseObject _peerObject,PreparedStatement ps) throws SQLException{
    BaseTaskRun peerObject = (BaseTaskRun)_peerObject;
    ps.setLong(1,peerObject.getTaskRunID());
  }


  /**
   * These accessors return this class's static texts and counts to Peer. DATABASE_NAME and
   * PRIMARYKEY are fields inherited from Peer.
   */
  protected String[] getCOLUMNS(){
    return COLUMNS;
  }

  protected String getDATABASE_NAME(){
    return DATABASE_NAME;
  }    

  protected String getDELETE_STATEMENT(){
    return DELETE_STATEMENT;
  }

  protected String getINSERT_STATEMENT(){
    return INSERT_STATEMENT;
  }

  
  protected int getNumColumns(){
    return numColumns;
  }
    
  protected String getPRIMARYKEY(){
    return PRIMARYKEY;
  }    

  protected String getSELECT_PK_STATEMENT(){
    return SELECT_PK_STATEMENT;
  }

  protected String getSELECT_STATEMENT(){
    return SELECT_STATEMENT;
  }


  protected String getTABLE_NAME(){
    return TABLE_NAME;
  }

  protected String getUPDATE_STATEMENT(){
    return UPDATE_STATEMENT;
  }

  protected String getWHERE_CLAUSE(){
    return WHERE_CLAUSE;
  }

  protected String getSELECT_PK_WHERE_CLAUSE(){
    return SELECT_PK_WHERE_CLAUSE;
  }

  /**
   * Inserts one run. It binds the fields with obj2Statement, executes, then reads the first
   * generated key and stores it as the task-run ID. Any SQLException, including a serialization
   * failure raised inside obj2Statement, becomes OMException. The generated-key result set is
   * closed in finally, and the object is marked saved only after its ID is set.
   */
  protected void _doInsertPS(BaseObject _peerObject, PreparedStatement ps) throws OMException{

    BaseTaskRun peerObject = (BaseTaskRun)_peerObject;
    ResultSet rs = null;
    try{
      obj2Statement(peerObject,ps);
      ps.executeUpdate();
      // The new ID is not part of the insert text, so it comes back through the driver's generated
      // keys.
      rs = ps.getGeneratedKeys();
      rs.next();

      // The key is taken from column 1 of the first generated-key row.
      peerObject.setTaskRunID(rs.getLong(1));
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[104],sqe);
    }finally{
      closeResultSet(rs);
    }
    markObjectSaved( _peerObject );
  }

  /**
   * Opens an embedded connection for one lookup and closes it in finally, with no commit because
   * it only reads. A connection failure becomes OMException. The same open, delegate and close
   * pattern recurs in the one-connection overloads below.
   */
  public static TaskRun doGetByPK(long id)throws OMException, OMNotFoundException {
    java.sql.Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetByPK(id,  conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1],sqe);
    }finally{
      closeConnection(conn);
    }
  }
  /**
   * Prepares SELECT_PK_STATEMENT on the caller's connection. Only the statement is closed here;
   * the connection stays open for the caller.
   */
  public static TaskRun doGetByPK(long id, java.sql.Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    TaskRun object = null;
    try{
      ps = Peer.prepareSelectStatement(conn,SELECT_PK_STATEMENT);
      return doGetByPKPS( id, ps);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[12], sqe);
    }finally{
      closePreparedStmt( ps );
    }
  }
  /**
   * Fetches one run through an already prepared primary-key statement, so one statement can serve
   * many IDs, as doGetByTaskRunFilter does. The TaskRun is created with the requested ID and
   * filled by _doSelect. Nothing here checks for a row, so any not-found result comes from
   * _doSelect.
   */
  private static TaskRun doGetByPKPS(long id, PreparedStatement ps) throws OMException, OMNotFoundException {
    TaskRun object = null;
    object = new TaskRun(id);
    if(logger.isDebugEnabled()){
      logger.debug(decodedStrings[5] + Long.toString((id)) + "");
    }
    try{
      // Binding position 1 on each call replaces the previous ID, which is what makes the
      // statement reusable.
      ps.setLong(1,id);
      _doSelect(object, ps);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[6], sqe);
    }
    return object;
  }
  /**
   * Builds every SQL text from the names the static block assigned, so it must run after them; the
   * static block calls it as its final step. The texts share table entries for their common parts.
   * The comments at each build give the parameter order its caller binds. _peerInstance is only
   * passed to Peer's init*Statement helpers.
   */
  protected static void setup(){
    TaskRunPeer _peerInstance = null;
      _peerInstance = new TaskRunPeer();
    // Position i here is obj2Statement's parameter i+1, so reordering these lines needs the same
    // change in obj2Statement's setter calls.
    COLUMNS = new String[numColumns];
    COLUMNS[0] = HOST_ID_MOST;
    COLUMNS[1] = HOST_ID_LEAST;
    COLUMNS[2] = SCHEDULED_TASK_ID_MOST;
    COLUMNS[3] = SCHEDULED_TASK_ID_LEAST;
    COLUMNS[4] = TASK_NAME;
    COLUMNS[5] = TASK_DESCRIPTION;
    COLUMNS[6] = RUN_STATE;
    COLUMNS[7] = STATUS_MESSAGE;
    COLUMNS[8] = PROGRESS;
    COLUMNS[9] = TIME_STARTED;
    COLUMNS[10] = TIME_ENDED;
    COLUMNS[11] = TASK;
    COLUMNS[12] = RUN_BY;
    COLUMNS[13] = CLUSTER_NODE_ID_MOST;
    COLUMNS[14] = CLUSTER_NODE_ID_LEAST;
    // Both clauses must exist before the UPDATE_* texts further down append WHERE_CLAUSE.
    WHERE_CLAUSE = initWhereClause();
    SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
    // Built by Peer's helpers from _peerInstance. COLUMNS and both clauses are already set when
    // these calls run.
    UPDATE_STATEMENT = initUpdateStatement(_peerInstance);
    DELETE_STATEMENT = initDeleteStatement(_peerInstance);


    //set up base supported Prepared Statements.
    StringBuffer sb = new StringBuffer(decodedStrings[74]);
    // SELECT_STATEMENT names fifteen unqualified columns, the ID plus fourteen others, separated
    // by entry 93 and without TASK_COL. These are exactly the labels rs2Obj reads. Most multi-row
    // queries below copy this text and append a condition.
    sb.append(TASK_RUN_ID_COL).append(decodedStrings[93]);
    sb.append(HOST_ID_MOST_COL).append(decodedStrings[93]);
    sb.append(HOST_ID_LEAST_COL).append(decodedStrings[93]);
    sb.append(SCHEDULED_TASK_ID_MOST_COL).append(decodedStrings[93]);
    sb.append(SCHEDULED_TASK_ID_LEAST_COL).append(decodedStrings[93]);
    sb.append(TASK_NAME_COL).append(decodedStrings[93]);
    sb.append(TASK_DESCRIPTION_COL).append(decodedStrings[93]);
    sb.append(RUN_STATE_COL).append(decodedStrings[93]);
    sb.append(STATUS_MESSAGE_COL).append(decodedStrings[93]);
    sb.append(PROGRESS_COL).append(decodedStrings[93]);
    sb.append(TIME_STARTED_COL).append(decodedStrings[93]);
    sb.append(TIME_ENDED_COL).append(decodedStrings[93]);
    sb.append(RUN_BY_COL).append(decodedStrings[93]);
    sb.append(CLUSTER_NODE_ID_MOST_COL).append(decodedStrings[93]);
    sb.append(CLUSTER_NODE_ID_LEAST_COL);
    // Entry 45 separates the column list from TABLE_NAME. The same entry sits between the selected
    // column and TABLE_NAME in the other single-column selects below.
    sb.append(decodedStrings[45]);
    sb.append(TABLE_NAME);
    SELECT_STATEMENT = sb.toString();

    // Selects only TASK_RUN_ID. doGetByTaskRunFilter appends the filter and its order clause, then
    // loads each full row by primary key.
    OPTIMIZED_FILTER_SELECT_STATEMENT = decodedStrings[76] + TASK_RUN_ID + decodedStrings[68] + TABLE_NAME;

    // Columns appear in COLUMNS order without TASK_RUN_ID, matching obj2Statement's positions 1 to
    // 15.
    INSERT_STATEMENT = decodedStrings[71] + TABLE_NAME + decodedStrings[94] 
                    + HOST_ID_MOST + decodedStrings[93] 
                    + HOST_ID_LEAST + decodedStrings[93] 
                    + SCHEDULED_TASK_ID_MOST + decodedStrings[93] 
                    + SCHEDULED_TASK_ID_LEAST + decodedStrings[93] 
                    + TASK_NAME + decodedStrings[93] 
                    + TASK_DESCRIPTION + decodedStrings[93] 
                    + RUN_STATE + decodedStrings[93] 
                    + STATUS_MESSAGE + decodedStrings[93] 
                    + PROGRESS + decodedStrings[93] 
                    + TIME_STARTED + decodedStrings[93] 
                    + TIME_ENDED + decodedStrings[93] 
                    + TASK + decodedStrings[93] 
                    + RUN_BY + decodedStrings[93] 
                    + CLUSTER_NODE_ID_MOST + decodedStrings[93] 
                    + CLUSTER_NODE_ID_LEAST
                    + decodedStrings[82];
    
    // SELECT_PK_STATEMENT comes from Peer. doGetByPKPS binds the task-run ID to it at position 1,
    // including when doGetByTaskRunFilter reuses it.
    SELECT_PK_STATEMENT = initSelectPKStatement(_peerInstance);
    // Each query from here copies SELECT_STATEMENT into a fresh buffer, so SELECT_STATEMENT itself
    // keeps its plain form.
    sb = new StringBuffer(SELECT_STATEMENT);
    // Bound by doGetAllHost: host most bits at 1 and least bits at 2. TIME_STARTED with entry 30
    // closes the text.
    sb.append(" ").append(decodedStrings[79]).append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[69]);
    sb.append(TIME_STARTED).append(decodedStrings[30]);
    SELECT_ALL_HOST_ID_STATEMENT = sb.toString();
    //get all finished task runs by task name and host
    sb = new StringBuffer(SELECT_STATEMENT);
    sb.append(" ").append(decodedStrings[79]);
    // The literal 1 is written into the text as the RUN_STATE value, so it is not a parameter.
    // doGetByFinishedTaskNameHost binds the task name at 1 and the host halves at 2 and 3.
    sb.append( RUN_STATE).append(decodedStrings[97]).append(1);
    sb.append(decodedStrings[58]);
    sb.append(decodedStrings[84]);
    sb.append(TASK_NAME).append("");
    sb.append(decodedStrings[91]);
    sb.append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[69]);
    sb.append(TIME_ENDED).append(decodedStrings[30]);
    SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
    
    //get all by RunState
    sb = new StringBuffer(SELECT_STATEMENT);
    // Bound by doGetAllByRunState with the run state at position 1; TIME_ENDED with entry 30
    // closes the text.
    sb.append(" ").append(decodedStrings[79]).append(RUN_STATE).append(decodedStrings[69]);
    sb.append(TIME_ENDED).append(decodedStrings[30]);
    SELECT_ALL_TASK_RUN_STATE_STATEMENT = sb.toString();
        
    //get all task id as part of run history
    sb = new StringBuffer(SELECT_STATEMENT);
    // Bound by doGetAllByTask with the scheduled-task halves at 1 and 2; TIME_STARTED with entry
    // 30 closes it.
    sb.append(" ").append(decodedStrings[79]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[69]);
    sb.append(TIME_STARTED).append(decodedStrings[30]);
    SELECT_ALL_TASK_ID_STATEMENT = sb.toString();
    
    //get all task id as part of run history by run state
    sb = new StringBuffer(SELECT_STATEMENT);
    // Bound by doGetAllByTaskAndRunState: scheduled-task most bits at 1, least bits at 2, then the
    // run state at 3.
    sb.append(" ").append(decodedStrings[79]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[32]).append(RUN_STATE).append(decodedStrings[63]);
    SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = sb.toString();
    
    //get all task id as part of run history by run state and not same TaskRun object
    sb = new StringBuffer(SELECT_STATEMENT);
    sb.append(" ").append(decodedStrings[79]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    // Same condition as the text above plus TASK_RUN_ID with entry 85.
    // doGetAllByTaskAndRunStateNotSameTaskRun binds the given run's ID at position 4.
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[32]).append(RUN_STATE).append(decodedStrings[32]).append(TASK_RUN_ID).append(decodedStrings[85]);
    SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = sb.toString();
    
    //set Task to be null
    sb = new StringBuffer(decodedStrings[90]);
    // Starts with entry 90, the same prefix the UPDATE_* texts use. It names both scheduled-task
    // columns, with entries 70 and 80, and then again after entry 79 as the condition. Only that
    // condition has bound values: the scheduled-task halves at 1 and 2.
    sb.append(TABLE_NAME).append(" ").append(decodedStrings[62]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[70]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[80]).append(decodedStrings[79]);
    sb.append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[89]);
    SET_TASK_ID_NULL_STATEMENT = sb.toString();
    
    //get all finished task id as part of run history
    sb = new StringBuffer(SELECT_STATEMENT);
    // TIME_ENDED with entry 75 comes first, then the scheduled-task halves.
    // doGetFinishedByScheduledTask binds those halves at 1 and 2.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[75]).append(decodedStrings[58]);
    sb.append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[69]);
    sb.append(TIME_ENDED).append(decodedStrings[30]);
    SELECT_ALL_FINISHED_TASK_ID_STATEMENT = sb.toString();
    
    
    //get last started task by Host
    sb = new StringBuffer(SELECT_STATEMENT);
    // TIME_STARTED is followed by an inner part that names TIME_STARTED and TABLE_NAME again and
    // carries the host condition. The two host halves, bound at 1 and 2 by doGetLastStartedByHost,
    // belong to that inner part. The tail with TIME_STARTED, TASK_RUN_ID and TIME_ENDED recurs,
    // with the time columns swapped, in every last-started and last-ended text below.
    sb.append(" ").append(decodedStrings[79]).append(TIME_STARTED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_STARTED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_STARTED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_ENDED).append(decodedStrings[87]);
    SELECT_LAST_STARTED_HOST_ID_STATEMENT = sb.toString();
    
    //get last ended task by Host
    sb = new StringBuffer(SELECT_STATEMENT);
    // Mirror of the last-started host text with TIME_ENDED and TIME_STARTED swapped.
    // doGetLastEndedByHost binds the host halves at 1 and 2 and keeps only the first row.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_ENDED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_ENDED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_STARTED).append(decodedStrings[87]);
    SELECT_LAST_ENDED_HOST_ID_STATEMENT = sb.toString();
    
    //get last started task by Task name and Host
    sb = new StringBuffer(SELECT_STATEMENT);
    // Adds TASK_NAME ahead of the host columns in the inner part. doGetLastStartedByTaskNameHost
    // therefore binds the name at 1 and the host halves at 2 and 3.
    sb.append(" ").append(decodedStrings[79]).append(TIME_STARTED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_STARTED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(TASK_NAME).append(decodedStrings[32]).append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_STARTED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_ENDED).append(decodedStrings[87]);
    SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
    
    //get last ended task by Task name and Host
    sb = new StringBuffer(SELECT_STATEMENT);
    // Same binding order as the last-started task-name text (name, host most, host least); used by
    // doGetLastEndedByTaskNameHost.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_ENDED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(TASK_NAME).append(decodedStrings[32]).append(HOST_ID_MOST).append(decodedStrings[32]);
    sb.append(HOST_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_ENDED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_STARTED).append(decodedStrings[87]);
    SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
    
    
    //delete all TaskRuns using host id
    sb = new StringBuffer(decodedStrings[61]);
    // Starts with entry 61, the prefix the log-message delete below also uses. doDeleteAllByHost
    // binds the host halves at 1 and 2 and returns the row count.
    sb.append(TABLE_NAME).append(decodedStrings[39]).append(HOST_ID_MOST);
    sb.append(decodedStrings[32]).append(HOST_ID_LEAST).append(decodedStrings[77]).append("");
    DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = sb.toString();
    
    //delete all Task Log MSg using host id
    sb = new StringBuffer(decodedStrings[61]);
    // Targets the table named by entry 28, which doGetTaskLogMsgsByLevels also reads. It matches
    // entry 26 against TASK_RUN_ID_COL taken from TABLE_NAME rows for the host. Because the IDs
    // come from TABLE_NAME, running it after doDeleteAllByHost for the same host finds no runs, so
    // this delete must come first. The host halves are bound at 1 and 2.
    sb.append(decodedStrings[28]).append(decodedStrings[39]);
    sb.append(decodedStrings[26]).append(decodedStrings[35]);
    sb.append(decodedStrings[86]).append(TASK_RUN_ID_COL).append(decodedStrings[45]);
    sb.append(TABLE_NAME).append(decodedStrings[39]);
    sb.append(HOST_ID_MOST).append(decodedStrings[32]).append(HOST_ID_LEAST);
    sb.append(decodedStrings[77]).append(decodedStrings[72]).append(decodedStrings[78]).append("");
    DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = sb.toString();
    
    //Select last started by Scheduled Task Id( most, least )
    sb = new StringBuffer(SELECT_STATEMENT);
    // Same inner-part shape as the host version, using the scheduled-task halves.
    // doGetLastStartedByScheduledTask binds them at 1 and 2.
    sb.append(" ").append(decodedStrings[79]).append(TIME_STARTED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_STARTED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_STARTED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_ENDED).append(decodedStrings[87]);
    SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
    
    //Select last ended by Scheduled Task Id( most, least )
    sb = new StringBuffer(SELECT_STATEMENT);
    // The ended-time counterpart; doGetLastEndedByScheduledTask binds the scheduled-task halves at
    // 1 and 2.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_ENDED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_ENDED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_STARTED).append(decodedStrings[87]);
    SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
    
    
    //Select last started by Task name and Scheduled Task Id( most, least )
    sb = new StringBuffer(SELECT_STATEMENT);
    // doGetLastStartedByTaskNameScheduledTask binds the task name at 1 and the scheduled-task
    // halves at 2 and 3.
    sb.append(" ").append(decodedStrings[79]).append(TIME_STARTED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_STARTED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(TASK_NAME).append(decodedStrings[32]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_STARTED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_ENDED).append(decodedStrings[87]);
    SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
    
    
    //Select last Ended by Task name and Scheduled Task Id( most, least )
    sb = new StringBuffer(SELECT_STATEMENT);
    // doGetLastEndedByTaskNameScheduledTask binds the same three values in the same order.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[66]);
    sb.append(decodedStrings[60]).append(TIME_ENDED).append(decodedStrings[65]);
    sb.append(TABLE_NAME).append(decodedStrings[67]).append(TASK_NAME).append(decodedStrings[32]).append(SCHEDULED_TASK_ID_MOST).append(decodedStrings[32]);
    sb.append(SCHEDULED_TASK_ID_LEAST).append(decodedStrings[63]);
    sb.append(decodedStrings[27]).append(decodedStrings[40]).append(TIME_ENDED).append(decodedStrings[64]);
    sb.append(TASK_RUN_ID).append(decodedStrings[64]);
    sb.append(TIME_STARTED).append(decodedStrings[87]);
    SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
    
    //Select Unfinished Tasks
    
    sb = new StringBuffer(SELECT_STATEMENT);
    // A condition on TIME_ENDED only, with no parameter; doGetAllUnfinished binds nothing.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[96]).append(decodedStrings[27]);
    SELECT_UNFINISHED_TASKS = sb.toString();
    
    //Select Unfinished Tasks by State
    
    sb = new StringBuffer(SELECT_STATEMENT);
    // Adds RUN_STATE to the TIME_ENDED condition; doGetAllUnfinishedByState binds the state at
    // position 1.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[73]);
    sb.append(RUN_STATE).append(decodedStrings[59]).append(decodedStrings[27]);
    SELECT_UNFINISHED_TASKS_BY_STATE = sb.toString();
    
    //select task for TaskRun
    SELECT_TASK_BY_TASK_RUN_ID_STATEMENT =   decodedStrings[74] + TASK_COL + decodedStrings[45] + TABLE_NAME + decodedStrings[39] + TASK_RUN_ID + decodedStrings[63];
    
    //select all Task log msgs
    SELECT_TASK_LOG_MSGS_STATEMENT =  decodedStrings[92];
    
    
    //Update Progress
    UPDATE_PROGRESS_STATEMENT = decodedStrings[90]  + TABLE_NAME + decodedStrings[88] + PROGRESS + decodedStrings[77] + WHERE_CLAUSE;
    
    //update RUN_STATE
    UPDATE_RUN_STATE_STATEMENT = decodedStrings[90]  + TABLE_NAME + decodedStrings[88] + RUN_STATE + decodedStrings[77] + WHERE_CLAUSE;
    
    //update CLUSTER_NODE_ID
    UPDATE_CLUSTER_NODE_ID_STATEMENT = decodedStrings[90]  + TABLE_NAME + decodedStrings[88] + CLUSTER_NODE_ID_MOST + decodedStrings[83] + CLUSTER_NODE_ID_LEAST + decodedStrings[77] + WHERE_CLAUSE;
    
    // Same shape as SET_TASK_ID_NULL_STATEMENT, using the cluster-node columns.
    // doRemoveAllFromClusterNode binds the node halves at 1 and 2.
    sb = new StringBuffer(decodedStrings[90]);
    sb.append(TABLE_NAME).append(" ").append(decodedStrings[62]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[70]);
    sb.append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[80]).append(decodedStrings[79]);
    sb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[32]);
    sb.append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[89]);
    SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = sb.toString();
    
    
    
    //Select Unfinished Tasks from cluster node
    
    sb = new StringBuffer(SELECT_STATEMENT);
    // TIME_ENDED condition plus the cluster node. doGetAllUnfinishedByClusterNode binds the node
    // halves at 1 and 2.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[96]).append(decodedStrings[58]);
    sb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[32]);
    sb.append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[59]).append("");
    SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = sb.toString();
    
    //Select Unfinished Tasks by State and cluster node id
    sb = new StringBuffer(SELECT_STATEMENT);
    // Run state first, then the node halves: doGetAllUnfinishedByStateAndClusterNode binds them at
    // 1, 2 and 3.
    sb.append(" ").append(decodedStrings[79]).append(TIME_ENDED).append(decodedStrings[73]);
    sb.append(RUN_STATE).append(decodedStrings[59]).append(decodedStrings[58]);
    sb.append(CLUSTER_NODE_ID_MOST).append(decodedStrings[32]);
    sb.append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[59]).append(decodedStrings[27]);
    SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = sb.toString();
    
    //Select All by Cluster Node
    sb = new StringBuffer(SELECT_STATEMENT);
    // No time condition. doGetAllClusterNode binds the node halves at 1 and 2.
    sb.append(" ").append(decodedStrings[79]).append(CLUSTER_NODE_ID_MOST).append(decodedStrings[32]);
    sb.append(CLUSTER_NODE_ID_LEAST).append(decodedStrings[59]).append("");
    SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = sb.toString();
    
    // DELETE ALL TASK RUNS OLDER THAN N days
    sb = new StringBuffer(decodedStrings[81]); 
    sb.append(TABLE_NAME).append(decodedStrings[67]);
    sb.append(TIME_ENDED).append(decodedStrings[95]);
    DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = sb.toString();
    
    // Selects TASK_RUN_ID, with TIME_ENDED followed by entry 95 and one timestamp parameter.
    // doDeleteAllOlderThan reads the result by index 1; doGetTaskRunIDsOlderThan reads it by the
    // label TASK_RUN_ID_COL.
    sb = new StringBuffer(decodedStrings[74]);
    sb.append(TASK_RUN_ID).append(decodedStrings[45]);
    sb.append(TABLE_NAME).append(decodedStrings[67]);
    sb.append(TIME_ENDED).append(decodedStrings[95]);
    SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = sb.toString();
    
    
    // DELETE ALL TASK RUNS BY HOST OLDER THAN N days
    sb = new StringBuffer(decodedStrings[81]); 
    sb.append(TABLE_NAME).append(decodedStrings[67]);
    sb.append(TIME_ENDED).append(decodedStrings[95]);
    sb.append(decodedStrings[58]).append(HOST_ID_MOST).append(decodedStrings[77]);
    sb.append(decodedStrings[58]).append(HOST_ID_LEAST).append(decodedStrings[77]);
    DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = sb.toString();
    
    // Adds both host columns to the age condition. doDeleteAllOlderThanByHost and
    // doGetTaskRunIDsOlderThanByHost bind the cutoff at 1 and the host halves at 2 and 3.
    sb = new StringBuffer(decodedStrings[74]);
    sb.append(TASK_RUN_ID).append(decodedStrings[45]);
    sb.append(TABLE_NAME).append(decodedStrings[67]);
    sb.append(TIME_ENDED).append(decodedStrings[95]);
    sb.append(decodedStrings[58]).append(HOST_ID_MOST).append(decodedStrings[77]);
    sb.append(decodedStrings[58]).append(HOST_ID_LEAST).append(decodedStrings[77]);
    SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = sb.toString();
        
    }

  /**
   * Pages all runs of one host. It opens an embedded connection, delegates, and closes it without
   * a commit.
   */
  public static Records doGetAllHost(Host host, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllHost(host, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the host's ID halves. _doMultipleSelect, given a fresh TaskRunPeer, turns rows from
   * startIndex into at most numRecords records. A null host or host ID raises
   * NullPointerException, which passes through because only SQLException is caught.
   */
  public static Records doGetAllHost(Host host, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[57], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages runs with no end time on a new embedded connection.
   */
  public static Records doGetAllUnfinished(int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllUnfinished(conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Nothing to bind; all the filtering is in SELECT_UNFINISHED_TASKS.
   */
  public static Records doGetAllUnfinished(Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS);
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[41], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Unfinished runs in one run state, on its own connection.
   */
  public static Records doGetAllUnfinishedByState(int runState, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllUnfinishedByState(runState, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * The run state is the only parameter, at position 1.
   */
  public static Records doGetAllUnfinishedByState(int runState, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_STATE);
      ps.setInt(1, runState);
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[98], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Reads the latest-started run of one host on its own connection.
   */
  public static TaskRun doGetLastStartedByHost(Host host) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastStartedByHost(host, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Unlike the other last-* lookups, this one fills a single TaskRun with _doSelect instead of
   * taking the first record of a one-row page. It also logs the SQLException before wrapping it.
   * The object starts with ID -1 and takes its real ID from the row.
   */
  public static TaskRun doGetLastStartedByHost(Host host, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    TaskRun object = new TaskRun(-1L);
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_HOST_ID_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      _doSelect(object, ps);
    }catch(SQLException sqe){
      logger.error(sqe);
      throw new OMException(decodedStrings[13], sqe);
    }finally{
      closePreparedStmt(ps);
    }
    return object;
  }

  /**
   * Latest-started run for a task name on one host, on its own connection.
   */
  public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastStartedByTaskNameHost(taskName, host, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the task name, then the host halves, in the order
   * SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT expects. Like doGetLastStartedByHost, it fills
   * one object through _doSelect.
   */
  public static TaskRun doGetLastStartedByTaskNameHost(String taskName, Host host, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    TaskRun object = new TaskRun(-1L);
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT);
      ps.setString(1, taskName);
      ps.setLong(2, host.getHostID().getMostSignificantBits());
      ps.setLong(3, host.getHostID().getLeastSignificantBits());
      _doSelect(object, ps);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[16], sqe);
    }finally{
      closePreparedStmt(ps);
    }
    return object;
  }

  /**
   * Latest-ended run of one host, on its own connection.
   */
  public static TaskRun doGetLastEndedByHost(Host host) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastEndedByHost(host, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Requests a page of one record starting at 0 and returns element 0, so only the first row of
   * the result counts.
   */
  public static TaskRun doGetLastEndedByHost(Host host, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_HOST_ID_STATEMENT);
      ps.setLong(1, host.getHostID().getMostSignificantBits());
      ps.setLong(2, host.getHostID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[101], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Latest-ended run for a task name on one host, on its own connection.
   */
  public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastEndedByTaskNameHost(taskName, host, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds name, host most bits, host least bits, then keeps element 0 of a one-record page.
   */
  public static TaskRun doGetLastEndedByTaskNameHost(String taskName, Host host, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT);
      ps.setString(1, taskName);
      ps.setLong(2, host.getHostID().getMostSignificantBits());
      ps.setLong(3, host.getHostID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[103], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Latest-started run of one scheduled task, on its own connection.
   */
  public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastStartedByScheduledTask(task, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the scheduled-task halves and keeps the first record of a one-record page. task must be
   * non-null with an ID.
   */
  public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[99], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Latest-started run with a given task name under one scheduled task, on its own connection.
   */
  public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastStartedByTaskNameScheduledTask(taskName, task, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the name at 1 and the scheduled-task halves at 2 and 3, then keeps the first record.
   */
  public static TaskRun doGetLastStartedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
      ps.setString(1, taskName);
      ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[48], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Latest-ended run of one scheduled task, on its own connection.
   */
  public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastEndedByScheduledTask(task, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Same binding and one-record page as the last-started scheduled-task lookup, using the
   * ended-time text.
   */
  public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[21], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Latest-ended run with a given task name under one scheduled task, on its own connection.
   */
  public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLastEndedByTaskNameScheduledTask(taskName, task, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds name, then scheduled-task halves, and returns element 0 of a one-record page.
   */
  public static TaskRun doGetLastEndedByTaskNameScheduledTask(String taskName, ScheduledTask task, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
      ps.setString(1, taskName);
      ps.setLong(2, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(3, task.getScheduledTaskID().getLeastSignificantBits());
      return (TaskRun) _doMultipleSelect(new TaskRunPeer(), ps, 0, 1).get(0);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[4], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages finished runs for a task name on one host, on its own connection.
   */
  public static Records doGetByFinishedTaskNameHost(String taskName, Host host, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetByFinishedTaskNameHost(taskName, host, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Only three parameters are bound, because the run-state value for "finished" is written into
   * the text in setup().
   */
  public static Records doGetByFinishedTaskNameHost(String taskName, Host host, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT);
      ps.setString(1, taskName);
      ps.setLong(2, host.getHostID().getMostSignificantBits());
      ps.setLong(3, host.getHostID().getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[17], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages finished runs of one scheduled task, on its own connection.
   */
  public static Records doGetFinishedByScheduledTask(ScheduledTask task, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetFinishedByScheduledTask(task, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the scheduled-task halves at 1 and 2. "Finished" here is the TIME_ENDED condition built
   * in setup(), not a run state.
   */
  public static Records doGetFinishedByScheduledTask(ScheduledTask task, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_FINISHED_TASK_ID_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[24], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages the whole run history of one scheduled task, on its own connection.
   */
  public static Records doGetAllByTask(ScheduledTask task, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllByTask(task, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the scheduled-task halves at 1 and 2; there is no state or time filter.
   */
  public static Records doGetAllByTask(ScheduledTask task, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[18], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Reads all log messages of one run on its own connection. With none, the result is an empty
   * Records rather than an exception.
   */
  public static Records doGetTaskLogMsgs(long taskRunID) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetTaskLogMsgs(taskRunID, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Builds TaskLogMsg objects by hand from each row instead of going through Peer. Each row gives
   * two longs, an int, a timestamp and a string, read by table-entry labels; the first label is
   * the same entry used for TASK_RUN_ID_COL. The result set and statement are closed in finally;
   * the connection stays open.
   */
  public static Records doGetTaskLogMsgs(long taskRunID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    Records records = new Records();
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_TASK_LOG_MSGS_STATEMENT);
      ps.setLong(1, taskRunID);
      rs = ps.executeQuery();
      // Every row is kept; this method does no paging.
      while(rs.next()){
        records.add(new TaskLogMsg(rs.getLong(decodedStrings[26]), rs.getLong(decodedStrings[34]), rs.getInt(decodedStrings[36]),
            rs.getTimestamp(decodedStrings[38]), rs.getString(decodedStrings[37])));
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[52], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return records;
  }

  /**
   * Converts one level into a set of levels with TaskLogMsg.getThresholdForLevel, then delegates
   * to doGetTaskLogMsgsByLevels.
   */
  public static Records doGetTaskLogMsgsByThreshold(long taskRunID, int level, boolean sortOrder) throws OMException {
    return doGetTaskLogMsgsByLevels(taskRunID, TaskLogMsg.getThresholdForLevel(level), sortOrder);
  }

  /**
   * Opens an embedded connection for the level query and closes it in finally.
   */
  public static Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortOrder) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetTaskLogMsgsByLevels(taskRunID, levels, sortOrder, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Builds its SQL on each call because the set of levels varies. The levels are written into the
   * text as integers after entry 36, the same label later read as each message's int field; only
   * the task-run ID is bound. sortOrder picks entry 30 or entry 33 for the tail after the
   * timestamp label. Entry 30 is the tail doGetLogMessagesByTaskRunFilter always uses.
   */
  public static Records doGetTaskLogMsgsByLevels(long taskRunID, int[] levels, boolean sortOrder, Connection conn) throws OMException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    Records records = new Records();
    try{
      StringBuffer sb = new StringBuffer(decodedStrings[29]);
      sb.append(decodedStrings[28]);
      sb.append(decodedStrings[39]);
      sb.append(decodedStrings[26]);
      sb.append(decodedStrings[32]);
      sb.append(decodedStrings[36]);
      sb.append(decodedStrings[35]);
      // Each level goes through StringBuffer.append(int), so only its decimal digits, and a minus
      // sign for negative values, enter the text.
      for(int i = 0; i < levels.length; i++){
        if(i > 0){
          sb.append("");
        }
        sb.append(levels[i]);
      }
      sb.append(decodedStrings[27]);
      sb.append(decodedStrings[27]);
      sb.append(decodedStrings[40]);
      sb.append(decodedStrings[38]);
      if(sortOrder){
        sb.append(decodedStrings[30]);
      }else{
        sb.append(decodedStrings[33]);
      }
      // A new statement is prepared on every call, since the text depends on levels and sortOrder.
      ps = Peer.prepareSelectStatement(conn, sb.toString());
      ps.setLong(1, taskRunID);
      rs = ps.executeQuery();
      while(rs.next()){
        records.add(new TaskLogMsg(rs.getLong(decodedStrings[26]), rs.getLong(decodedStrings[34]), rs.getInt(decodedStrings[36]),
            rs.getTimestamp(decodedStrings[38]), rs.getString(decodedStrings[37])));
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[31], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return records;
  }

  /**
   * Pages runs in one run state, on its own connection.
   */
  public static Records doGetAllByRunState(int runState, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllByRunState(runState, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * The run state is bound at 1; rows follow TIME_ENDED with entry 30, as built in setup().
   */
  public static Records doGetAllByRunState(int runState, Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_STATE_STATEMENT);
      ps.setInt(1, runState);
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[51], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Detaches all runs from a scheduled task, commits on the embedded connection, then closes it.
   * Returns the number of rows changed. If the update throws, the commit is skipped and the
   * connection is only closed.
   */
  public static int doRemoveAllFromScheduledTask(ScheduledTask task) throws OMException {
    Connection conn = null;
    int removed;
    try{
      conn = DataEngine.getEmbeddedConnection();
      removed = doRemoveAllFromScheduledTask(task, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
    return removed;
  }

  /**
   * Runs SET_TASK_ID_NULL_STATEMENT through prepareSelectStatement, the same helper the queries
   * use, and returns executeUpdate's count. The caller commits.
   */
  public static int doRemoveAllFromScheduledTask(ScheduledTask task, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SET_TASK_ID_NULL_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      return ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[109], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages runs of a scheduled task in one state, leaving out a given run, on its own connection.
   */
  public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun, int startIndex,
      int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllByTaskAndRunStateNotSameTaskRun(task, runState, taskRun, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * taskRun must be non-null. Its ID is bound at 4 after the scheduled-task halves and the run
   * state.
   */
  public static Records doGetAllByTaskAndRunStateNotSameTaskRun(ScheduledTask task, int runState, TaskRun taskRun,
      Connection conn, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      ps.setInt(3, runState);
      ps.setLong(4, taskRun.getTaskRunID());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[11], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages runs of one scheduled task in one run state, on its own connection.
   */
  public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllByTaskAndRunState(task, runState, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds scheduled-task most bits, least bits, then the state, matching
   * SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT.
   */
  public static Records doGetAllByTaskAndRunState(ScheduledTask task, int runState, Connection conn, int startIndex, int numRecords)
      throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT);
      ps.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
      ps.setLong(2, task.getScheduledTaskID().getLeastSignificantBits());
      ps.setInt(3, runState);
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[11], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Sets one run's progress and commits. A SQLException from connecting or committing becomes
   * OMException, and a failed update skips the commit.
   */
  public static void doUpdateProgress(long taskRunID, int progress) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      doUpdateProgress(taskRunID, progress, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[19], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Progress is bound at 1 and the ID at 2, because WHERE_CLAUSE ends the text. Zero rows changed
   * means no run has that ID, which is reported with the exception from Peer.getOMNFE().
   */
  public static void doUpdateProgress(long taskRunID, int progress, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, UPDATE_PROGRESS_STATEMENT);
      ps.setInt(1, progress);
      ps.setLong(2, taskRunID);
      if(ps.executeUpdate() < 1){
        throw Peer.getOMNFE();
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[114], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Sets one run's run state and commits, with the same error handling as doUpdateProgress.
   */
  public static void doUpdateRunState(long taskRunID, int runState) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      doUpdateRunState(taskRunID, runState, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[42], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * The state is bound at 1 and the ID at 2. Zero rows changed gives the Peer.getOMNFE()
   * exception.
   */
  public static void doUpdateRunState(long taskRunID, int runState, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, UPDATE_RUN_STATE_STATEMENT);
      ps.setInt(1, runState);
      ps.setLong(2, taskRunID);
      if(ps.executeUpdate() < 1){
        throw Peer.getOMNFE();
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[123], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Adds one log message and commits. A failure to connect or commit carries the same message
   * entry as the insert itself.
   */
  public static void appendLogMessage(long taskRunID, int level, long time, String message) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      appendLogMessage(taskRunID, level, time, message, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[2], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Uses conn.prepareStatement directly with the insert text from entry 54. It binds the task-run
   * ID at 1, the level at 2, the time at 3 as a Timestamp from epoch milliseconds, and the message
   * at 4. The row count is not checked.
   */
  public static void appendLogMessage(long taskRunID, int level, long time, String message, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = conn.prepareStatement(decodedStrings[54]);
      ps.setLong(1, taskRunID);
      ps.setInt(2, level);
      ps.setTimestamp(3, new Timestamp(time));
      ps.setString(4, message);
      ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[2], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Deletes one run row and commits. Its log messages need deleteLogMessages separately.
   */
  public static void deleteTaskRun(long taskRunID) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      deleteTaskRun(taskRunID, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[20], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * DELETE_STATEMENT comes from Peer and takes the ID as its only parameter. The result of
   * execute() is ignored, so an ID with no row passes without error.
   */
  public static void deleteTaskRun(long taskRunID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = conn.prepareStatement(DELETE_STATEMENT);
      ps.setLong(1, taskRunID);
      ps.execute();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[20], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Deletes all log messages of one run, commits, and returns how many rows were removed.
   */
  public static int deleteLogMessages(long taskRunID) throws OMException {
    Connection conn = null;
    int deleted;
    try{
      conn = DataEngine.getEmbeddedConnection();
      deleted = deleteLogMessages(taskRunID, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[49], sqe);
    }finally{
      closeConnection(conn);
    }
    return deleted;
  }

  /**
   * Uses the delete text from entry 50, binds the ID at 1, and returns executeUpdate's count; the
   * caller commits.
   */
  public static int deleteLogMessages(long taskRunID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = conn.prepareStatement(decodedStrings[50]);
      ps.setLong(1, taskRunID);
      return ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[49], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Filter-based paging of whole runs, on its own connection.
   */
  public static Records doGetByTaskRunFilter(TaskRunFilter filter, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetByTaskRunFilter(filter, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Two-stage paging over a filter. OPTIMIZED_FILTER_SELECT_STATEMENT, with the filter and its
   * order clause, lists the matching IDs; each ID on the page is then loaded whole through one
   * reused primary-key statement. startIndex is zero-based while ResultSet rows start at 1, hence
   * absolute(startIndex + 1). Example: startIndex 20 and numRecords 10 over 57 matches reads rows
   * 21 to 30 and reports 57 in total.
   */
  public static Records doGetByTaskRunFilter(TaskRunFilter filter, Connection conn, int startIndex, int numRecords)
      throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    PreparedStatement pkPs = null;
    Records records = new Records(10);
    ResultSet rs = null;
    // With assertions off, numRecords 0 skips the loop below and ends in the not-found exception.
    assert startIndex >= 0;
    assert numRecords > 0;
    try{
      // The filter enters as text through its toString(), not as bound parameters, so its SQL must
      // be complete on its own.
      String stmt = OPTIMIZED_FILTER_SELECT_STATEMENT + " " + filter + filter.getOrderByClause();
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[15] + stmt + "");
      }
      ps = Peer.prepareSelectStatement(conn, stmt);
      pkPs = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
      rs = ps.executeQuery();
      // absolute() and last() need a scrollable ResultSet; on a forward-only one JDBC throws
      // SQLException, which becomes OMException here. A start past the last match gives the
      // Peer.getOMNFE() exception.
      if(!rs.absolute(startIndex + 1)){
        throw Peer.getOMNFE();
      }
      // Stops when the page is full or the cursor runs past the last row. The row is read before
      // next(), so the row absolute() landed on is included.
      while(records.size() != numRecords){
        records.add(doGetByPKPS(rs.getLong(TASK_RUN_ID_COL), pkPs));
        if(!rs.next()){
          break;
        }
      }
      if(records.size() == 0){
        throw Peer.getOMNFE();
      }
      // Jumping to the last row gives the total number of matches as its row number, which is
      // stored for the caller's paging.
      rs.last();
      records.setTotalRecordsAvailable(rs.getRow());
      return records;
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[14], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
      closePreparedStmt(pkPs);
    }
  }

  /**
   * Filter-based paging of log messages, on its own connection.
   */
  public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetLogMessagesByTaskRunFilter(filter, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Like doGetByTaskRunFilter, but builds TaskLogMsg objects straight from the rows. The text
   * starts from TASK_RUN_ID and TABLE_NAME with the filter, then entries 44, 38 and 30; entry 38
   * is the timestamp label read below. Paging works the same way: absolute(startIndex + 1), stop
   * at numRecords or the last row, and take the total from last().
   */
  public static Records doGetLogMessagesByTaskRunFilter(TaskRunFilter filter, Connection conn, int startIndex, int numRecords)
      throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = new Records(10);
    ResultSet rs = null;
    assert startIndex >= 0;
    assert numRecords > 0;
    try{
      String stmt = decodedStrings[46] + TASK_RUN_ID + decodedStrings[45] + TABLE_NAME + " " + filter + decodedStrings[44]
          + decodedStrings[38] + decodedStrings[30];
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[47] + stmt + "");
      }
      ps = Peer.prepareSelectStatement(conn, stmt);
      rs = ps.executeQuery();
      // A start past the end, like an empty page, throws the Peer.getOMNFE() exception instead of
      // returning an empty Records.
      if(!rs.absolute(startIndex + 1)){
        throw Peer.getOMNFE();
      }
      while(records.size() != numRecords){
        records.add(new TaskLogMsg(rs.getLong(decodedStrings[26]), rs.getLong(decodedStrings[34]), rs.getInt(decodedStrings[36]),
            rs.getTimestamp(decodedStrings[38]), rs.getString(decodedStrings[37])));
        if(!rs.next()){
          break;
        }
      }
      if(records.size() == 0){
        throw Peer.getOMNFE();
      }
      rs.last();
      records.setTotalRecordsAvailable(rs.getRow());
      return records;
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[43], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
  }

  /**
   * Deletes runs that ended before a cutoff, plus their log messages, on one embedded connection
   * at READ_UNCOMMITTED. The finally block hands any non-null connection to
   * commitAndCloseConnection, whether or not the delete succeeded. Returns the log-message count
   * from the inner method.
   */
  public static int doDeleteAllOlderThan(int days) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      return doDeleteAllOlderThan(days, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[22], sqe);
    }finally{
      if(conn != null){
        commitAndCloseConnection(conn);
      }
    }
  }

  /**
   * Works in two phases. It first collects every matching task-run ID into a list and closes the
   * cursor; then, for each ID, it deletes the log messages and then the run row. The return value
   * counts only log messages: two old runs with 5 and 3 messages return 8, though both runs were
   * also deleted. A failure partway leaves earlier IDs already deleted on conn.
   */
  public static int doDeleteAllOlderThan(int days, Connection conn) throws OMException {
    if(logger.isDebugEnabled()){
      logger.debug(decodedStrings[112]);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<Long> taskRunIDs = new ArrayList<Long>();
    int deleted = 0;
    try{
      // The cutoff is now minus days calendar days in the default time zone: days 30 called at
      // noon gives noon thirty days earlier. A negative days value moves the cutoff into the
      // future.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, days * -1);
      Timestamp olderThan = new Timestamp(cal.getTimeInMillis());
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[113] + days + "");
      }
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
      ps.setTimestamp(1, olderThan);
      rs = ps.executeQuery();
      // IDs are read by column index 1, the only selected column.
      while(rs.next()){
        taskRunIDs.add(Long.valueOf(rs.getLong(1)));
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[111], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[9]);
      }
    }
    // taskRunIDs was created above and never reassigned, so this block always runs. An empty list
    // deletes nothing and returns 0.
    if(taskRunIDs != null){
      for(Long taskRunID : taskRunIDs){
        deleted += deleteLogMessages(taskRunID.longValue(), conn);
        deleteTaskRun(taskRunID.longValue(), conn);
      }
    }
    return deleted;
  }

  /**
   * Pages the IDs of runs older than days. The finally block passes conn to
   * commitAndCloseConnection even though this only reads.
   */
  public static Records doGetTaskRunIDsOlderThan(int days, int startIndex, int numRecords) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetTaskRunIDsOlderThan(days, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[56], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Unlike the filter methods, an empty result or a start past the end returns an empty Records
   * with no total set, not an exception. Example: startIndex 0 and numRecords 2 over 5 rows reads
   * rows 1 and 2, finds the page full on the third pass, and sets the total to 5.
   */
  public static Records doGetTaskRunIDsOlderThan(int days, Connection conn, int startIndex, int numRecords) throws OMException {
    if(logger.isDebugEnabled()){
      logger.debug(decodedStrings[117]);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    Records records = new Records();
    try{
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, days * -1);
      Timestamp olderThan = new Timestamp(cal.getTimeInMillis());
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[116] + days + "");
      }
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
      ps.setTimestamp(1, olderThan);
      rs = ps.executeQuery();
      if(rs.absolute(startIndex + 1)){
        do{
          // The size check comes before the add, so the loop ends with exactly numRecords entries
          // while the cursor sits on the following row.
          if(records.size() == numRecords){
            break;
          }
          // Read by the label TASK_RUN_ID_COL, the unqualified ID name, not by index as in
          // doDeleteAllOlderThan.
          records.add(Long.valueOf(rs.getLong(TASK_RUN_ID_COL)));
        }while(rs.next());
      }
      // The total is set only when the page has entries, so an empty page leaves the total at
      // whatever Records starts with.
      if(records.size() > 0){
        rs.last();
        records.setTotalRecordsAvailable(rs.getRow());
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[115], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[118]);
      }
    }
    return records;
  }

  /**
   * The per-host version of doDeleteAllOlderThan, at READ_UNCOMMITTED, with the connection handed
   * to commitAndCloseConnection in finally.
   */
  public static int doDeleteAllOlderThanByHost(UUID hostID, int days) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
      return doDeleteAllOlderThanByHost(hostID, days, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[22], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Same two phases as doDeleteAllOlderThan, but the ID query also binds the host halves at 2 and
   * 3. The return value likewise counts deleted log messages, not runs.
   */
  public static int doDeleteAllOlderThanByHost(UUID hostID, int days, Connection conn) throws OMException {
    if(logger.isDebugEnabled()){
      logger.debug(decodedStrings[7]);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    ArrayList<Long> taskRunIDs = new ArrayList<Long>();
    int deleted = 0;
    try{
      Calendar cal = Calendar.getInstance();
      // Same cutoff arithmetic as doDeleteAllOlderThan: now minus days calendar days.
      cal.add(Calendar.DATE, days * -1);
      Timestamp olderThan = new Timestamp(cal.getTimeInMillis());
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[10] + days + "");
      }
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
      ps.setTimestamp(1, olderThan);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      rs = ps.executeQuery();
      while(rs.next()){
        taskRunIDs.add(Long.valueOf(rs.getLong(1)));
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[8], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[9]);
      }
    }
    // Always true here. Each ID loses its log messages before its run row.
    if(taskRunIDs != null){
      for(Long taskRunID : taskRunIDs){
        deleted += deleteLogMessages(taskRunID.longValue(), conn);
        deleteTaskRun(taskRunID.longValue(), conn);
      }
    }
    return deleted;
  }

  /**
   * Pages the IDs of one host's runs older than days, ending with commitAndCloseConnection.
   */
  public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, int startIndex, int numRecords) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetTaskRunIDsOlderThanByHost(hostID, days, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[56], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Same paging and empty-result behaviour as doGetTaskRunIDsOlderThan, with the host halves bound
   * at 2 and 3 after the cutoff.
   */
  public static Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days, Connection conn, int startIndex, int numRecords)
      throws OMException {
    if(logger.isDebugEnabled()){
      logger.debug(decodedStrings[119]);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    Records records = new Records();
    try{
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, days * -1);
      Timestamp olderThan = new Timestamp(cal.getTimeInMillis());
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[122] + days + "");
      }
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
      ps.setTimestamp(1, olderThan);
      ps.setLong(2, hostID.getMostSignificantBits());
      ps.setLong(3, hostID.getLeastSignificantBits());
      rs = ps.executeQuery();
      if(rs.absolute(startIndex + 1)){
        do{
          if(records.size() == numRecords){
            break;
          }
          records.add(Long.valueOf(rs.getLong(TASK_RUN_ID_COL)));
        }while(rs.next());
      }
      if(records.size() > 0){
        rs.last();
        records.setTotalRecordsAvailable(rs.getRow());
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[121], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
      if(logger.isDebugEnabled()){
        logger.debug(decodedStrings[120]);
      }
    }
    return records;
  }

  /**
   * Convenience overload that passes on the host's ID; host must be non-null.
   */
  public static int doDeleteAllByHost(Host host) throws OMException {
    return doDeleteAllByHost(host.getHostID());
  }

  /**
   * Deletes every run of one host on an embedded connection, with commitAndCloseConnection in
   * finally. Log messages are not touched; doDeleteAllTaskLogMsgsByHost has to run first.
   */
  public static int doDeleteAllByHost(UUID hostID) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doDeleteAllByHost(hostID, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[100], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Returns the number of run rows deleted; the caller commits.
   */
  public static int doDeleteAllByHost(UUID hostID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT);
      ps.setLong(1, hostID.getMostSignificantBits());
      ps.setLong(2, hostID.getLeastSignificantBits());
      return ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[53], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Convenience overload that passes on the host's ID; host must be non-null.
   */
  public static int doDeleteAllTaskLogMsgsByHost(Host host) throws OMException {
    return doDeleteAllTaskLogMsgsByHost(host.getHostID());
  }

  /**
   * Deletes the log messages of all runs of a host on an embedded connection, with
   * commitAndCloseConnection in finally.
   */
  public static int doDeleteAllTaskLogMsgsByHost(UUID hostID) throws OMException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doDeleteAllTaskLogMsgsByHost(hostID, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[100], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Binds the host halves at 1 and 2 and returns the number of messages deleted. It relies on the
   * host's run rows still being present.
   */
  public static int doDeleteAllTaskLogMsgsByHost(UUID hostID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT);
      ps.setLong(1, hostID.getMostSignificantBits());
      ps.setLong(2, hostID.getLeastSignificantBits());
      return ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[108], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Loads and deserializes the task stored with a run, on an embedded connection that ends with
   * commitAndCloseConnection.
   */
  public static Task doGetTaskForTaskRun(BaseTaskRun taskRun) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetTaskForTaskRun(taskRun, conn);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[23], sqe);
    }finally{
      commitAndCloseConnection(conn);
    }
  }

  /**
   * Reads TASK_COL as a binary stream and deserializes it with ObjectInputStream, reversing
   * obj2Statement's writeObject. A missing row gives the Peer.getOMNFE() exception. Any failure
   * while reading the object, such as a class that cannot be found, becomes OMException with entry
   * 106. taskRun must be a TaskRun, or the cast when linking throws ClassCastException.
   */
  public static Task doGetTaskForTaskRun(BaseTaskRun taskRun, Connection conn) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    Task task;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_TASK_BY_TASK_RUN_ID_STATEMENT);
      ps.setLong(1, taskRun.getTaskRunID());
      rs = ps.executeQuery();
      if(!rs.next()){
        throw Peer.getOMNFE();
      }
      InputStream taskInputStream = rs.getBinaryStream(TASK_COL);
      try{
        // The stream is read while rs is still open, because a JDBC stream from getBinaryStream is
        // valid only until the result set moves or closes.
        task = (Task) new ObjectInputStream(taskInputStream).readObject();
      }catch(Exception e){
        throw new OMException(decodedStrings[106], e);
      }
      // The freshly read task is initialised first and then linked back to the run it was stored
      // with.
      task.init();
      task.setTaskRun((TaskRun) taskRun);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[105], sqe);
    }finally{
      closeResultSet(rs);
      closePreparedStmt(ps);
    }
    return task;
  }

  /**
   * Detaches all runs from a cluster node, commits, and closes the embedded connection; returns
   * the rows changed.
   */
  public static int doRemoveAllFromClusterNode(UUID clusterNodeID) throws OMException {
    Connection conn = null;
    int removed;
    try{
      conn = DataEngine.getEmbeddedConnection();
      removed = doRemoveAllFromClusterNode(clusterNodeID, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
    return removed;
  }

  /**
   * Binds the node halves at 1 and 2 and returns executeUpdate's count; the caller commits.
   */
  public static int doRemoveAllFromClusterNode(UUID clusterNodeID, Connection conn) throws OMException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT);
      ps.setLong(1, clusterNodeID.getMostSignificantBits());
      ps.setLong(2, clusterNodeID.getLeastSignificantBits());
      return ps.executeUpdate();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[102], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages all runs of one cluster node, on its own connection.
   */
  public static Records doGetAllClusterNode(UUID clusterNodeID, int startIndex, int numRecords) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllClusterNode(clusterNodeID, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the node halves at 1 and 2, with no time or state filter.
   */
  public static Records doGetAllClusterNode(UUID clusterNodeID, Connection conn, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
      ps.setLong(1, clusterNodeID.getMostSignificantBits());
      ps.setLong(2, clusterNodeID.getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[55], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages the unfinished runs of one cluster node, on its own connection.
   */
  public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllUnfinishedByClusterNode(clusterNodeID, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * Binds the node halves at 1 and 2; "unfinished" is the TIME_ENDED condition built in setup().
   */
  public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, Connection conn, int startIndex, int numRecords)
      throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT);
      ps.setLong(1, clusterNodeID.getMostSignificantBits());
      ps.setLong(2, clusterNodeID.getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[0], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Pages the unfinished runs of one cluster node in one state, on its own connection.
   */
  public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID clusterNodeID, int startIndex, int numRecords) throws OMException,
      OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      return doGetAllUnfinishedByStateAndClusterNode(runState, clusterNodeID, conn, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[1], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * The run state goes first at 1, then the node halves at 2 and 3.
   */
  public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID clusterNodeID, Connection conn, int startIndex,
      int numRecords) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT);
      ps.setInt(1, runState);
      ps.setLong(2, clusterNodeID.getMostSignificantBits());
      ps.setLong(3, clusterNodeID.getLeastSignificantBits());
      return _doMultipleSelect(new TaskRunPeer(), ps, startIndex, numRecords);
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[110], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

  /**
   * Sets or clears the cluster node of one run and commits on an embedded connection.
   */
  public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID) throws OMException, OMNotFoundException {
    Connection conn = null;
    try{
      conn = DataEngine.getEmbeddedConnection();
      doUpdateClusterNode(taskRunID, clusterNodeID, conn);
      conn.commit();
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[107], sqe);
    }finally{
      closeConnection(conn);
    }
  }

  /**
   * A null clusterNodeID stores BIGINT NULL in both halves, which rs2Obj later reads as
   * hasClusterNode false. The ID goes at position 3, after WHERE_CLAUSE. Zero rows changed means
   * the run does not exist.
   */
  public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID, Connection conn) throws OMException,
      OMNotFoundException {
    PreparedStatement ps = null;
    try{
      ps = Peer.prepareSelectStatement(conn, UPDATE_CLUSTER_NODE_ID_STATEMENT);
      if(clusterNodeID != null){
        ps.setLong(1, clusterNodeID.getMostSignificantBits());
        ps.setLong(2, clusterNodeID.getLeastSignificantBits());
      }else{
        ps.setNull(1, Types.BIGINT);
        ps.setNull(2, Types.BIGINT);
      }
      ps.setLong(3, taskRunID);
      if(ps.executeUpdate() < 1){
        throw Peer.getOMNFE();
      }
    }catch(SQLException sqe){
      throw new OMException(decodedStrings[3], sqe);
    }finally{
      closePreparedStmt(ps);
    }
  }

    /**
     * 124 text entries used across the class by index as SQL fragments, column labels and
     * exception messages. The static field initializers above run first, in textual order, so this
     * block then overwrites their null defaults. Moving the block above those declarations would
     * let their initializers reset the built texts afterwards.
     */
    private static final String[] decodedStrings;

    static {
        // Fills the table one entry per loop pass. state starts at -1, so the first pass takes the
        // default branch and writes entry 0. Each case k then writes entry k+1 and moves to state
        // k+1, and case 122 writes entry 123 and leaves: 124 entries in all. current always points
        // back at table, and input is reset before the next pass.
        String[] table = new String[124];
        String[] current = table;
        int index = 0;
        String input = "";
        int state = -1;

        do_loop:
        do {
            // Each pass runs flipLeadingCase on input, then decodeChars on the result.
            String decoded = decodeChars(flipLeadingCase(input));
            switch (state) {
                case 0:
                    current[index] = decoded;
                    current = table;
                    index = 2;
                    input = "";
                    state = 1;
                    break;
                case 1:
                    current[index] = decoded;
                    current = table;
                    index = 3;
                    input = "";
                    state = 2;
                    break;
                case 2:
                    current[index] = decoded;
                    current = table;
                    index = 4;
                    input = "";
                    state = 3;
                    break;
                case 3:
                    current[index] = decoded;
                    current = table;
                    index = 5;
                    input = "";
                    state = 4;
                    break;
                case 4:
                    current[index] = decoded;
                    current = table;
                    index = 6;
                    input = "";
                    state = 5;
                    break;
                case 5:
                    current[index] = decoded;
                    current = table;
                    index = 7;
                    input = "";
                    state = 6;
                    break;
                case 6:
                    current[index] = decoded;
                    current = table;
                    index = 8;
                    input = "";
                    state = 7;
                    break;
                case 7:
                    current[index] = decoded;
                    current = table;
                    index = 9;
                    input = "";
                    state = 8;
                    break;
                case 8:
                    current[index] = decoded;
                    current = table;
                    index = 10;
                    input = "";
                    state = 9;
                    break;
                case 9:
                    current[index] = decoded;
                    current = table;
                    index = 11;
                    input = "";
                    state = 10;
                    break;
                case 10:
                    current[index] = decoded;
                    current = table;
                    index = 12;
                    input = "";
                    state = 11;
                    break;
                case 11:
                    current[index] = decoded;
                    current = table;
                    index = 13;
                    input = "";
                    state = 12;
                    break;
                case 12:
                    current[index] = decoded;
                    current = table;
                    index = 14;
                    input = "";
                    state = 13;
                    break;
                case 13:
                    current[index] = decoded;
                    current = table;
                    index = 15;
                    input = "";
                    state = 14;
                    break;
                case 14:
                    current[index] = decoded;
                    current = table;
                    index = 16;
                    input = "";
                    state = 15;
                    break;
                case 15:
                    current[index] = decoded;
                    current = table;
                    index = 17;
                    input = "";
                    state = 16;
                    break;
                case 16:
                    current[index] = decoded;
                    current = table;
                    index = 18;
                    input = "";
                    state = 17;
                    break;
                case 17:
                    current[index] = decoded;
                    current = table;
                    index = 19;
                    input = "";
                    state = 18;
                    break;
                case 18:
                    current[index] = decoded;
                    current = table;
                    index = 20;
                    input = "";
                    state = 19;
                    break;
                case 19:
                    current[index] = decoded;
                    current = table;
                    index = 21;
                    input = "";
                    state = 20;
                    break;
                case 20:
                    current[index] = decoded;
                    current = table;
                    index = 22;
                    input = "";
                    state = 21;
                    break;
                case 21:
                    current[index] = decoded;
                    current = table;
                    index = 23;
                    input = "";
                    state = 22;
                    break;
                case 22:
                    current[index] = decoded;
                    current = table;
                    index = 24;
                    input = "";
                    state = 23;
                    break;
                case 23:
                    current[index] = decoded;
                    current = table;
                    index = 25;
                    input = "";
                    state = 24;
                    break;
                case 24:
                    current[index] = decoded;
                    current = table;
                    index = 26;
                    input = "";
                    state = 25;
                    break;
                case 25:
                    current[index] = decoded;
                    current = table;
                    index = 27;
                    input = "";
                    state = 26;
                    break;
                case 26:
                    current[index] = decoded;
                    current = table;
                    index = 28;
                    input = "";
                    state = 27;
                    break;
                case 27:
                    current[index] = decoded;
                    current = table;
                    index = 29;
                    input = "";
                    state = 28;
                    break;
                case 28:
                    current[index] = decoded;
                    current = table;
                    index = 30;
                    input = "";
                    state = 29;
                    break;
                case 29:
                    current[index] = decoded;
                    current = table;
                    index = 31;
                    input = "";
                    state = 30;
                    break;
                case 30:
                    current[index] = decoded;
                    current = table;
                    index = 32;
                    input = "";
                    state = 31;
                    break;
                case 31:
                    current[index] = decoded;
                    current = table;
                    index = 33;
                    input = "";
                    state = 32;
                    break;
                case 32:
                    current[index] = decoded;
                    current = table;
                    index = 34;
                    input = "";
                    state = 33;
                    break;
                case 33:
                    current[index] = decoded;
                    current = table;
                    index = 35;
                    input = "";
                    state = 34;
                    break;
                case 34:
                    current[index] = decoded;
                    current = table;
                    index = 36;
                    input = "";
                    state = 35;
                    break;
                case 35:
                    current[index] = decoded;
                    current = table;
                    index = 37;
                    input = "";
                    state = 36;
                    break;
                case 36:
                    current[index] = decoded;
                    current = table;
                    index = 38;
                    input = "";
                    state = 37;
                    break;
                case 37:
                    current[index] = decoded;
                    current = table;
                    index = 39;
                    input = "";
                    state = 38;
                    break;
                case 38:
                    current[index] = decoded;
                    current = table;
                    index = 40;
                    input = "";
                    state = 39;
                    break;
                case 39:
                    current[index] = decoded;
                    current = table;
                    index = 41;
                    input = "";
                    state = 40;
                    break;
                case 40:
                    current[index] = decoded;
                    current = table;
                    index = 42;
                    input = "";
                    state = 41;
                    break;
                case 41:
                    current[index] = decoded;
                    current = table;
                    index = 43;
                    input = "";
                    state = 42;
                    break;
                case 42:
                    current[index] = decoded;
                    current = table;
                    index = 44;
                    input = "";
                    state = 43;
                    break;
                case 43:
                    current[index] = decoded;
                    current = table;
                    index = 45;
                    input = "";
                    state = 44;
                    break;
                case 44:
                    current[index] = decoded;
                    current = table;
                    index = 46;
                    input = "";
                    state = 45;
                    break;
                case 45:
                    current[index] = decoded;
                    current = table;
                    index = 47;
                    input = "";
                    state = 46;
                    break;
                case 46:
                    current[index] = decoded;
                    current = table;
                    index = 48;
                    input = "";
                    state = 47;
                    break;
                case 47:
                    current[index] = decoded;
                    current = table;
                    index = 49;
                    input = "";
                    state = 48;
                    break;
                case 48:
                    current[index] = decoded;
                    current = table;
                    index = 50;
                    input = "";
                    state = 49;
                    break;
                case 49:
                    current[index] = decoded;
                    current = table;
                    index = 51;
                    input = "";
                    state = 50;
                    break;
                case 50:
                    current[index] = decoded;
                    current = table;
                    index = 52;
                    input = "";
                    state = 51;
                    break;
                case 51:
                    current[index] = decoded;
                    current = table;
                    index = 53;
                    input = "";
                    state = 52;
                    break;
                case 52:
                    current[index] = decoded;
                    current = table;
                    index = 54;
                    input = "";
                    state = 53;
                    break;
                case 53:
                    current[index] = decoded;
                    current = table;
                    index = 55;
                    input = "";
                    state = 54;
                    break;
                case 54:
                    current[index] = decoded;
                    current = table;
                    index = 56;
                    input = "";
                    state = 55;
                    break;
                case 55:
                    current[index] = decoded;
                    current = table;
                    index = 57;
                    input = "";
                    state = 56;
                    break;
                case 56:
                    current[index] = decoded;
                    current = table;
                    index = 58;
                    input = "";
                    state = 57;
                    break;
                case 57:
                    current[index] = decoded;
                    current = table;
                    index = 59;
                    input = "";
                    state = 58;
                    break;
                case 58:
                    current[index] = decoded;
                    current = table;
                    index = 60;
                    input = "";
                    state = 59;
                    break;
                case 59:
                    current[index] = decoded;
                    current = table;
                    index = 61;
                    input = "";
                    state = 60;
                    break;
                case 60:
                    current[index] = decoded;
                    current = table;
                    index = 62;
                    input = "";
                    state = 61;
                    break;
                case 61:
                    current[index] = decoded;
                    current = table;
                    index = 63;
                    input = "";
                    state = 62;
                    break;
                case 62:
                    current[index] = decoded;
                    current = table;
                    index = 64;
                    input = "";
                    state = 63;
                    break;
                case 63:
                    current[index] = decoded;
                    current = table;
                    index = 65;
                    input = "";
                    state = 64;
                    break;
                case 64:
                    current[index] = decoded;
                    current = table;
                    index = 66;
                    input = "";
                    state = 65;
                    break;
                case 65:
                    current[index] = decoded;
                    current = table;
                    index = 67;
                    input = "";
                    state = 66;
                    break;
                case 66:
                    current[index] = decoded;
                    current = table;
                    index = 68;
                    input = "";
                    state = 67;
                    break;
                case 67:
                    current[index] = decoded;
                    current = table;
                    index = 69;
                    input = "";
                    state = 68;
                    break;
                case 68:
                    current[index] = decoded;
                    current = table;
                    index = 70;
                    input = "";
                    state = 69;
                    break;
                case 69:
                    current[index] = decoded;
                    current = table;
                    index = 71;
                    input = "";
                    state = 70;
                    break;
                case 70:
                    current[index] = decoded;
                    current = table;
                    index = 72;
                    input = "";
                    state = 71;
                    break;
                case 71:
                    current[index] = decoded;
                    current = table;
                    index = 73;
                    input = "";
                    state = 72;
                    break;
                case 72:
                    current[index] = decoded;
                    current = table;
                    index = 74;
                    input = "";
                    state = 73;
                    break;
                case 73:
                    current[index] = decoded;
                    current = table;
                    index = 75;
                    input = "";
                    state = 74;
                    break;
                case 74:
                    current[index] = decoded;
                    current = table;
                    index = 76;
                    input = "";
                    state = 75;
                    break;
                case 75:
                    current[index] = decoded;
                    current = table;
                    index = 77;
                    input = "";
                    state = 76;
                    break;
                case 76:
                    current[index] = decoded;
                    current = table;
                    index = 78;
                    input = "";
                    state = 77;
                    break;
                case 77:
                    current[index] = decoded;
                    current = table;
                    index = 79;
                    input = "";
                    state = 78;
                    break;
                case 78:
                    current[index] = decoded;
                    current = table;
                    index = 80;
                    input = "";
                    state = 79;
                    break;
                case 79:
                    current[index] = decoded;
                    current = table;
                    index = 81;
                    input = "";
                    state = 80;
                    break;
                case 80:
                    current[index] = decoded;
                    current = table;
                    index = 82;
                    input = "";
                    state = 81;
                    break;
                case 81:
                    current[index] = decoded;
                    current = table;
                    index = 83;
                    input = "";
                    state = 82;
                    break;
                case 82:
                    current[index] = decoded;
                    current = table;
                    index = 84;
                    input = "";
                    state = 83;
                    break;
                case 83:
                    current[index] = decoded;
                    current = table;
                    index = 85;
                    input = "";
                    state = 84;
                    break;
                case 84:
                    current[index] = decoded;
                    current = table;
                    index = 86;
                    input = "";
                    state = 85;
                    break;
                case 85:
                    current[index] = decoded;
                    current = table;
                    index = 87;
                    input = "";
                    state = 86;
                    break;
                case 86:
                    current[index] = decoded;
                    current = table;
                    index = 88;
                    input = "";
                    state = 87;
                    break;
                case 87:
                    current[index] = decoded;
                    current = table;
                    index = 89;
                    input = "";
                    state = 88;
                    break;
                case 88:
                    current[index] = decoded;
                    current = table;
                    index = 90;
                    input = "";
                    state = 89;
                    break;
                case 89:
                    current[index] = decoded;
                    current = table;
                    index = 91;
                    input = "";
                    state = 90;
                    break;
                case 90:
                    current[index] = decoded;
                    current = table;
                    index = 92;
                    input = "";
                    state = 91;
                    break;
                case 91:
                    current[index] = decoded;
                    current = table;
                    index = 93;
                    input = "";
                    state = 92;
                    break;
                case 92:
                    current[index] = decoded;
                    current = table;
                    index = 94;
                    input = "";
                    state = 93;
                    break;
                case 93:
                    current[index] = decoded;
                    current = table;
                    index = 95;
                    input = "";
                    state = 94;
                    break;
                case 94:
                    current[index] = decoded;
                    current = table;
                    index = 96;
                    input = "";
                    state = 95;
                    break;
                case 95:
                    current[index] = decoded;
                    current = table;
                    index = 97;
                    input = "";
                    state = 96;
                    break;
                case 96:
                    current[index] = decoded;
                    current = table;
                    index = 98;
                    input = "";
                    state = 97;
                    break;
                case 97:
                    current[index] = decoded;
                    current = table;
                    index = 99;
                    input = "";
                    state = 98;
                    break;
                case 98:
                    current[index] = decoded;
                    current = table;
                    index = 100;
                    input = "";
                    state = 99;
                    break;
                case 99:
                    current[index] = decoded;
                    current = table;
                    index = 101;
                    input = "";
                    state = 100;
                    break;
                case 100:
                    current[index] = decoded;
                    current = table;
                    index = 102;
                    input = "";
                    state = 101;
                    break;
                case 101:
                    current[index] = decoded;
                    current = table;
                    index = 103;
                    input = "";
                    state = 102;
                    break;
                case 102:
                    current[index] = decoded;
                    current = table;
                    index = 104;
                    input = "";
                    state = 103;
                    break;
                case 103:
                    current[index] = decoded;
                    current = table;
                    index = 105;
                    input = "";
                    state = 104;
                    break;
                case 104:
                    current[index] = decoded;
                    current = table;
                    index = 106;
                    input = "";
                    state = 105;
                    break;
                case 105:
                    current[index] = decoded;
                    current = table;
                    index = 107;
                    input = "";
                    state = 106;
                    break;
                case 106:
                    current[index] = decoded;
                    current = table;
                    index = 108;
                    input = "";
                    state = 107;
                    break;
                case 107:
                    current[index] = decoded;
                    current = table;
                    index = 109;
                    input = "";
                    state = 108;
                    break;
                case 108:
                    current[index] = decoded;
                    current = table;
                    index = 110;
                    input = "";
                    state = 109;
                    break;
                case 109:
                    current[index] = decoded;
                    current = table;
                    index = 111;
                    input = "";
                    state = 110;
                    break;
                case 110:
                    current[index] = decoded;
                    current = table;
                    index = 112;
                    input = "";
                    state = 111;
                    break;
                case 111:
                    current[index] = decoded;
                    current = table;
                    index = 113;
                    input = "";
                    state = 112;
                    break;
                case 112:
                    current[index] = decoded;
                    current = table;
                    index = 114;
                    input = "";
                    state = 113;
                    break;
                case 113:
                    current[index] = decoded;
                    current = table;
                    index = 115;
                    input = "";
                    state = 114;
                    break;
                case 114:
                    current[index] = decoded;
                    current = table;
                    index = 116;
                    input = "";
                    state = 115;
                    break;
                case 115:
                    current[index] = decoded;
                    current = table;
                    index = 117;
                    input = "";
                    state = 116;
                    break;
                case 116:
                    current[index] = decoded;
                    current = table;
                    index = 118;
                    input = "";
                    state = 117;
                    break;
                case 117:
                    current[index] = decoded;
                    current = table;
                    index = 119;
                    input = "";
                    state = 118;
                    break;
                case 118:
                    current[index] = decoded;
                    current = table;
                    index = 120;
                    input = "";
                    state = 119;
                    break;
                case 119:
                    current[index] = decoded;
                    current = table;
                    index = 121;
                    input = "";
                    state = 120;
                    break;
                case 120:
                    current[index] = decoded;
                    current = table;
                    index = 122;
                    input = "";
                    state = 121;
                    break;
                case 121:
                    current[index] = decoded;
                    current = table;
                    index = 123;
                    input = "";
                    state = 122;
                    break;
                case 122:
                    current[index] = decoded;
                    // Writes the last entry; the labelled break is the only exit from this loop.
                    break do_loop;
                default:
                    // Reached only on the first pass, while state is still -1; it writes entry 0.
                    current[index] = decoded;
                    current = table;
                    index = 1;
                    input = "";
                    state = 0;
                    break;
            }
        } while (true);


        // Published only after every entry is written, since the second loop and setup() index
        // into it.
        decodedStrings = table;

        input = "";
        state = -1;
        // A second state sequence assigns TABLE_NAME and then the fifteen other column names in a
        // fixed order.
        do_loop:
        do {
            String decoded = decodeChars(flipLeadingCase(input));
            switch (state) {
                // Each case sets one *_COL name and moves to the next state. Their order here is
                // independent of the order used in SELECT_STATEMENT and COLUMNS.
                case 0:
                    SCHEDULED_TASK_ID_MOST_COL = decoded;
                    input = "";
                    state = 1;
                    break;
                case 1:
                    SCHEDULED_TASK_ID_LEAST_COL = decoded;
                    input = "";
                    state = 2;
                    break;
                case 2:
                    HOST_ID_MOST_COL = decoded;
                    input = "";
                    state = 3;
                    break;
                case 3:
                    HOST_ID_LEAST_COL = decoded;
                    input = "";
                    state = 4;
                    break;
                case 4:
                    TASK_NAME_COL = decoded;
                    input = "";
                    state = 5;
                    break;
                case 5:
                    TASK_DESCRIPTION_COL = decoded;
                    input = "";
                    state = 6;
                    break;
                case 6:
                    RUN_STATE_COL = decoded;
                    input = "";
                    state = 7;
                    break;
                case 7:
                    STATUS_MESSAGE_COL = decoded;
                    input = "";
                    state = 8;
                    break;
                case 8:
                    PROGRESS_COL = decoded;
                    input = "";
                    state = 9;
                    break;
                case 9:
                    TIME_STARTED_COL = decoded;
                    input = "";
                    state = 10;
                    break;
                case 10:
                    TIME_ENDED_COL = decoded;
                    input = "";
                    state = 11;
                    break;
                case 11:
                    TASK_COL = decoded;
                    input = "";
                    state = 12;
                    break;
                case 12:
                    RUN_BY_COL = decoded;
                    input = "";
                    state = 13;
                    break;
                case 13:
                    CLUSTER_NODE_ID_MOST_COL = decoded;
                    input = "";
                    state = 14;
                    break;
                case 14:
                    CLUSTER_NODE_ID_LEAST_COL = decoded;
                    // Once the last column name is set, each qualified name joins TABLE_NAME with
                    // its column name. All of them must exist before setup() reads them.
                    TASK_RUN_ID = TABLE_NAME + "" + TASK_RUN_ID_COL;
                    SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
                    SCHEDULED_TASK_ID_LEAST = TABLE_NAME + "" + SCHEDULED_TASK_ID_LEAST_COL;
                    HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
                    HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
                    TASK_NAME = TABLE_NAME + "" + TASK_NAME_COL;
                    TASK_DESCRIPTION = TABLE_NAME + "" + TASK_DESCRIPTION_COL;
                    RUN_STATE = TABLE_NAME + "" + RUN_STATE_COL;
                    STATUS_MESSAGE = TABLE_NAME + "" + STATUS_MESSAGE_COL;
                    PROGRESS = TABLE_NAME + "" + PROGRESS_COL;
                    TIME_STARTED = TABLE_NAME + "" + TIME_STARTED_COL;
                    TIME_ENDED = TABLE_NAME + "" + TIME_ENDED_COL;
                    TASK = TABLE_NAME + "" + TASK_COL;
                    RUN_BY = TABLE_NAME + "" + RUN_BY_COL;
                    CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
                    CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
                    break do_loop;
                default:
                    // First pass: sets TABLE_NAME, and TASK_RUN_ID_COL is copied from entry 26
                    // rather than taken from this loop's input.
                    TABLE_NAME = decoded;
                    TASK_RUN_ID_COL = decodedStrings[26];
                    input = "";
                    state = 0;
                    break;
            }
        } while (true);
        // Builds every SQL text last, once each name it reads has a value.
        setup();
    }

    /**
     * XORs each char in place with a key chosen by index modulo 5 from five fixed values, so the
     * key sequence repeats every five chars; index 7, for example, uses the index-2 key, 63. The
     * passed array is changed. The result is interned, so equal texts share one String instance.
     */
    private static String decodeChars(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 27;
                    break;
            }
            // The cast back to char keeps the low 16 bits; every key is below 128, so only the low
            // 7 bits of each char can change.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Returns the chars of s unchanged unless s has exactly one char, in which case that char is
     * XORed with 0x1b first. The do-while body runs once, since lengths 0 and above 1 both return
     * inside it.
     */
    private static char[] flipLeadingCase(String s) {
        char[] chars = s.toCharArray();
        int length;
        // a single character is masked
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // For a one-char input, decodeChars then applies its index-0 key as well, so that char is
        // XORed twice.
        chars[0] ^= 0x1b;
        return chars;
    }
}
