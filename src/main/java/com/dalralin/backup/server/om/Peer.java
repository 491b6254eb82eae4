/*
 * Maps BaseObject instances to database rows over JDBC: the public doSave, doInsert, doUpdate and
 * doDelete calls go through private helpers that prepare a statement, let the object's own peer
 * (from ds.getPeer()) bind values or the key through abstract hooks, execute it, and close the
 * statement in a finally block. The select helpers turn result rows into objects through newObject
 * and rs2Obj, for a single row or a paged batch. SQL text comes from the abstract getters or from
 * the init*Statement builders, which assemble it from the table name and column list. Each failing
 * JDBC call is wrapped in an OMException, and the save and delete variants without a connection
 * argument open, commit and close their own connection.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerInfo;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Subclasses supply per-table SQL and row mapping; the operations here are static and dispatch
 * through the peer that each object returns.
 */
public abstract class Peer implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Message and SQL-fragment texts, looked up by index in the methods below; each entry passes
	 * through flipLeadingCase and then decodeChars during class initialization.
	 */
	private static final String strings[] = {
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")),
			decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase("")), decodeChars(flipLeadingCase(""))};
	private static Logger logger = Logger.getLogger(Peer.class.getName());

	/**
	 * Created once, so its stack trace points at class initialization rather than at the code that
	 * throws it.
	 */
	private static OMNotFoundException FAST_OMNFE = new OMNotFoundException();

	/**
	 * Because these fields are static, each has a single copy shared by Peer and all subclasses;
	 * the operations below read SQL through the abstract getters instead.
	 */
	protected static String DATABASE_NAME;
	protected static String TABLE_NAME;
	protected static int    numColumns;
	protected static String [] COLUMNS;

	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String PRIMARYKEY;
	protected static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;

	/**
	 * newObject makes an empty object for rs2Obj to fill, obj2Statement binds an object's values
	 * for update, psSetPK binds only the key for delete, and _doInsertPS runs the insert.
	 */
	protected abstract BaseObject newObject();
	protected abstract void obj2Statement(BaseObject src, PreparedStatement stmt)
	throws SQLException;
	protected abstract void rs2Obj(BaseObject dest, ResultSet rs)
	throws OMException, SQLException;
	protected abstract void psSetPK(BaseObject src, PreparedStatement ps)
	throws SQLException;
	protected abstract String[] getCOLUMNS ();
	protected abstract String getDATABASE_NAME ();
	protected abstract String getDELETE_STATEMENT ();
	protected abstract String getINSERT_STATEMENT ();
	protected abstract int getNumColumns ();
	protected abstract String getPRIMARYKEY ();
	protected abstract String getSELECT_PK_STATEMENT ();
	protected abstract String getSELECT_STATEMENT ();
	protected abstract String getTABLE_NAME ();
	protected abstract String getUPDATE_STATEMENT ();
	protected abstract String getWHERE_CLAUSE ();
	protected abstract String getSELECT_PK_WHERE_CLAUSE ();
	protected abstract void _doInsertPS (BaseObject ds, PreparedStatement stmt) throws OMException;


	static {
		int col = 0;
		String tmp = "";
		// Steps col from 0 to 9 and assigns one static field per step in a fixed order; the step
		// that sets SELECT_PK_STATEMENT moves col to 10, which ends the loop.
		do {
			switch(col) {
			case 0:
				DATABASE_NAME = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 1;
				break;
			case 1:
				TABLE_NAME = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				numColumns = 0;
				// numColumns and COLUMNS start as zero and an empty array.
				COLUMNS = new String[0];
				col = 2;
				break;
			case 2:
				WHERE_CLAUSE = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 3;
				break;
			case 3:
				SELECT_PK_WHERE_CLAUSE = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 4;
				break;
			case 4:
				PRIMARYKEY = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 5;
				break;
			case 5:
				INSERT_STATEMENT = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 6;
				break;
			case 6:
				UPDATE_STATEMENT = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 7;
				break;
			case 7:
				DELETE_STATEMENT = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 8;
				break;
			case 8:
				SELECT_STATEMENT = decodeChars(flipLeadingCase(tmp));
				tmp = "";
				col = 9;
				break;
			case 9:
				SELECT_PK_STATEMENT = decodeChars(flipLeadingCase(tmp));
				col = 10;
				break;
			}
		} while(col != 10);
	}

	/**
	 * Prepares the delete statement on the caller's connection and hands it to _doDeletePS; the
	 * statement is closed in finally whether or not the delete succeeds, and committing is left to
	 * the caller.
	 */
	private static void _doDelete(BaseObject ds, java.sql.Connection c)
	throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[3]
					+ ds.getPeer().getDELETE_STATEMENT ());
		}
		try {
			stmt =
				prepareStatement(c, ds.getPeer().getDELETE_STATEMENT ());
			ds.getPeer()._doDeletePS(ds, stmt);
		} catch (SQLException sqlE) {
			throw new OMException(strings[2], sqlE);
		} finally {
			closePreparedStmt(stmt);
		}
	}


	private void _doDeletePS(BaseObject ds, PreparedStatement stmt)
	throws OMException {
		try
		{
			// Only the primary key is bound before execution, so no other values from the object
			// reach the delete.
			ds.getPeer().psSetPK(ds, stmt);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			throw new OMException(strings[2], sqle);
		}
	}

	private static void _doUpdate(BaseObject ds, java.sql.Connection c, String updateStmt)
	throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[24]
					+ updateStmt);
		}
		try {
			stmt = prepareStatement(c, updateStmt);
			if (logger.isDebugEnabled()) {
				logger.debug(
						strings[23]
						+ updateStmt);
			}

			ds.getPeer()._doUpdatePS(ds,stmt);
		} catch (SQLException sqlE) {
			throw new OMException(strings[22], sqlE);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	private void _doUpdatePS(BaseObject ds, PreparedStatement stmt)
	throws OMException {
		try {
			obj2Statement(ds, stmt);

			if (logger.isDebugEnabled()) {
				logger.debug(
						strings[19] + ds.toString());
			}

			stmt.executeUpdate ();
		} catch (SQLException sqle) {
			throw new OMException(strings[20], sqle);
		}

		// Reached only when executeUpdate returns normally; clearing both flags makes a later
		// doSave skip the object until it is modified again.
		markObjectSaved(ds);
	}

	/**
	 * prepareInsertStatement requests generated keys; binding and execution happen in the
	 * subclass's _doInsertPS.
	 */
	private static void _doInsert(BaseObject ds, java.sql.Connection c, String stmtInsert) throws OMException {
		PreparedStatement stmt = null;
		if (logger.isDebugEnabled()) {
			logger.debug(strings[4] + stmtInsert);
		}
		try {
			stmt = prepareInsertStatement(c,stmtInsert);
			ds.getPeer()._doInsertPS(ds,stmt);
		} catch (SQLException e) {
			throw new OMException(strings[5], e);
		} finally {
			closePreparedStmt(stmt);
		}
	}

	/**
	 * With detailed errors or debug logging on, each call builds a fresh exception whose stack
	 * trace shows the caller; otherwise the shared FAST_OMNFE is returned and no new exception is
	 * built.
	 */
	public static OMNotFoundException getOMNFE() {
		if(ServerInfo.isDetailedErrors() || logger.isDebugEnabled()) {
			return new OMNotFoundException();
		}else {
			return FAST_OMNFE;
		}
	}


	protected static PreparedStatement prepareInsertStatement(Connection c, String Q)
	throws SQLException {
		// RETURN_GENERATED_KEYS lets getGeneratedKeys be read from this statement after it runs.
		return c.prepareStatement(Q, Statement.RETURN_GENERATED_KEYS);
	}

	protected static PreparedStatement prepareStatement(Connection c, String Q)
	throws SQLException {
		return c.prepareStatement(Q);
	}
	
	protected static PreparedStatement prepareSelectStatement(Connection c, String Q)
	throws SQLException {
		// _doMultipleSelect needs a scrollable result set for absolute() and last(); a
		// forward-only one rejects those calls with SQLException.
		return c.prepareStatement(Q, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	protected static Records _doMultipleSelect (Peer peer, PreparedStatement stmt, int limit) 
	throws OMException, OMNotFoundException {
		// Pages from the first row, start 0.
		return _doMultipleSelect(peer, stmt, 0, limit);
	}
	
	/**
	 * Reads up to limit rows from zero-based offset start and records the full row count. With 25
	 * matching rows, start 20 and limit 10: absolute(21) succeeds, rows 21 to 25 become five
	 * records, next() then returns false, and last() reports 25. With start 30, absolute(31) fails
	 * and the not-found exception is thrown.
	 */
	protected static Records _doMultipleSelect (Peer peer, PreparedStatement stmt, int start, int limit)
	throws OMException, OMNotFoundException {
		ResultSet rs = null;
		Records records = new Records(10);
		BaseObject ds  = null;
		
		// These checks run only when assertions are enabled; with limit 0 the size check below
		// never matches, so every remaining row is read.
		assert(start >= 0);
		assert(limit > 0);

		try {
			rs = stmt.executeQuery();

			//rs.absolute(n) - positions n to the position indicated.
			//If n is less than 0, it will move from the last row backwards.
			if(!rs.absolute(start+1)) {
				throw getOMNFE();
			}
			
			// The cursor already sits on the row for offset start (JDBC rows count from 1, hence
			// start+1); the size check comes before each read, so at most limit rows are mapped.
			for( ; ; ) {
				if(records.size() == limit) {
					break;
				}
				
				ds = peer.newObject();
				peer.rs2Obj(ds, rs);
				records.add(ds);
				
				boolean calloutNext = rs.next();
				if(!calloutNext) {
					break;
				}
			}
		

			if ( records.size() == 0 ) {
				throw getOMNFE();
			}
			
			/**
			 * Count the total number of rows in the result.
			 */
			rs.last();
			// After last(), getRow() is the 1-based index of the final row, which is the total row
			// count of the whole query and not just this page.
			int totalRecords = rs.getRow();
			records.setTotalRecordsAvailable(totalRecords);
			
		} catch (SQLException sqle) {
			throw new OMException(strings[29], sqle);
		} finally {
		  closeResultSet(rs);
		}
		
		return records;
	}

	/**
	 * Expects exactly one row: no row throws the not-found exception, and a second row throws
	 * OMException after the first has already been copied into ds.
	 */
	protected static void _doSelect(BaseObject ds, PreparedStatement stmt)
	throws OMException, OMNotFoundException {
		ResultSet rs = null;

		try {
			// Get the ResultSet.
			rs = stmt.executeQuery();
			// Advance to the first row.  If there is none, throw an
			// OMNotFoundException.
			if (rs.next () == false) {
				throw getOMNFE();
			}
			ds.getPeer().rs2Obj(ds, rs);

			if (rs.next() == true) {
				throw new OMException (strings[11]);
			}
		} catch (SQLException sqle) {
			throw new OMException(strings[10], sqle);
		} finally {
		  closeResultSet(rs);
		}
	}

	/**
	 * Builds the prefix, table name, strings[7], the column names joined by strings[8],
	 * strings[6], then Q2, which gets one strings[8] before each column after the first; with
	 * three columns, Q1 holds three names and two separators and Q2 holds two separators.
	 */
	protected static String initInsertStatement(Peer peer)
	{
		int i = 0;
		StringBuffer Q1 = new StringBuffer(strings[9]);
		StringBuffer Q2 = new StringBuffer("");

		Q1.append(peer.getTABLE_NAME());
		Q1.append(strings[7]);

		int max = peer.getNumColumns();
		String [] columns = peer.getCOLUMNS();
		for ( i = 0; i < max; i++ )
		{
			if ( i > 0 )
			{
				Q1.append(strings[8]);
				Q2.append(strings[8]);
			}
			Q1.append(columns[i]);
			Q2.append("");
		}

		Q1.append(strings[6]);
		Q1.append(Q2);
		Q1.append("");

		return Q1.toString();
	}


	/**
	 * Each column name is followed by strings[17], columns are joined by strings[8], and a space
	 * plus the where clause closes the statement; columns come in getCOLUMNS order up to
	 * getNumColumns, so an array shorter than that count throws ArrayIndexOutOfBoundsException.
	 */
	protected static String initUpdateStatement(Peer peer)
	{
		int i = 0;
		StringBuffer Q1 = new StringBuffer(strings[16]);

		Q1.append(peer.getTABLE_NAME());

		Q1.append(strings[18]);

		int max = peer.getNumColumns();
		String [] columns = peer.getCOLUMNS();

		for ( i = 0; i < max; i++ )
		{
			if ( i > 0 )
			{
				Q1.append(strings[8]);
			}

			Q1.append(columns[i]);
			Q1.append(strings[17]);
		}

		Q1.append(" ");
		Q1.append(peer.getWHERE_CLAUSE());

		return Q1.toString();
	}

	/**
	 * Uses the same WHERE_CLAUSE as updates.
	 */
	protected static String initDeleteStatement(Peer peer)
	{
		StringBuffer Q1 = new StringBuffer(strings[13]);

		Q1.append(peer.getTABLE_NAME());

		Q1.append(" ");
		Q1.append(peer.getWHERE_CLAUSE());

		return Q1.toString();
	}

	protected static String initSelectStatement(Peer peer)
	{
		StringBuffer Q1 = new StringBuffer(strings[21]);

		Q1.append(peer.getTABLE_NAME());

		return Q1.toString();
	}

	/**
	 * Reads getSELECT_STATEMENT, so the plain select must be set first; if it is null, the
	 * StringBuffer constructor throws NullPointerException.
	 */
	protected static String initSelectPKStatement(Peer peer)
	{
		StringBuffer Q1 = new StringBuffer(peer.getSELECT_STATEMENT());

		Q1.append(" ");
		Q1.append(peer.getSELECT_PK_WHERE_CLAUSE());

		return Q1.toString();
	}

	
	protected static void markObjectSaved (BaseObject ds)
	{
		ds.setNew(false);
		ds.setModified(false);
	}

	public static void doInsert(BaseObject ds, java.sql.Connection conn) throws OMException {
		_doInsert(ds, conn, ds.getPeer().getINSERT_STATEMENT());
	}

	public static void doUpdate(BaseObject ds, java.sql.Connection conn) throws OMException {
		_doUpdate(ds, conn, ds.getPeer().getUPDATE_STATEMENT());
	}

	/**
	 * The commit is reached only when the delete did not throw, and the connection is closed
	 * either way; an OMException from closing replaces any earlier one.
	 */
	public static void doDelete(BaseObject ds)
	throws OMException {
		java.sql.Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doDelete(ds,conn);
			conn.commit();
		} catch (SQLException e) {
			throw new OMException(strings[12], e);
		} finally {
			closeConnection(conn);
		}
	}

	public static void doDelete(BaseObject ds, java.sql.Connection c) throws OMException
	{
		_doDelete(ds, c);
	}

	/**
	 * Handles the connection the same way as doDelete(ds) and returns the object it was given.
	 */
	public static BaseObject doSave(BaseObject ds) throws OMException
	{
		java.sql.Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			doSave(ds, conn);
			conn.commit();
		} catch (SQLException sqlE){
			throw new OMException(strings[25], sqlE);
		} finally {
			closeConnection(conn);
		}
		return ds;
	}

	/**
	 * Does nothing unless the object is modified; a new object is inserted and then marked not new
	 * here, an existing one is updated, and the update path also clears the modified flag through
	 * markObjectSaved.
	 */
	public static BaseObject doSave(BaseObject ds, java.sql.Connection c)
	throws OMException
	{
		if(ds.isModified()) {
			if(ds.isNew()) {
				doInsert(ds, c);
				ds.setNew(false);
			} else {
				doUpdate(ds, c);
			}
		}
		return ds;
	}
	
	/**
	 * A null result set is logged with a fresh NullPointerException to record the stack, not
	 * thrown; a failed close is logged as well, so callers in finally blocks carry on.
	 */
	public static void closeResultSet(ResultSet rs) {
		if(rs != null) {
			try {
				rs.close();
			}catch(SQLException e) {
				logger.error(strings[15], e);
			}
		}else {
			logger.error(strings[14], new NullPointerException());
		}
	}

	public static void closePreparedStmt(PreparedStatement stmt) {
		if(stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				logger.error(strings[27], e);
			}
		}else {
			logger.error(strings[28], new NullPointerException());
		}
	}
	
	/**
	 * Unlike the result set and statement helpers, a failed close here is rethrown as OMException;
	 * a null connection is only logged.
	 */
	public static void closeConnection(Connection c) throws OMException {
		if(c != null) {
			try {
				c.close();
			}catch(SQLException sqle) {
				throw new OMException(strings[0], sqle);
			}
		}else {
			logger.error(strings[1], new NullPointerException());
		}
	}
	
	/**
	 * finally closes the connection even when commit fails; if closing also fails, its OMException
	 * replaces the commit one.
	 */
	public static void commitAndCloseConnection(Connection c) throws OMException {
		if(c != null) {
			try {
				c.commit();
			} catch (SQLException sqle) {
				throw new OMException(strings[26], sqle);
			}finally {
				closeConnection(c);
			}
		}else {
			logger.error(strings[1], new NullPointerException());
		}
	}
	
	
	
	// XORs each character with a repeating five-value key and interns the result.
	private static String decodeChars(char param[])
	{
		int len = param.length;
		// ac is the same array as param, so the input is overwritten in place rather than copied.
		char ac[] = param;
		for (int i = 0; i < len; i++)
		{
			char dc;
			switch(i % 5)
			{
			case 0: dc = 60;break;
			case 1: dc = 97;break;
			case 2: dc = 66;break;
			case 3: dc = 64;break;
			default:
			dc = 32;
			break;
			}
			ac[i] = (char)(ac[i] ^ dc);
		}
		// intern() makes equal decoded texts share one String instance.
		return new String(ac).intern();
	}

	// A single-character input additionally has that character XORed with 0x20.
	private static char[] flipLeadingCase(String param) {
		// toCharArray gives a fresh array, which decodeChars then overwrites; inputs of any other
		// length, including empty, come back unchanged.
		char data[] = param.toCharArray();
		if(data.length == 1) {
			data[0] = ((char)(data[0] ^ ' '));
		}
		return data;
	}

}
