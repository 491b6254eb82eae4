/*
 * Maps scheduled-task rows between objects and one relational table through JDBC, supplying the
 * SQL text and parameter-binding hooks that the Peer base class calls. A static initializer
 * decodes the table and column names, then setup() builds every statement string once at class
 * load; all of these are shared static state, so nothing works until the class has loaded. Writes
 * go through obj2Statement, which binds the name, a serialized task, a serialized recurrence,
 * flags, user names, the host UUID split into two longs, type, recurrence type and finally the
 * task UUID halves. Reads go through rs2Obj, which rebuilds the object and loads its host, while
 * the serialized task is fetched separately by doGetTaskForScheduledTask. Most static queries come
 * in pairs: one borrows an embedded connection and releases it, and the other uses a caller's
 * connection and leaves it open.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import edu.columbia.cpl.Recurrence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

public class ScheduledTaskPeer extends Peer {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(ScheduledTaskPeer.class
			.getName());

	/**
	 * The *_COL fields are bare column names used to read result sets by label; the unsuffixed
	 * fields join TABLE_NAME and the column and are used inside SQL text.
	 */
	protected static String TABLE_NAME, SCHEDULED_TASK_NAME_COL,
			TASK_ID_MOST_COL, TASK_ID_LEAST_COL, HOST_ID_MOST_COL,
			HOST_ID_LEAST_COL, TASK_COL, CRONTAB_ENTRY_COL, FLAGS_COL,
			CREATED_BY_COL, LAST_EDITED_BY_COL, TASK_TYPE_COL,
			RECURRENCE_TYPE_COL, SCHEDULED_TASK_NAME, TASK_ID_MOST,
			TASK_ID_LEAST, HOST_ID_MOST, HOST_ID_LEAST, TASK, CRONTAB_ENTRY,
			FLAGS, CREATED_BY, LAST_EDITED_BY, TASK_TYPE, RECURRENCE_TYPE;

	/**
	 * Count of entries in COLUMNS; the two task ID halves are not among them because they form the
	 * key and are bound after the ten listed columns.
	 */
	protected static int numColumns;

	protected static String[] COLUMNS;

	/**
	 * Built once by setup(); each holds placeholders whose positions must match the set calls in
	 * the query methods below.
	 */
	protected static String WHERE_CLAUSE, SELECT_PK_WHERE_CLAUSE,
			UPDATE_STATEMENT, DELETE_STATEMENT,
			SELECT_STATEMENT, SELECT_PK_STATEMENT,
			SELECT_ALL_HOST_ID_STATEMENT, SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT,
			DELETE_ALL_HOST_ID_STATEMENT, SELECT_ALL_BY_FLAGS_STATEMENT,
			SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT,
			UPDATE_LAST_RUN_FIELDS_STATEMENT;

	/**
	 * Lists twelve columns in exactly the order obj2Statement binds parameters 1 to 12, so
	 * reordering either one requires the same change in the other.
	 */
	private static String INSERT_STATEMENT;

	// messages and SQL fragments, stored masked and decoded at class load
	private static final String[] STRINGS;

	static {
		// Code below indexes this array directly, up to index 38, so the entries must keep their
		// count and order.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// Each entry passes through toMaskedChars before unmask; running the steps in the
			// other order gives a different result for single-character entries.
			STRINGS[i] = unmask(toMaskedChars(encoded[i]));
		}
		// Names are decoded here because setup() and the qualified names below read them.
		TABLE_NAME = unmask(toMaskedChars(""));
		SCHEDULED_TASK_NAME_COL = unmask(toMaskedChars(""));
		TASK_ID_MOST_COL = unmask(toMaskedChars(""));
		TASK_ID_LEAST_COL = unmask(toMaskedChars(""));
		HOST_ID_MOST_COL = unmask(toMaskedChars(""));
		HOST_ID_LEAST_COL = unmask(toMaskedChars(""));
		TASK_COL = unmask(toMaskedChars(""));
		CRONTAB_ENTRY_COL = unmask(toMaskedChars(""));
		FLAGS_COL = unmask(toMaskedChars(""));
		CREATED_BY_COL = unmask(toMaskedChars(""));
		LAST_EDITED_BY_COL = unmask(toMaskedChars(""));
		TASK_TYPE_COL = unmask(toMaskedChars(""));
		RECURRENCE_TYPE_COL = unmask(toMaskedChars(""));
		// Each qualified name is the table name, a separator and the bare column name.
		SCHEDULED_TASK_NAME = TABLE_NAME + "" + SCHEDULED_TASK_NAME_COL;
		TASK_ID_MOST = TABLE_NAME + "" + TASK_ID_MOST_COL;
		TASK_ID_LEAST = TABLE_NAME + "" + TASK_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		TASK = TABLE_NAME + "" + TASK_COL;
		CRONTAB_ENTRY = TABLE_NAME + "" + CRONTAB_ENTRY_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		CREATED_BY = TABLE_NAME + "" + CREATED_BY_COL;
		LAST_EDITED_BY = TABLE_NAME + "" + LAST_EDITED_BY_COL;
		TASK_TYPE = TABLE_NAME + "" + TASK_TYPE_COL;
		RECURRENCE_TYPE = TABLE_NAME + "" + RECURRENCE_TYPE_COL;
		// Must be set before setup() runs, since setup sizes COLUMNS from it.
		numColumns = 10;
		UPDATE_LAST_RUN_FIELDS_STATEMENT = null;
		// Runs last because it reads STRINGS, every name above and numColumns.
		setup();
	}

	/**
	 * Fills COLUMNS and builds every statement string from the static names; the throwaway
	 * instance is only passed to the inherited init helpers that need an instance.
	 */
	protected static void setup() {
		Connection conn = null;

		ScheduledTaskPeer stp = new ScheduledTaskPeer();
		// COLUMNS order matches bind positions 1 to 10 in obj2Statement.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = SCHEDULED_TASK_NAME;
		COLUMNS[1] = TASK;
		COLUMNS[2] = CRONTAB_ENTRY;
		COLUMNS[3] = FLAGS;
		COLUMNS[4] = CREATED_BY;
		COLUMNS[5] = LAST_EDITED_BY;
		COLUMNS[6] = HOST_ID_MOST;
		COLUMNS[7] = HOST_ID_LEAST;
		COLUMNS[8] = TASK_TYPE;
		COLUMNS[9] = RECURRENCE_TYPE;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(stp);
		DELETE_STATEMENT = initDeleteStatement(stp);
		// Plain select over the whole table; doGetAll uses it as is, and the list queries below
		// extend it with a condition.
		SELECT_STATEMENT = STRINGS[22] + TABLE_NAME;
		INSERT_STATEMENT = STRINGS[31] + TABLE_NAME + STRINGS[25]
				+ SCHEDULED_TASK_NAME + STRINGS[19] + TASK + STRINGS[19] + CRONTAB_ENTRY + STRINGS[19]
				+ FLAGS + STRINGS[19] + CREATED_BY + STRINGS[19] + LAST_EDITED_BY + STRINGS[19]
				+ HOST_ID_MOST + STRINGS[19] + HOST_ID_LEAST + STRINGS[19] + TASK_TYPE + STRINGS[19]
				+ RECURRENCE_TYPE + STRINGS[19] + TASK_ID_MOST + STRINGS[19] + TASK_ID_LEAST
				+ STRINGS[30];
		SELECT_PK_STATEMENT = initSelectPKStatement(stp);
		// Condition on the host ID halves; doGetAllHost binds the most significant bits as
		// parameter 1 and the least as parameter 2.
		StringBuffer sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(STRINGS[13]);
		sb.append(HOST_ID_MOST);
		sb.append(STRINGS[14]);
		sb.append(HOST_ID_LEAST);
		sb.append(STRINGS[27]);
		sb.append("");
		sb.append(STRINGS[26]);
		sb.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_HOST_ID_STATEMENT = sb.toString();
		// Same host condition plus the task type column, bound as parameter 3 by
		// doGetAllHostTaskType.
		StringBuffer sb2 = new StringBuffer(SELECT_STATEMENT);
		sb2.append(" ");
		sb2.append(STRINGS[13]);
		sb2.append(HOST_ID_MOST);
		sb2.append(STRINGS[14]);
		sb2.append(HOST_ID_LEAST);
		sb2.append(STRINGS[27]);
		sb2.append(STRINGS[24]);
		sb2.append(TASK_TYPE);
		sb2.append(STRINGS[27]);
		sb2.append("");
		sb2.append(STRINGS[26]);
		sb2.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT = sb2.toString();
		// Delete keyed by the two host ID halves, bound as parameters 1 and 2 by
		// doDeleteAllByHost.
		StringBuffer sb3 = new StringBuffer(STRINGS[29]);
		sb3.append(TABLE_NAME);
		sb3.append(STRINGS[23]);
		sb3.append(HOST_ID_MOST);
		sb3.append(STRINGS[14]);
		sb3.append(HOST_ID_LEAST);
		sb3.append(STRINGS[32]);
		DELETE_ALL_HOST_ID_STATEMENT = sb3.toString();

		StringBuffer sb4 = new StringBuffer(SELECT_STATEMENT);
		sb4.append(" ");
		sb4.append(STRINGS[13]);
		// This condition carries two placeholders, and doGetByFlags binds the same flags value to
		// both.
		sb4.append(STRINGS[20] + FLAGS + STRINGS[18]);
		sb4.append(STRINGS[27]);
		sb4.append("");
		sb4.append(STRINGS[26]);
		sb4.append(SCHEDULED_TASK_NAME);
		SELECT_ALL_BY_FLAGS_STATEMENT = sb4.toString();
		// Selects only the bare task column, keyed by the task ID halves, so the serialized task
		// is read by the TASK_COL label.
		SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT = STRINGS[21] + TASK_COL
				+ STRINGS[28] + TABLE_NAME + STRINGS[23] + TASK_ID_MOST + STRINGS[14]
				+ TASK_ID_LEAST + STRINGS[12];
	}

	/**
	 * Starts with the two task ID halves as placeholders 1 and 2, the same positions psSetPK
	 * binds.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer sb2 = new StringBuffer(STRINGS[13]);
		sb2.append(TASK_ID_MOST);
		sb2.append(STRINGS[14]);
		sb2.append(TASK_ID_LEAST);
		sb2.append(STRINGS[27]);
		sb2.append("");
		return sb2.toString();
	}

	/**
	 * Same key condition as the clause above, differing only in the closing fragment appended.
	 */
	protected static String initWhereClause() {
		StringBuffer sb2 = new StringBuffer(STRINGS[13]);
		sb2.append(TASK_ID_MOST);
		sb2.append(STRINGS[14]);
		sb2.append(TASK_ID_LEAST);
		sb2.append(STRINGS[12]);
		return sb2.toString();
	}

	/**
	 * The freshly generated ID is temporary, because rs2Obj replaces it with the ID stored in the
	 * row.
	 */
	protected BaseObject newObject() {
		return new ScheduledTask(new UUID());
	}

	/**
	 * Task and recurrence are each written with Java serialization into a byte array and bound as
	 * a binary stream; a serialization failure is logged and surfaces as an SQLException.
	 */
	protected void obj2Statement(BaseObject object,
			PreparedStatement statement)
			throws SQLException {
		BaseScheduledTask task = (BaseScheduledTask)object;
		InputStream is = null;
		ByteArrayInputStream bais, bais2;
		ByteArrayOutputStream baos;
		statement.setString(1, task.getScheduledTaskName());
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(task.getTask());
			bais = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			logger.error(STRINGS[6], e);
			throw new SQLException(STRINGS[6]);
		}
		// On a fresh ByteArrayInputStream, available() equals the whole array length, so a
		// 350-byte serialized task is bound with length 350.
		statement.setBinaryStream(2, bais, bais.available());
		try {
			baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(task.getRecurrence());
			bais2 = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			logger.error(STRINGS[5], e);
			throw new SQLException(STRINGS[5]);
		}
		statement.setBinaryStream(3, bais2, bais2.available());
		statement.setInt(4, task.getFlags());
		statement.setString(5, task.getCreatedBy());
		statement.setString(6, task.getLastEditedBy());
		// A task without a host stores both halves as SQL NULL BIGINT, which rs2Obj reads back as
		// no host.
		if (task.getHost() != null) {
			statement.setLong(7, task.getHost().getHostID()
					.getMostSignificantBits());
			statement.setLong(8, task.getHost().getHostID()
					.getLeastSignificantBits());
		} else {
			statement.setNull(7, Types.BIGINT);
			statement.setNull(8, Types.BIGINT);
		}
		statement.setString(9, task.getTaskType());
		statement.setInt(10, task.getRecurrenceType());
		// Task ID halves go last, matching the last two columns of INSERT_STATEMENT.
		statement.setLong(11, task.getScheduledTaskID()
				.getMostSignificantBits());
		statement.setLong(12, task.getScheduledTaskID()
				.getLeastSignificantBits());
	}

	/**
	 * Reads every value by column label, so column order in the query does not matter here; the
	 * task column is not read, and a recurrence that fails to deserialize raises an SQLException.
	 */
	protected void rs2Obj(BaseObject object, ResultSet rs)
			throws OMException, SQLException {
		BaseScheduledTask task = (BaseScheduledTask)object;
		InputStream is = null;
		task.setScheduledTaskName(rs.getString(SCHEDULED_TASK_NAME_COL));
		task.setScheduledTaskID(new UUID(rs.getLong(TASK_ID_MOST_COL),
				rs.getLong(TASK_ID_LEAST_COL)));

		is = rs.getBinaryStream(CRONTAB_ENTRY_COL);
		Recurrence cron;
		try {
			ObjectInputStream ois = new ObjectInputStream(is);
			cron = (Recurrence) ois.readObject();
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[15] + cron);
			}
		} catch (Exception e) {
			logger.error(STRINGS[16], e);
			throw new SQLException(STRINGS[16]);
		}
		task.setRecurrence(cron);
		task.setFlags(rs.getInt(FLAGS_COL));
		task.setCreatedBy(rs.getString(CREATED_BY_COL));
		task.setLastEditedBy(rs.getString(LAST_EDITED_BY_COL));
		// Clears the host first so an object that is filled again does not keep a previous row's
		// host.
		task.setHost(null);
		long hostIDMost = rs.getLong(HOST_ID_MOST_COL);
		// wasNull refers only to the most recent get call, so it is checked right after each
		// getLong; getLong returns 0 for NULL, so the value alone cannot tell them apart.
		boolean hostIDMostWasNull = rs.wasNull();
		long hostIDLeast = rs.getLong(HOST_ID_LEAST_COL);
		boolean hostIDLeastWasNull = rs.wasNull();
		// If either half is NULL, the task has no host.
		if (hostIDMostWasNull || hostIDLeastWasNull) {
			task.setHost(null);
		} else {
			try {
				// Deleted hosts are included, so tasks of a deleted host still load; a host row
				// that is missing altogether becomes an OMException.
				task.setHost(HostPeer.doGetByPKIncludeDeleted(new UUID(
						hostIDMost, hostIDLeast)));
			} catch (OMNotFoundException e) {
				throw new OMException(STRINGS[17], e);
			}
		}
		task.setTaskType(rs.getString(TASK_TYPE_COL));
		task.setRecurrenceType(rs.getInt(RECURRENCE_TYPE_COL));
		// getInt returns 0 for NULL, so a NULL recurrence type is stored as -1 and 0 stays a real
		// value.
		if (rs.wasNull()) {
			task.setRecurrenceType(-1);
		}
		markObjectSaved(object);
	}

	/**
	 * Binds the task ID halves as parameters 1 and 2, matching the key clauses built by
	 * initWhereClause and initSelectPKWhereClause.
	 */
	protected void psSetPK(BaseObject object,
			PreparedStatement statement) throws SQLException {
		BaseScheduledTask task = (BaseScheduledTask)object;
		statement.setLong(1, task.getScheduledTaskID().getMostSignificantBits());
		statement.setLong(2, task.getScheduledTaskID()
				.getLeastSignificantBits());
	}

	/**
	 * These accessors expose the static strings and counts through an instance, so code written
	 * against Peer can reach this table's values.
	 */
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	protected int getNumColumns() {
		return numColumns;
	}

	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * The list queries create fresh instances to pass to _doMultipleSelect; the class declares no
	 * instance fields of its own.
	 */
	public ScheduledTaskPeer() {
	}

	/**
	 * Binds all twelve parameters through obj2Statement and executes; the object is marked saved
	 * only when executeUpdate returns without throwing, and an SQLException is wrapped in an
	 * OMException.
	 */
	protected void _doInsertPS(BaseObject bo, PreparedStatement ps)
			throws OMException {
		BaseScheduledTask task = (BaseScheduledTask)bo;
		ResultSet rs = null;
		try {
			obj2Statement(task, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(STRINGS[35], e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException e) {
			}
		}
		markObjectSaved(bo);
	}

	/**
	 * Borrows an embedded connection and closes it in finally whether the lookup succeeds or
	 * fails; failure to obtain the connection is wrapped in an OMException.
	 */
	public static ScheduledTask doGetByPK(UUID uuid) throws OMException,
			OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(uuid, conn);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * The caller owns the connection, so only the prepared statement is closed here.
	 */
	public static ScheduledTask doGetByPK(UUID uuid, Connection conn)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(uuid, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[33], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Binds the UUID halves as the key parameters and lets _doSelect run the query into a new task
	 * built with that UUID.
	 */
	private static ScheduledTask doGetByPKPS(UUID uuid, PreparedStatement ps)
			throws OMException, OMNotFoundException {
		BaseScheduledTask task = new ScheduledTask(uuid);
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[10]
					+ uuid.toString() + "");
		}
		try {
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			_doSelect(task, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[11], e);
		}
		return (ScheduledTask)task;
	}

	/**
	 * host must be non-null because its ID is read; offset and maxRecords are passed through to
	 * _doMultipleSelect.
	 */
	public static Records doGetAllHost(Host host, int offset, int maxRecords)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, offset, maxRecords);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	public static Records doGetAllHost(Host host, Connection conn,
			int offset, int maxRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new ScheduledTaskPeer(), ps, offset,
					maxRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[37], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Connection-borrowing wrapper; the same non-null host requirement applies.
	 */
	public static Records doGetAllHostTaskType(Host host, String taskType,
			int offset, int maxRecords) throws OMException,
			OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostTaskType(host, taskType, conn, offset,
					maxRecords);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	public static Records doGetAllHostTaskType(Host host, String taskType,
			Connection conn, int offset, int maxRecords) throws OMException,
			OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_TASK_TYPE_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			ps.setString(3, taskType);
			return _doMultipleSelect(new ScheduledTaskPeer(), ps, offset,
					maxRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[8], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetAll(int offset, int maxRecords)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAll(conn, offset, maxRecords);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Binds nothing, because SELECT_STATEMENT has no placeholders.
	 */
	public static Records doGetAll(Connection conn, int offset,
			int maxRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_STATEMENT);
			return _doMultipleSelect(new ScheduledTaskPeer(), ps, offset,
					maxRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[38], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Looks up tasks with the fixed flags value 1 through doGetByFlags on a borrowed connection.
	 */
	public static Records doGetAllEnabled(int offset, int maxRecords)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(1, conn, offset, maxRecords);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	public static Records doGetByFlags(int flags, int offset, int maxRecords)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, conn, offset, maxRecords);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[7], sqle);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * At debug level, logs the statement text and its placeholder count before binding, which
	 * helps when the two flags placeholders do not line up.
	 */
	public static Records doGetByFlags(int flags, Connection conn,
			int offset, int maxRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[2] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[4] + ps.getParameterMetaData().getParameterCount());
			}
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			Records selectRecords = _doMultipleSelect(new ScheduledTaskPeer(),
					ps, offset, maxRecords);

			return selectRecords;
		} catch (SQLException e) {
			throw new OMException(STRINGS[3], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * h must be non-null because its host ID is read immediately.
	 */
	public static int doDeleteAllByHost(Host h) throws OMException {
		return doDeleteAllByHost(h.getHostID());
	}

	/**
	 * Unlike the read wrappers, this one commits before closing, so the deletion persists; it
	 * returns the row count from executeUpdate, which is 0 when the host had no tasks.
	 */
	public static int doDeleteAllByHost(UUID hostID) throws OMException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost(hostID, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[36], e);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Neither commits nor closes the caller's connection, so the caller decides when the deletion
	 * takes effect.
	 */
	public static int doDeleteAllByHost(UUID hostID, Connection conn)
			throws OMException {
		PreparedStatement ps = null;
		int rc = 0;
		try {
			ps = Peer.prepareSelectStatement(conn, DELETE_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			rc = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(STRINGS[34], e);
		} finally {
			closePreparedStmt(ps);
		}
		return rc;
	}

	/**
	 * The task is kept in its own column and read separately, because rs2Obj never loads it.
	 */
	public static Task doGetTaskForScheduledTask(BaseScheduledTask task)
			throws OMException, OMNotFoundException {
		return doGetTaskForScheduledTask(task.getScheduledTaskID());
	}

	/**
	 * Borrows an embedded connection and commits and closes it in finally.
	 */
	public static Task doGetTaskForScheduledTask(UUID uuid)
			throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetTaskForScheduledTask(uuid, conn);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[9], sqle);
		} finally {
			commitAndCloseConnection(conn);
		}
	}

	/**
	 * Only the first matching row is used: its bytes are deserialized, init() is called before
	 * return, and if no row matches, getOMNFE is thrown; OMExceptions raised inside the try pass
	 * straight through because only SQLException is caught.
	 */
	public static Task doGetTaskForScheduledTask(UUID uuid, Connection conn)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		InputStream is = null;
		Task t = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_TASK_BY_SCHEDULED_TASK_ID_STATEMENT);
			ps.setLong(1, uuid.getMostSignificantBits());
			ps.setLong(2, uuid.getLeastSignificantBits());
			rs = ps.executeQuery();
			if (rs.next()) {
				is = rs.getBinaryStream(TASK_COL);
				try {
					ObjectInputStream ois = new ObjectInputStream(is);
					t = (Task) ois.readObject();
				} catch (Exception e) {
					throw new OMException(STRINGS[1], e);
				}
				t.init();
				return t;
			} else {
				throw getOMNFE();
			}
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[0], sqle);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
	}

	// first step of string unmasking: a single-character value has its char flipped
	private static char[] toMaskedChars(String s) {
		// Only a one-character array is changed: XOR with 2 flips bit 1, so code 65 becomes 67;
		// empty and longer arrays pass through untouched.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 2;
		}
		return chars;
	}

	// second step of string unmasking: XOR every char with a five-value rolling key
	private static String unmask(char[] chars) {
		// The key cycles with the position modulo 5, so indexes 0 and 5 both use 54; for example,
		// code 100 at index 0 becomes 100 ^ 54 = 82, and the same key applied again restores 100.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 19;
				break;
			case 2:
				key = 76;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 2;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance; an empty array yields an empty
		// string.
		return new String(chars).intern();
	}

}
