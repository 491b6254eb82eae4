/*
 * Maps rows that link a MySQL instance to an incremental backup onto MYSQLIncremental objects.
 * Each row is keyed by instance UUID, host UUID, device path, incremental ID and set ID, with each
 * UUID stored as two long columns. A static initializer builds every column name and SQL string
 * once at class load, then calls setup(), which assembles the statements that the query methods
 * bind by parameter position. Lookups either open an embedded connection and close it themselves,
 * or use a caller's connection and close only their prepared statement. Rows are turned back into
 * objects by rs2Obj, which also loads the related instance and incremental through their own
 * peers.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Gives the Peer base class the table-specific pieces it works with: the column list, the
 * statement strings, parameter binding and row conversion. All SQL state is static and shared by
 * every instance.
 */
public class MYSQLIncrementalPeer extends Peer {

	private static Logger logger = Logger.getLogger(MYSQLIncrementalPeer.class.getName());

	/**
	 * The _COL fields and DEVICE_PATH_ID hold bare column names, and rs2Obj reads the ResultSet by
	 * those names. The fields without the suffix are the same columns joined with TABLE_NAME, and
	 * every statement in setup() is built from them.
	 */
	protected static String TABLE_NAME, MYSQLINSTANCE_ID_MOST_COL, MYSQLINSTANCE_ID_LEAST_COL, HOST_ID_MOST_COL, HOST_ID_LEAST_COL, INCREMENTAL_ID_COL, SET_ID_COL, DEVICE_PATH_ID, FLAGS_COL, MYSQLINSTANCE_ID_MOST, MYSQLINSTANCE_ID_LEAST, HOST_ID_MOST, HOST_ID_LEAST, INCREMENTAL_ID, SET_ID, DEVICE_PATH, FLAGS;

	/**
	 * Set before setup() runs, because setup() sizes COLUMNS from it.
	 */
	protected static int numColumns;

	/**
	 * Lists only the flags column. The key columns are bound separately by obj2Statement and
	 * psSetPK.
	 */
	protected static String[] COLUMNS;

	/**
	 * WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE list the seven key columns in the order psSetPK
	 * binds them.
	 */
	protected static String WHERE_CLAUSE, SELECT_PK_WHERE_CLAUSE, SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE, DELETE_PK_WHERE_CLAUSE;

	/**
	 * Peer reaches this string only through getINSERT_STATEMENT(). Its column order is the order
	 * obj2Statement binds.
	 */
	private static String INSERT_STATEMENT;

	/**
	 * Statement strings assembled in setup(). Every query method that uses one sets its parameter
	 * indexes in the order of the columns used to build that string.
	 */
	protected static String UPDATE_STATEMENT, DELETE_STATEMENT, DELETE_INCREMENTAL_STATEMENT, SELECT_STATEMENT, SELECT_COUNT_STATEMENT, SELECT_STATMENT_COUNT, SELECT_PK_STATEMENT, SELECT_ALL_BY_HOST_STATEMENT, SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT, SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT, SET_DELETE_ALL_BY_INCRMENTAL, SELECT_COUNT_BY_HOST_STATEMENT, SELECT_ALL_BY_PARTITION_STATEMENT, SELECT_COUNT_BY_PARTITION_STATEMENT, SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL, SET_INCREMENTAL_FLAGS_STATEMENT, UNSET_INCREMENTAL_FLAGS_STATEMENT, SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT, SELECT_ALL_BY_INCRMENTAL, SELECT_ALL_BY_INSTANCE_INCRMENTAL, SELECT_ALL_BY_INSTANCE, SELECT_ALL_BY_HOST_SET;

	/**
	 * Shared fragments that setup() and the exception and log messages pick by array index.
	 * Changing an entry's position shifts every statement and message that uses it.
	 */
	private static final String[] decodedStrings;
    
	static {
		// encoded literals, decoded in index order
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", ""
		};
		// The length must not exceed the number of entries in encoded, which is 4 rows of 11, or
		// the loop throws ArrayIndexOutOfBoundsException.
		String ds[] = new String[44];
		for (int i = 0; i < ds.length; i++) {
			// Each entry goes through flipLeadingCase first and then decodeChars. Both work on the
			// same char array.
			ds[i] = decodeChars(flipLeadingCase(encoded[i]));
		}
		// Assigned before setup() is called, because setup() indexes this array. Calling setup()
		// any earlier would hit a null array.
		decodedStrings = ds;

		// The bare column names must be set before the joined names below, which concatenate them
		// with TABLE_NAME.
		TABLE_NAME = decodeChars(flipLeadingCase(""));
		MYSQLINSTANCE_ID_MOST_COL = decodeChars(flipLeadingCase(""));
		MYSQLINSTANCE_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
		HOST_ID_MOST_COL = decodeChars(flipLeadingCase(""));
		HOST_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
		INCREMENTAL_ID_COL = decodeChars(flipLeadingCase(""));
		SET_ID_COL = decodeChars(flipLeadingCase(""));
		DEVICE_PATH_ID = decodeChars(flipLeadingCase(""));
		FLAGS_COL = decodeChars(flipLeadingCase(""));
		// Each joined name is TABLE_NAME followed by the bare column name, so a change to
		// TABLE_NAME carries into every statement built in setup().
		MYSQLINSTANCE_ID_MOST = TABLE_NAME + "" + MYSQLINSTANCE_ID_MOST_COL;
		MYSQLINSTANCE_ID_LEAST = TABLE_NAME + "" + MYSQLINSTANCE_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		INCREMENTAL_ID = TABLE_NAME + "" + INCREMENTAL_ID_COL;
		SET_ID = TABLE_NAME + "" + SET_ID_COL;
		DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_ID;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		// One column: setup() creates a COLUMNS array of this length and fills index 0 only.
		numColumns = 1;

		// Runs last, so the table, column and fragment strings it concatenates are all set when it
		// reads them.
		setup();
	}
	private static final long serialVersionUID = 1L;

	/**
	 * Fills the remaining statement fields from the static names, which the static initializer
	 * must already have set. Most query strings follow one pattern: a base statement, a space,
	 * fragment 13, then key columns separated by fragment 15. The binding code in each caller
	 * expects one parameter per listed column, in the listed order.
	 */
	protected static void setup() {
		// Handed to the inherited initUpdateStatement, initDeleteStatement and
		// initSelectPKStatement helpers so they receive an instance of this class; it is not kept
		// afterwards.
		MYSQLIncrementalPeer peer = new MYSQLIncrementalPeer();
		// COLUMNS is filled before the helpers receive the peer, whose getCOLUMNS() returns this
		// array.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = FLAGS;
		// Both clauses exist before the update and delete helpers run. SELECT_PK_WHERE_CLAUSE is
		// assigned again below by initSelectPKWhereClause, which builds the same column sequence.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = decodedStrings[34] + TABLE_NAME + "";
		SELECT_COUNT_STATEMENT = decodedStrings[23] + TABLE_NAME + "";
		DELETE_INCREMENTAL_STATEMENT = decodedStrings[41] + TABLE_NAME + "";
		// Seven columns in the order instance most, instance least, host most, host least, device
		// path, incremental ID, set ID. obj2Statement binds parameters 1 to 7 in exactly this
		// order, so reordering one requires reordering the other.
		INSERT_STATEMENT = decodedStrings[37] + TABLE_NAME + decodedStrings[36] + MYSQLINSTANCE_ID_MOST + "" + MYSQLINSTANCE_ID_LEAST + decodedStrings[32] + HOST_ID_MOST + decodedStrings[32] + HOST_ID_LEAST + decodedStrings[32] + DEVICE_PATH + decodedStrings[32] + INCREMENTAL_ID + decodedStrings[32] + SET_ID + decodedStrings[31];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		// Used by doGetAllHost, which binds only the two host ID halves. INCREMENTAL_ID is
		// appended after fragment 38 and gets no parameter.
		StringBuffer sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[30]);
		sqlBuffer.append(decodedStrings[38]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[28]);
		SELECT_ALL_BY_HOST_STATEMENT = sqlBuffer.toString();
		// For doGetAllByInstanceHostSet. Five bound columns, in the order instance most, instance
		// least, host most, host least, set ID, then INCREMENTAL_ID after fragment 38 with no
		// parameter.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[30]);
		sqlBuffer.append(decodedStrings[38]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[27]);
		SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT = sqlBuffer.toString();
		// Same five columns as the statement above, but built on SELECT_COUNT_STATEMENT.
		// doGetCountByInstanceHostSet reads its result from the first column of the first row.
		sqlBuffer = new StringBuffer(SELECT_COUNT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[30]);
		sqlBuffer.append("");
		SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT = sqlBuffer.toString();
		// Host most, host least, set ID and device path take parameters 1 to 4. The fragments
		// around FLAGS_COL take parameters 5 and 6, which doGetAllByHostPartitionSetNotFlags binds
		// to the caller's flags value and to 0.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(decodedStrings[29] + FLAGS_COL + decodedStrings[24]);
		sqlBuffer.append(decodedStrings[33]);
		SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT = sqlBuffer.toString();
		// Keyed on incremental ID, host most, host least, set ID and device path, in that order;
		// doDeleteAllByIncremental binds in the same order. No instance columns appear, so the
		// rows of every MySQL instance for that incremental match.
		sqlBuffer = new StringBuffer(DELETE_INCREMENTAL_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[42]);
		SET_DELETE_ALL_BY_INCRMENTAL = sqlBuffer.toString();
		// Same five-column key as the delete above, built on SELECT_STATEMENT.
		// doGetAllByIncremental binds it in the same order.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[42]);
		SELECT_ALL_BY_INCRMENTAL = sqlBuffer.toString();
		// Host halves and set ID only, which doGetAllByHostSet binds as parameters 1 to 3.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[42]);
		SELECT_ALL_BY_HOST_SET = sqlBuffer.toString();
		// All seven key columns, but ordered differently from the primary-key clause: instance
		// halves, incremental ID, host halves, set ID, device path. doGetByInstanceIncremental
		// follows this order, not psSetPK's.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[42]);
		SELECT_ALL_BY_INSTANCE_INCRMENTAL = sqlBuffer.toString();
		// Instance halves only, bound by doGetAllByInstance.
		sqlBuffer = new StringBuffer(SELECT_STATEMENT);
		sqlBuffer.append(" ");
		sqlBuffer.append(decodedStrings[13]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[42]);
		SELECT_ALL_BY_INSTANCE = sqlBuffer.toString();
		// Starts from fragment 26 and TABLE_NAME instead of SELECT_STATEMENT, and writes FLAGS_COL
		// by its bare name. The key part lists all seven columns in psSetPK's order.
		sqlBuffer = new StringBuffer(decodedStrings[26]);
		sqlBuffer.append(TABLE_NAME);
		sqlBuffer.append(decodedStrings[43]);
		sqlBuffer.append(FLAGS_COL);
		sqlBuffer.append(decodedStrings[35] + FLAGS_COL + decodedStrings[24]);
		sqlBuffer.append(decodedStrings[39]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[14]);
		sqlBuffer.append("");
		SET_INCREMENTAL_FLAGS_STATEMENT = sqlBuffer.toString();
		// Same shape as the statement above, with different fragments around FLAGS_COL. The key
		// columns again follow psSetPK's order.
		sqlBuffer = new StringBuffer(decodedStrings[26]);
		sqlBuffer.append(TABLE_NAME);
		sqlBuffer.append(decodedStrings[43]);
		sqlBuffer.append(FLAGS_COL);
		sqlBuffer.append(decodedStrings[40] + FLAGS_COL + decodedStrings[25]);
		sqlBuffer.append(MYSQLINSTANCE_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(MYSQLINSTANCE_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_MOST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(HOST_ID_LEAST);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(INCREMENTAL_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(SET_ID);
		sqlBuffer.append(decodedStrings[15]);
		sqlBuffer.append(DEVICE_PATH);
		sqlBuffer.append(decodedStrings[14]);
		sqlBuffer.append("");
		UNSET_INCREMENTAL_FLAGS_STATEMENT = sqlBuffer.toString();
	}

	/**
	 * Lists the seven key columns in psSetPK's order, so a statement built with it can be bound by
	 * psSetPK or by doGetByPKPS.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer sqlStatement = new StringBuffer(decodedStrings[13]);
		sqlStatement.append(MYSQLINSTANCE_ID_MOST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(MYSQLINSTANCE_ID_LEAST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(HOST_ID_MOST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(HOST_ID_LEAST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(INCREMENTAL_ID);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(SET_ID);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(DEVICE_PATH);
		sqlStatement.append(decodedStrings[14]);
		sqlStatement.append("");
		return sqlStatement.toString();
	}

	/**
	 * Produces the same sequence as initSelectPKWhereClause. Because the two are separate methods,
	 * a change to the key order must be made in both.
	 */
	protected static String initWhereClause() {
		StringBuffer sqlStatement = new StringBuffer(decodedStrings[13]);
		sqlStatement.append(MYSQLINSTANCE_ID_MOST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(MYSQLINSTANCE_ID_LEAST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(HOST_ID_MOST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(HOST_ID_LEAST);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(INCREMENTAL_ID);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(SET_ID);
		sqlStatement.append(decodedStrings[15]);
		sqlStatement.append(DEVICE_PATH);
		sqlStatement.append(decodedStrings[14]);
		sqlStatement.append("");
		return sqlStatement.toString();
	}

	/**
	 * Binds the insert parameters, runs the statement, and marks the object saved only after
	 * executeUpdate returns. Any SQLException from binding or execution becomes an OMException and
	 * leaves the object unmarked; this includes obj2Statement's rejection of an object that is not
	 * new.
	 */
	@Override
	protected void _doInsertPS(BaseObject bo, PreparedStatement pstmt)
			throws OMException {
		// Any BaseObject that is not a BaseMYSQLIncremental fails here with ClassCastException.
		BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
		try {
			obj2Statement(obj, pstmt);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(decodedStrings[12], e);
		}
		markObjectSaved(bo);
	}

	/**
	 * The getters below hand Peer the static values set at class load. This one returns the shared
	 * array itself, so a change through it would affect every caller.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		// DATABASE_NAME is not declared in this class; it comes from Peer.
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		// PRIMARYKEY is likewise inherited from Peer.
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	/**
	 * Creates the concrete object type that this peer fills and saves.
	 */
	@Override
	protected BaseObject newObject() {
		return new MYSQLIncremental();
	}

	/**
	 * Binds the insert parameters in INSERT_STATEMENT's column order. The host ID comes from the
	 * instance's host; device path, incremental ID and set ID come from the incremental.
	 */
	@Override
	protected void obj2Statement(BaseObject bo, PreparedStatement pstmt)
			throws SQLException {
		BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;

		// Only new objects are inserted. An object that is not new is rejected before any
		// parameter is set.
		if (!obj.isNew()) {
			throw new SQLException(decodedStrings[10]);
		}
		// Each UUID takes two parameters, most significant half first.
		pstmt.setLong(1, obj.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
		pstmt.setLong(2, obj.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
		pstmt.setLong(3, obj.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
		pstmt.setLong(4, obj.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
		pstmt.setString(5, obj.getIncremental().getDevice().getDevicePath());
		pstmt.setLong(6, obj.getIncremental().getIncrementalID());
		pstmt.setLong(7, obj.getIncremental().getSet().getSetID());
	}

	/**
	 * Binds the seven key columns in WHERE_CLAUSE's order, which differs from the insert order:
	 * here incremental ID and set ID come before device path.
	 */
	@Override
	protected void psSetPK(BaseObject bo, PreparedStatement pstmt)
			throws SQLException {
		BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
		pstmt.setLong(1, obj.getMysqlInstance().getMysqlInstanceID().getMostSignificantBits());
		pstmt.setLong(2, obj.getMysqlInstance().getMysqlInstanceID().getLeastSignificantBits());
		pstmt.setLong(3, obj.getMysqlInstance().getHost().getHostID().getMostSignificantBits());
		pstmt.setLong(4, obj.getMysqlInstance().getHost().getHostID().getLeastSignificantBits());
		pstmt.setLong(5, obj.getIncremental().getIncrementalID());
		pstmt.setLong(6, obj.getIncremental().getSet().getSetID());
		pstmt.setString(7, obj.getIncremental().getDevice().getDevicePath());
	}

	/**
	 * Rebuilds an object from one row. It reads the instance UUID, incremental ID, set ID and
	 * device path by their bare column names, then loads the referenced MYSQLInstance and
	 * Incremental through their peers. The row's host columns are not read; the host ID passed to
	 * IncrementalPeer comes from the loaded instance's host.
	 */
	@Override
	protected void rs2Obj(BaseObject bo, ResultSet rs) throws OMException, SQLException {
		BaseMYSQLIncremental obj = (BaseMYSQLIncremental) bo;
		MYSQLInstance mysqlInstance = null;
		Incremental incremental = null;
		String devicePath = null;
		// The two long columns are joined back into one UUID, most significant half first.
		UUID mysqlInstanceID = new UUID(rs.getLong(MYSQLINSTANCE_ID_MOST_COL), rs.getLong(MYSQLINSTANCE_ID_LEAST_COL));
		long incrementalID = rs.getLong(INCREMENTAL_ID_COL);
		long setID = rs.getLong(SET_ID_COL);
		devicePath = rs.getString(DEVICE_PATH_ID);
		try {
			mysqlInstance = MYSQLInstancePeer.doGetByPK(mysqlInstanceID);
		} catch (OMNotFoundException e) {
			// A missing instance is rethrown as an OMException whose message holds the instance
			// ID; the OMNotFoundException is not attached as a cause.
			throw new OMException(decodedStrings[8] + mysqlInstanceID + decodedStrings[6]);
		}
		obj.setMysqlInstance(mysqlInstance);
		// The instance must be loaded first, because the host ID halves passed here come from it.
		// The argument order is incremental ID, set ID, device path, host most, host least.
		try {
			incremental = IncrementalPeer.doGetByPK(incrementalID, setID, devicePath, mysqlInstance.getHost().getHostID().getMostSignificantBits(), mysqlInstance.getHost().getHostID().getLeastSignificantBits());
		} catch (OMNotFoundException e) {
			// As with the instance, a missing incremental becomes an OMException that names its ID
			// and carries no cause.
			throw new OMException(decodedStrings[7] + incrementalID + decodedStrings[6]);
		}
		obj.setIncremental(incremental);
		// The device path read from the row is also stored directly on the object, alongside the
		// loaded incremental.
		obj.setDevicePath(devicePath);
		// Marks the rebuilt object as saved, the same step _doInsertPS takes after a successful
		// insert.
		markObjectSaved(obj);
	}

	/*	PK */
	public static MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set) throws OMException, OMNotFoundException {
		// Opens an embedded connection, delegates to the overload that takes a connection, and
		// closes it in finally on every path. A SQLException, such as a failure to get the
		// connection, surfaces as an OMException.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(instance, partition, incremental, set, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Same connection handling for callers holding raw key values. Note that this argument list
	 * puts device path before incremental ID and set ID.
	 */
	public static MYSQLIncremental doGetByPK(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(instanceIDMost, instanceIDLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Uses the caller's connection and closes only the prepared statement, so the connection stays
	 * open for the caller's further work.
	 */
	public static MYSQLIncremental doGetByPK(MYSQLInstance instance, Partition partition, Incremental incremental, Set set, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			// The guard skips building the concatenated debug message when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[5] + SELECT_PK_STATEMENT);
			}
			pstmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(instance, partition, incremental, set, pstmt);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[4], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Raw-value counterpart of the overload above, with the same statement handling and error
	 * wrapping.
	 */
	public static MYSQLIncremental doGetByPK(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(decodedStrings[5] + SELECT_PK_STATEMENT);
			}
			pstmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(instanceIDMost, instanceIDLeast, hostIDMost, hostIDLeast, devicePath, incrementalID, setID, pstmt);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[4], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	private static MYSQLIncremental doGetByPKPS(MYSQLInstance instance, Partition partition, Incremental incremental, Set set, PreparedStatement pstmt) throws OMException, OMNotFoundException {
		// The host ID comes from the instance's host and the device path from the Partition; the
		// incremental's own host and device are not used.
		return doGetByPKPS(instance.getMysqlInstanceID().getMostSignificantBits(), instance.getMysqlInstanceID().getLeastSignificantBits(), instance.getHost().getHostID().getMostSignificantBits(), instance.getHost().getHostID().getLeastSignificantBits(), partition.getDevicePath(), incremental.getIncrementalID(), set.getSetID(), pstmt);
	}

	/**
	 * Binds the seven keys in psSetPK's order and lets the inherited _doSelect fill a new object
	 * from the result. That same object is returned.
	 */
	private static MYSQLIncremental doGetByPKPS(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, String devicePath, long incrementalID, long setID, PreparedStatement pstmt) throws OMException, OMNotFoundException {
		MYSQLIncremental obj = new MYSQLIncremental();
		try {
			pstmt.setLong(1, instanceIDMost);
			pstmt.setLong(2, instanceIDLeast);
			pstmt.setLong(3, hostIDMost);
			pstmt.setLong(4, hostIDLeast);
			pstmt.setLong(5, incrementalID);
			pstmt.setLong(6, setID);
			pstmt.setString(7, devicePath);
			_doSelect(obj, pstmt);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[3], e);
		}
		return obj;
	}

	/**
	 * Returns one page of rows for a host, passing offset and limit on to _doMultipleSelect, and
	 * opens and closes its own connection.
	 */
	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Binds the two host ID halves as the only parameters. A fresh peer instance is passed to
	 * _doMultipleSelect together with the paging values.
	 */
	public static Records doGetAllHost(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_STATEMENT);
			pstmt.setLong(1, host.getHostID().getMostSignificantBits());
			pstmt.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[2], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Object form of the instance, host and set lookup. It owns and closes its own embedded
	 * connection.
	 */
	public static Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstanceHostSet(instance, host, set, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Raw-value form with the same connection handling.
	 */
	public static Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, long setID, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstanceHostSet(instanceIDMost, instanceIDLeast, hostIDMost, hostIDLeast, setID, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Converts the objects to raw IDs without touching the database. The host comes from the
	 * separate host argument, not from instance.getHost().
	 */
	public static Records doGetAllByInstanceHostSet(MYSQLInstance instance, Host host, Set set, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		return doGetAllByInstanceHostSet(instance.getMysqlInstanceID().getMostSignificantBits(), instance.getMysqlInstanceID().getLeastSignificantBits(), host.getHostID().getMostSignificantBits(), host.getHostID().getLeastSignificantBits(), set.getSetID(), conn, offset, limit);
	}

	/**
	 * Binds five parameters in the statement's order, instance halves, host halves, set ID, and
	 * returns one page of results.
	 */
	public static Records doGetAllByInstanceHostSet(long instanceIDMost, long instanceIDLeast, long hostIDMost, long hostIDLeast, long setID, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_HOST_SET_STATEMENT);
			pstmt.setLong(1, instanceIDMost);
			pstmt.setLong(2, instanceIDLeast);
			pstmt.setLong(3, hostIDMost);
			pstmt.setLong(4, hostIDLeast);
			pstmt.setLong(5, setID);
			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Opens and closes its own embedded connection around the counting overload.
	 */
	public static int doGetCountByInstanceHostSet(MYSQLInstance mysqlInstance, Host host, Set set, int offset, int limit) throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetCountByInstanceHostSet(mysqlInstance, host, set, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Runs the count statement and returns the first column of the first row, or 0 when the query
	 * returns no row.
	 */
	public static int doGetCountByInstanceHostSet(MYSQLInstance mysqlInstance, Host host, Set set, Connection conn, int offset, int limit) throws OMException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int numResults = 0;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_COUNT_BY_INSTANCE_HOST_SET_STATEMENT);
			pstmt.setLong(1, mysqlInstance.getMysqlInstanceID().getMostSignificantBits());
			pstmt.setLong(2, mysqlInstance.getMysqlInstanceID().getLeastSignificantBits());
			pstmt.setLong(3, host.getHostID().getMostSignificantBits());
			pstmt.setLong(4, host.getHostID().getLeastSignificantBits());
			pstmt.setLong(5, set.getSetID());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				numResults = rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closePreparedStmt(pstmt);
		}
		return numResults;
	}

	/**
	 * Opens and closes its own connection. Here the connection comes after offset and limit in the
	 * delegate's arguments, unlike doGetAllHost.
	 */
	public static Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition device, int flags, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByHostPartitionSetNotFlags(host, set, device, flags, offset, limit, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Parameters 1 to 4 are the host halves, the set ID and the partition's device path. Parameter
	 * 5 is the caller's flags value and 6 is the constant 0; both feed the flags fragment in the
	 * statement.
	 */
	public static Records doGetAllByHostPartitionSetNotFlags(Host host, Set set, Partition device, int flags, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_DEVICE_SET_FLAGS_STATEMENT);
			pstmt.setLong(1, host.getHostID().getMostSignificantBits());
			pstmt.setLong(2, host.getHostID().getLeastSignificantBits());
			pstmt.setLong(3, set.getSetID());
			pstmt.setString(4, device.getDevicePath());
			pstmt.setInt(5, flags);
			pstmt.setInt(6, 0);
			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[16], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Unlike the lookups above, this wrapper ends with commitAndCloseConnection, so its connection
	 * is committed as well as closed.
	 */
	public static Records doGetAllByIncremental(Incremental incremental, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		logger.debug(decodedStrings[9]);
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByIncremental(incremental, offset, limit, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Matches on the incremental ID plus the incremental's own host, set and device, with no
	 * instance columns. One page can therefore hold rows for several MySQL instances of that
	 * incremental.
	 */
	public static Records doGetAllByIncremental(Incremental incremental, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {

			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_INCRMENTAL);

			pstmt.setLong(1, incremental.getIncrementalID());
			pstmt.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
			pstmt.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
			pstmt.setLong(4, incremental.getSet().getSetID());
			pstmt.setString(5, incremental.getDevice().getDevicePath());
			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[11], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Removes every row for one incremental across all instances, commits through
	 * commitAndCloseConnection, and returns the number of rows affected.
	 */
	public static int doDeleteAllByIncremental(Incremental incremental) throws OMException, OMNotFoundException {
		Connection conn = null;
		logger.debug(decodedStrings[22]);
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByIncremental(incremental, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * No commit is issued here. Whether the delete persists depends on the caller's connection and
	 * its auto-commit setting, which the first debug line records.
	 */
	public static int doDeleteAllByIncremental(Incremental incremental, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SET_DELETE_ALL_BY_INCRMENTAL);
			// Logs the connection's auto-commit state and then the five key values, before any
			// parameter is bound.
			logger.debug(decodedStrings[18] + conn.getAutoCommit() + decodedStrings[21]);
			logger.debug(decodedStrings[20] + incremental.getIncrementalID() + decodedStrings[19] + incremental.getHost().getHostID().getMostSignificantBits() + decodedStrings[19] + incremental.getHost().getHostID().getLeastSignificantBits() + decodedStrings[19] + incremental.getSet().getSetID() + decodedStrings[19] + incremental.getDevice().getDevicePath() + decodedStrings[21]);
			pstmt.setLong(1, incremental.getIncrementalID());
			pstmt.setLong(2, incremental.getHost().getHostID().getMostSignificantBits());
			pstmt.setLong(3, incremental.getHost().getHostID().getLeastSignificantBits());
			pstmt.setLong(4, incremental.getSet().getSetID());
			pstmt.setString(5, incremental.getDevice().getDevicePath());
			// executeUpdate returns the number of rows removed, which is zero when nothing
			// matched.
			return pstmt.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(decodedStrings[0], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * Single-row lookup that commits and closes its own connection.
	 */
	public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByInstanceIncremental(instance, incremental, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Binds all seven keys in SELECT_ALL_BY_INSTANCE_INCRMENTAL's order, taking host, set and
	 * device from the incremental. _doSelect fills obj, which is returned.
	 */
	public static MYSQLIncremental doGetByInstanceIncremental(MYSQLInstance instance, Incremental incremental, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		MYSQLIncremental obj = new MYSQLIncremental();
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE_INCRMENTAL);

			pstmt.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
			pstmt.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());

			pstmt.setLong(3, incremental.getIncrementalID());
			pstmt.setLong(4, incremental.getHost().getHostID().getMostSignificantBits());
			pstmt.setLong(5, incremental.getHost().getHostID().getLeastSignificantBits());
			pstmt.setLong(6, incremental.getSet().getSetID());
			pstmt.setString(7, incremental.getDevice().getDevicePath());
			_doSelect(obj, pstmt);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[11], e);
		} finally {
			closePreparedStmt(pstmt);
		}
		return obj;
	}

	/**
	 * One page of rows for an instance. It commits and closes its own connection.
	 */
	public static Records doGetAllByInstance(MYSQLInstance instance, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByInstance(instance, offset, limit, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Binds the two instance UUID halves only.
	 */
	public static Records doGetAllByInstance(MYSQLInstance instance, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_INSTANCE);

			pstmt.setLong(1, instance.getMysqlInstanceID().getMostSignificantBits());
			pstmt.setLong(2, instance.getMysqlInstanceID().getLeastSignificantBits());

			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[17], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	/**
	 * One page of rows for a host and set across all instances, incrementals and devices,
	 * committed and closed on exit.
	 */
	public static Records doGetAllByHostSet(Host host, Set set, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByHostSet(host, set, offset, limit, conn);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[1], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Binds the host halves and the set ID as parameters 1 to 3.
	 */
	public static Records doGetAllByHostSet(Host host, Set set, int offset, int limit, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement pstmt = null;
		try {
			pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_HOST_SET);

			pstmt.setLong(1, host.getHostID().getMostSignificantBits());
			pstmt.setLong(2, host.getHostID().getLeastSignificantBits());
			pstmt.setLong(3, set.getSetID());

			return _doMultipleSelect(new MYSQLIncrementalPeer(), pstmt, offset, limit);
		} catch (SQLException e) {
			throw new OMException(decodedStrings[17], e);
		} finally {
			closePreparedStmt(pstmt);
		}
	}

	// Strings shorter than two characters get their first character XORed with 0x24.
	private static char[] flipLeadingCase(String sequence) {
		// toCharArray gives a new array, and this method returns that same array after any change,
		// for decodeChars to work on.
		char[] c = sequence.toCharArray();
		char[] b = c;
		// The loop ends on its first pass for every length. Any length other than one returns at
		// once, including the empty string, and a one-character array leaves the loop because its
		// length is not zero.
		do {
			if (b.length != 1){
				return c;
			}
			b = c;
		} while (b.length == 0);
		// Reached only for a one-character string. decodeChars later XORs index 0 again with its
		// own key value, so such a character is changed by both values.
		b[0] ^= 36;
		return c;
	}

	// XORs each character with a repeating five-value key.
	private static String decodeChars(char[] chars) {
		// Rewrites the array in place, choosing the key value by position modulo five; index 7
		// therefore uses the same value as index 2. Applying the same XOR twice restores the
		// original character.
		for (int i = 0, l = chars.length; i < l; i++) {
			char c = chars[i];
			char k;
			switch (i % 5) {
			case 0:
				k = 111;
				break;
			case 1:
				k = 86;
				break;
			case 2:
				k = 42;
				break;
			case 3:
				k = 23;
				break;
			default:
				k = 36;
			}
			// The XOR of two chars stays within 16 bits, so the cast back to char loses nothing.
			chars[i] = (char) (c ^ k);
		}
		// Interned, so equal results from separate calls share a single String instance.
		return new String(chars).intern();
	}
	
}
