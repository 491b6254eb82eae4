/*
 * Maps backup set records between one database table and Set objects. Each record is keyed by a
 * set ID plus a host UUID that is split into two long columns. All SQL text is assembled once at
 * class load: the static block fills the strings table and then calls setup, which joins those
 * fragments with the column-name fields into the statement fields used by the static and instance
 * methods. Most public operations come in pairs: one opens an embedded connection and releases it
 * in a finally block, and one takes the caller's connection and only prepares, binds and closes a
 * statement. Rows go through rs2Obj and obj2Statement, whose parameter order must match the column
 * lists built in setup.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Supplies the table-specific SQL, parameter binding and row mapping that the inherited Peer
 * machinery (_doSelect, _doMultipleSelect, markObjectSaved and the get accessors) works with; a
 * fresh SetPeer is passed wherever rows must be turned into Set objects.
 */
public class SetPeer extends Peer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every method here; debug output is guarded by isDebugEnabled, so the string
	 * concatenation and the parameter-metadata call only happen when debug logging is on.
	 */
	private static Logger logger = Logger.getLogger(SetPeer.class.getName());

    /**
     * Bare table and column names, computed during static field initialization before the static
     * block runs; rs2Obj reads result columns by these unqualified names.
     */
    protected static String TABLE_NAME = unmask(toMaskedChars(""));
    protected static String SET_ID_COL = unmask(toMaskedChars(""));
    protected static String HOST_ID_MOST_COL = unmask(toMaskedChars(""));
    protected static String HOST_ID_LEAST_COL = unmask(toMaskedChars(""));
    protected static String COMPRESSION_TYPE_COL = unmask(toMaskedChars(""));
    protected static String COMPRESSION_LEVEL_COL = unmask(toMaskedChars(""));
    protected static String ENCRYPTION_TYPE_COL = unmask(toMaskedChars(""));
    protected static String ENCRYPTION_KEY_SIZE_COL = unmask(toMaskedChars(""));
    protected static String TIME_SET_CREATED_COL = unmask(toMaskedChars(""));
    protected static String DISK_USAGE_COL = unmask(toMaskedChars(""));
    protected static String STORAGE_DISK_ID_MOST_COL = unmask(toMaskedChars(""));
    protected static String STORAGE_DISK_ID_LEAST_COL = unmask(toMaskedChars(""));
    protected static String MAX_INCREMENTALS_COL = unmask(toMaskedChars(""));
    protected static String MAX_FREE_SPACE_COL = unmask(toMaskedChars(""));
    protected static String FLAGS_COL = unmask(toMaskedChars(""));
    /**
     * Qualified names built from TABLE_NAME and each bare column name; the statement builders in
     * setup use these, while rs2Obj and the usage statements use the bare _COL forms.
     */
    protected static String SET_ID = TABLE_NAME + "" + SET_ID_COL;
    protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
    protected static String COMPRESSION_TYPE = TABLE_NAME + "" + COMPRESSION_TYPE_COL;
    protected static String COMPRESSION_LEVEL = TABLE_NAME + "" + COMPRESSION_LEVEL_COL;
    protected static String ENCRYPTION_TYPE = TABLE_NAME + "" + ENCRYPTION_TYPE_COL;
    protected static String ENCRYPTION_KEY_SIZE = TABLE_NAME + "" + ENCRYPTION_KEY_SIZE_COL;
    protected static String TIME_SET_CREATED = TABLE_NAME + "" + TIME_SET_CREATED_COL;
    protected static String DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
    protected static String STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
    protected static String STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
    protected static String MAX_INCREMENTALS = TABLE_NAME + "" + MAX_INCREMENTALS_COL;
    protected static String MAX_FREE_SPACE = TABLE_NAME + "" + MAX_FREE_SPACE_COL;
    protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;
    /**
     * Counts the entries of COLUMNS, which leave out the three key columns; obj2Statement binds
     * these eleven values first and then the key, fourteen parameters in total.
     */
    protected static int numColumns = 11;
    protected static String[] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String DELETE_PK_WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;
    /**
     * Null until setup runs from the static block; reachable from outside only through
     * getINSERT_STATEMENT.
     */
    private static String INSERT_STATEMENT = null;
    protected static String UPDATE_STATEMENT;
    protected static String DELETE_STATEMENT;
    protected static String SELECT_STATEMENT;
    protected static String SELECT_PK_STATEMENT;
    protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
    protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
    protected static String SELECT_ALL_HOST_ID_STATEMENT;
    protected static String SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT;
    protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT;
    protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
    protected static String SET_SET_FLAGS_STATEMENT;
    protected static String UNSET_SET_FLAGS_STATEMENT;
    protected static String CHANGE_USAGE_STATEMENT;
    protected static String LOAD_USAGE_STATEMENT;
    protected static String UNSET_ALL_DELETED_FLAGS_STATMENT;

    /**
     * Opens its own embedded connection for a single lookup and closes it without committing; only
     * a failure to obtain the connection is wrapped here, because the inner overload wraps its own
     * SQL errors.
     */
    public static Set doGetByPK(long setId, Host host)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(setId, host, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Uses SELECT_PK_STATEMENT; the IncludeDeleted variant differs only in the statement it
     * prepares. The caller keeps ownership of conn, and only the statement is closed here.
     */
    public static Set doGetByPK(long setId, Host host, Connection conn)
    throws OMException, OMNotFoundException {
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
	        return doGetByPKPS(setId, host, pstmt);
		}
		catch (SQLException e) {
			throw new OMException(strings[10], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    /**
     * Same connection handling as doGetByPK(long, Host), but it routes to the statement built
     * without the FLAGS condition.
     */
    public static Set doGetByPKIncludeDeleted(long setId, Host host)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(setId, host, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * SELECT_PK_INCLUDE_DELETED_STATEMENT is SELECT_STATEMENT plus the clause from
     * initSelectPKIncludeDeletedWhereClause, which lists the same key and pairing columns as the
     * default primary-key clause but leaves out the FLAGS fragment.
     */
    public static Set doGetByPKIncludeDeleted(long setId, Host host, Connection conn)
    throws OMException, OMNotFoundException {
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
	        return doGetByPKPS(setId, host, pstmt);
		}
		catch (SQLException e) {
			throw new OMException(strings[46], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    /**
     * Pages through the sets of one host; start and limit are passed unchanged to
     * _doMultipleSelect.
     */
    public static Records doGetAllHost(Host host, int start, int limit)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * The two parameters are the host UUID halves, most significant first, matching HOST_ID_MOST
     * then HOST_ID_LEAST in SELECT_ALL_HOST_ID_STATEMENT. A null host or host ID fails with
     * NullPointerException before the query runs. The new SetPeer supplies rs2Obj for each row.
     */
    public static Records doGetAllHost(Host host, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
	        pstmt.setLong(++paramIdx, host.getHostID().getMostSignificantBits());
	        pstmt.setLong(++paramIdx, host.getHostID().getLeastSignificantBits());
	        return _doMultipleSelect(new SetPeer(), pstmt, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[50], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    public static Records doGetAllHostIncludeDeleted(Host host, int start, int limit)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostIncludeDeleted(host, conn, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Binds the same two host ID halves as doGetAllHost; only the statement differs, since
     * SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT is built without the FLAGS fragment.
     */
    public static Records doGetAllHostIncludeDeleted(Host host, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT);
	        pstmt.setLong(++paramIdx, host.getHostID().getMostSignificantBits());
	        pstmt.setLong(++paramIdx, host.getHostID().getLeastSignificantBits());
	        return _doMultipleSelect(new SetPeer(), pstmt, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[48], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    public static Records doGetByDisk(StorageDisk disk, int start, int limit)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByDisk(disk, conn, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Binds the storage disk UUID in the two positions where the host variant binds the host UUID,
     * because SELECT_ALL_STORAGE_DISK_ID_STATEMENT puts STORAGE_DISK_ID_MOST and
     * STORAGE_DISK_ID_LEAST there.
     */
    public static Records doGetByDisk(StorageDisk disk, Connection conn, int start, int limit)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
	        pstmt.setLong(++paramIdx, disk.getStorageDiskID().getMostSignificantBits());
	        pstmt.setLong(++paramIdx, disk.getStorageDiskID().getLeastSignificantBits());
	        return _doMultipleSelect(new SetPeer(), pstmt, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[49], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    public static Records doGetByFlags(int checkflags, int start, int limit)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(checkflags, conn, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * SELECT_ALL_BY_FLAGS_STATEMENT has two placeholders around FLAGS, and both receive checkflags
     * here; doGetByNotFlags prepares the same statement and changes only the second value.
     */
    public static Records doGetByFlags(int checkflags,  Connection conn, int start, int limit)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			// Logs the statement text and the parameter count the driver reports, which shows
			// whether the assembled fragments still produce two placeholders.
			if (logger.isDebugEnabled()) {
				logger.debug(strings[41] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(strings[43] + pstmt.getParameterMetaData().getParameterCount());
			}
	        pstmt.setInt(++paramIdx, checkflags);
	        pstmt.setInt(++paramIdx, checkflags);
	        return _doMultipleSelect(new SetPeer(), pstmt, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[42], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    public static Records doGetByNotFlags(int checkflags, int start, int limit)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByNotFlags(checkflags, conn, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Identical to doGetByFlags except that the second placeholder gets 0 instead of checkflags.
     * For example, with checkflags 8 the bound values are 8 and 0 rather than 8 and 8.
     */
    public static Records doGetByNotFlags(int checkflags,  Connection conn, int start, int limit)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[41] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(strings[43] + pstmt.getParameterMetaData().getParameterCount());
			}
	        pstmt.setInt(++paramIdx, checkflags);
	        pstmt.setInt(++paramIdx, 0);
	        return _doMultipleSelect(new SetPeer(), pstmt, start, limit);
		}
		catch (SQLException e) {
			throw new OMException(strings[42], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
    }

    /**
     * Commits explicitly after the update, unlike the lookup wrappers. If the update throws, the
     * commit is skipped and the connection is still closed in finally.
     */
    public static void doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted) throws OMException,
	OMNotFoundException {
    Connection conn = null;
try {
    conn = DataEngine.getEmbeddedConnection();
    doSetSetIsDeleted(setID, hostID, isDeleted, conn);
    conn.commit();
}
catch (SQLException e)
{
    throw new OMException(strings[9], e);
}
finally {
    closeConnection(conn);
}
}

/**
 * Chooses between two update statements that share one placeholder layout: the flag value as
 * parameter 1, then the set ID and the two host ID halves as parameters 2 to 4. Both receive 8,
 * the same value the default selects write next to FLAGS. The update count is not checked, so a
 * key that matches no row raises nothing.
 */
public static void doSetSetIsDeleted(long setID, UUID hostID, boolean isDeleted, Connection conn) throws OMException,
	OMNotFoundException {
PreparedStatement pstmt = null;

try {
    if (isDeleted) {
        pstmt = prepareStatement(conn, SET_SET_FLAGS_STATEMENT);
    } else {
        pstmt = prepareStatement(conn, UNSET_SET_FLAGS_STATEMENT);
    }
    pstmt.setInt(1, 8);
    pstmt.setLong(2, setID);
    pstmt.setLong(3, hostID.getMostSignificantBits());
    pstmt.setLong(4, hostID.getLeastSignificantBits());
    pstmt.executeUpdate();
} catch (SQLException e) {
    throw new OMException(strings[15], e);
} finally {
    closePreparedStmt(pstmt);
}
}

    /**
     * commitAndCloseConnection sits in finally, so it runs even when the inner call throws
     * OMException or OMNotFoundException.
     */
    public static Set doLoadUsageAndQuota(Set set)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(set, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[14], e);
		}
		finally {
		    commitAndCloseConnection(conn);
		}		
    }

    /**
     * Refreshes only the disk usage of the given set in place and returns that same object; the
     * key is bound as set ID, then the host ID halves. When no row comes back, the exception from
     * getOMNFE is thrown; it is not an SQLException, so it passes through the catch unwrapped.
     */
    public static Set doLoadUsageAndQuota(Set set, Connection conn)
    throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    ResultSet rs = null;
	    
		try {
	        pstmt = prepareStatement(conn, LOAD_USAGE_STATEMENT);
	        pstmt.setLong(++paramIdx, set.getSetID());
    	    pstmt.setLong(++paramIdx, set.getHost().getHostID().getMostSignificantBits());
    	    pstmt.setLong(++paramIdx, set.getHost().getHostID().getLeastSignificantBits());
	        rs = pstmt.executeQuery();
	        if (rs.next()) {
	            // Read by the bare DISK_USAGE_COL name, matching the column LOAD_USAGE_STATEMENT
	            // selects.
	            set.setDiskUsage(rs.getLong(DISK_USAGE_COL));
	        } else {
	            throw getOMNFE();
	        }
		}
		catch (SQLException e) {
			throw new OMException(strings[45], e);
		}
		finally {
	    	closeResultSet(rs);
		    closePreparedStmt(pstmt);
		}		
		// Reached only when a row was found, because every other path throws.
		return set;
    }
    
    /**
     * Applies a usage delta without the caller holding a connection; the change is committed in
     * finally by commitAndCloseConnection.
     */
    public static void doChangeUsage(Set set, long usageDiff)
    throws OMException, OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doChangeUsage(set, usageDiff, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[13], e);
		}
		finally {
		    commitAndCloseConnection(conn);
		}		
	}

	/**
	 * usageDiff is bound first because CHANGE_USAGE_STATEMENT places DISK_USAGE_COL on both sides
	 * of its assignment ahead of the key clause. The set, its host and the host ID must be
	 * non-null. The in-memory diskUsage of set is not changed; doLoadUsageAndQuota reads the
	 * stored value back.
	 */
	public static void doChangeUsage(Set set, long usageDiff, Connection conn)
	throws OMException, OMNotFoundException {
	    int paramIdx = 0;
	    PreparedStatement pstmt = null;
	    
		try {
	        pstmt = prepareStatement(conn, CHANGE_USAGE_STATEMENT);
	        pstmt.setLong(++paramIdx, usageDiff);
	        pstmt.setLong(++paramIdx, set.getSetID());
    	    pstmt.setLong(++paramIdx, set.getHost().getHostID().getMostSignificantBits());
    	    pstmt.setLong(++paramIdx, set.getHost().getHostID().getLeastSignificantBits());
	        // Zero affected rows means no set matched the key, and that is reported as not found.
	        if (pstmt.executeUpdate() < 1) {
	            throw getOMNFE();
	        }
		}
		catch (SQLException e) {
			throw new OMException(strings[47], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
	}
    
    /**
     * Commits through commitAndCloseConnection in finally once the inner call has run.
     */
    protected static void doUnsetAllDeletedFlags() throws OMException
    {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[44], e);
		}
		finally {
		    commitAndCloseConnection(conn);
		}		
	}
		
	/**
	 * Binds no parameters, because setup writes the value 8 into UNSET_ALL_DELETED_FLAGS_STATMENT
	 * as text.
	 */
	protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException
	{
	    PreparedStatement pstmt = null;
	    
		try {
		    pstmt = prepareStatement(conn, UNSET_ALL_DELETED_FLAGS_STATMENT);
	        pstmt.executeUpdate();
		}
		catch (SQLException e) {
			throw new OMException(strings[16], e);
		}
		finally {
		    closePreparedStmt(pstmt);
		}		
	}

    /**
     * Must run after strings is filled and after the column-name fields are set; the static block
     * guarantees this by calling it last. It also reads the name fields of HostPeer and
     * VolumePeer. Statements built from others come after them, for example
     * SELECT_PK_INCLUDE_DELETED_STATEMENT after SELECT_STATEMENT and its where-clause.
     */
    protected static void setup() {
        SetPeer peer = new SetPeer();
        
        //initialize columns
        COLUMNS = new String[numColumns];
        
        // This order equals the first eleven placeholders of obj2Statement and of
        // INSERT_STATEMENT; changing one without the others misaligns every bound value.
        COLUMNS[0] = COMPRESSION_TYPE;
        COLUMNS[1] = COMPRESSION_LEVEL;
        COLUMNS[2] = ENCRYPTION_TYPE;
        COLUMNS[3] = ENCRYPTION_KEY_SIZE;
        COLUMNS[4] = TIME_SET_CREATED;
        COLUMNS[5] = DISK_USAGE;
        COLUMNS[6] = STORAGE_DISK_ID_MOST;
        COLUMNS[7] = STORAGE_DISK_ID_LEAST;
        COLUMNS[8] = MAX_INCREMENTALS;
        COLUMNS[9] = MAX_FREE_SPACE;
        COLUMNS[10] = FLAGS;
        
        // COLUMNS and the where-clauses are assigned before initUpdateStatement and
        // initSelectPKStatement are called, so they are already set if those helpers read them.
        WHERE_CLAUSE = initWhereClause();
        
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
        
        SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
        
        UPDATE_STATEMENT = initUpdateStatement(peer);
        
        DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
        
        DELETE_STATEMENT = strings[40] + TABLE_NAME + " " + DELETE_PK_WHERE_CLAUSE;
        
        //initialize select stmt
        SELECT_STATEMENT = strings[22] + TABLE_NAME + strings[1] + HostPeer.TABLE_NAME + strings[1] + VolumePeer.TABLE_NAME + ""; 

        // Needs SELECT_STATEMENT, which is assigned just above.
        SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;

        // Lists the eleven COLUMNS entries followed by SET_ID, HOST_ID_MOST and HOST_ID_LEAST, the
        // same fourteen positions that obj2Statement binds.
        INSERT_STATEMENT =
        strings[37] + TABLE_NAME +
        strings[34] + COMPRESSION_TYPE + strings[1] +
        COMPRESSION_LEVEL + strings[1] + ENCRYPTION_TYPE +
        strings[1] + ENCRYPTION_KEY_SIZE + strings[1] +
        TIME_SET_CREATED + strings[1] + DISK_USAGE + strings[1] +
	        STORAGE_DISK_ID_MOST + strings[1] +
	        STORAGE_DISK_ID_LEAST + strings[1] +
	        MAX_INCREMENTALS + strings[1] +
	        MAX_FREE_SPACE + strings[1] +
	        FLAGS + strings[1] +
	        SET_ID + strings[1] +
	        HOST_ID_MOST + strings[1] +
	        HOST_ID_LEAST + strings[19];
 
        SELECT_PK_STATEMENT = initSelectPKStatement(peer);
        
        //initialize SELECT_ALL_HOST_ID_STATEMENT
        StringBuffer b = new StringBuffer(SELECT_STATEMENT);
        // Assembled in this order: first the fragment with FLAGS and 8, then the host ID columns
        // with their placeholders, then pairings of this table's host columns with HostPeer's and
        // of HostPeer's volume columns with VolumePeer's, and last a trailing part naming SET_ID.
        b.append(" ");
        b.append(strings[2]);
        b.append(strings[5] + FLAGS + strings[1] + 8 + strings[3]);
        b.append(strings[7]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[6]);
        b.append(HostPeer.HOST_ID_MOST);
        b.append(strings[8]);
        b.append(HOST_ID_MOST);
        b.append(strings[7]);
        b.append(HostPeer.HOST_ID_LEAST);
        b.append(strings[8]);
        b.append(HOST_ID_LEAST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_MOST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_MOST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_LEAST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_LEAST);
        b.append(strings[29]);
        b.append(SET_ID);
        b.append(strings[36]);
        SELECT_ALL_HOST_ID_STATEMENT = b.toString();

        //initialize SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT
        b = new StringBuffer(SELECT_STATEMENT);
        // Same construction as SELECT_ALL_HOST_ID_STATEMENT, minus the FLAGS fragment and the
        // separator that followed it.
        b.append(" ");
        b.append(strings[2]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[6]);
        b.append(HostPeer.HOST_ID_MOST);
        b.append(strings[8]);
        b.append(HOST_ID_MOST);
        b.append(strings[7]);
        b.append(HostPeer.HOST_ID_LEAST);
        b.append(strings[8]);
        b.append(HOST_ID_LEAST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_MOST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_MOST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_LEAST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_LEAST);
        b.append(strings[29]);
        b.append(SET_ID);
        b.append(strings[36]);
        SELECT_ALL_HOST_ID_INCLUDE_DELETED_STATEMENT = b.toString();

        //initialize SELECT_ALL_STORAGE_DISK_ID_STATEMENT
        b = new StringBuffer(SELECT_STATEMENT);
        // Follows the host-ID layout, but places the storage disk ID columns where the host ID
        // columns were, while keeping the host and volume pairings.
        b.append(" ");
        b.append(strings[2]);
        b.append(strings[5] + FLAGS + strings[1] + 8 + strings[3]);
        b.append(strings[7]);
        b.append(STORAGE_DISK_ID_MOST);
        b.append(strings[6]);
        b.append(STORAGE_DISK_ID_LEAST);
        b.append(strings[6]);
        b.append(HostPeer.HOST_ID_MOST);
        b.append(strings[8]);
        b.append(HOST_ID_MOST);
        b.append(strings[7]);
        b.append(HostPeer.HOST_ID_LEAST);
        b.append(strings[8]);
        b.append(HOST_ID_LEAST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_MOST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_MOST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_LEAST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_LEAST);
        b.append(strings[29]);
        b.append(SET_ID);
        b.append(strings[36]);
        SELECT_ALL_STORAGE_DISK_ID_STATEMENT = b.toString();

        //initialize SELECT_ALL_BY_FLAGS_STATEMENT
        SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT +
        strings[28] +
        strings[30] + 
        FLAGS +
        strings[25] +
        strings[26] + "";

        //initialize SET_SET_FLAGS_STATEMENT
        b = new StringBuffer(strings[27]);
        // SET_SET_FLAGS_STATEMENT and UNSET_SET_FLAGS_STATEMENT differ only in the fragments
        // wrapped around FLAGS_COL; both end with SET_ID, HOST_ID_MOST and HOST_ID_LEAST, in the
        // order doSetSetIsDeleted binds them.
        b.append(TABLE_NAME);
        b.append(strings[35]);
        b.append(FLAGS_COL);
        b.append(strings[33] + FLAGS_COL + strings[25]);
        b.append(strings[32]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[26]);
        b.append("");
        SET_SET_FLAGS_STATEMENT = b.toString();

        //initialize UNSET_SET_FLAGS_STATEMENT
        b = new StringBuffer(strings[27]);
        b.append(TABLE_NAME);
        b.append(strings[35]);
        b.append(FLAGS_COL);
        b.append(strings[18] + FLAGS_COL + strings[24]);
        b.append(strings[32]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[26]);
        b.append("");
        UNSET_SET_FLAGS_STATEMENT = b.toString();

        //initialize LOAD_USAGE_STATEMENT
        b = new StringBuffer(strings[23]);
        // Selects the bare DISK_USAGE_COL, so doLoadUsageAndQuota can read it by that name, keyed
        // by the set ID and host ID halves.
        b.append(DISK_USAGE_COL);
        b.append(strings[21]);
        b.append(TABLE_NAME);
        b.append(strings[28]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[31]);
        LOAD_USAGE_STATEMENT = b.toString();

        //initialize CHANGE_USAGE_STATEMENT
        b = new StringBuffer(strings[27]);
        // DISK_USAGE_COL appears twice around strings[8], followed by the key clause. The
        // resulting placeholder order is the delta, then the set ID, host most and host least, as
        // bound in doChangeUsage.
        b.append(TABLE_NAME);
        b.append(strings[35]);
        b.append(DISK_USAGE_COL);
        b.append(strings[8]);
        b.append(DISK_USAGE_COL);
        b.append(strings[20]);
        b.append(strings[32]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[31]);
        CHANGE_USAGE_STATEMENT = b.toString();

        //initialize UNSET_ALL_DELETED_FLAGS_STATMENT
        b = new StringBuffer(strings[27]);
        // No key columns are appended here, which is why doUnsetAllDeletedFlags binds nothing.
        b.append(TABLE_NAME);
        b.append(strings[35]);
        b.append(FLAGS_COL);
        b.append(strings[18] + FLAGS_COL + strings[39] + 8 + strings[38]);
        UNSET_ALL_DELETED_FLAGS_STATMENT = b.toString();

    }
    
    /**
     * Combines the FLAGS fragment, the three key columns and the host and volume pairings;
     * compared with initSelectPKIncludeDeletedWhereClause, it only adds the FLAGS fragment and the
     * separator after it.
     */
    protected static String initSelectPKWhereClause() {
        StringBuffer b = new StringBuffer(strings[2]);
        b.append(strings[5] + FLAGS + strings[1] + 8 + strings[3]);
        b.append(strings[7]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[6]);
        b.append(HostPeer.HOST_ID_MOST);
        b.append(strings[8]);
        b.append(HOST_ID_MOST);
        b.append(strings[7]);
        b.append(HostPeer.HOST_ID_LEAST);
        b.append(strings[8]);
        b.append(HOST_ID_LEAST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_MOST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_MOST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_LEAST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_LEAST);
        b.append("");
        return b.toString();
    }
    
    /**
     * Holds the FLAGS fragment and the three key columns, but none of the host or volume pairings.
     */
    protected static String initWhereClause() {
        StringBuffer b = new StringBuffer(strings[2]);
        b.append(strings[5] + FLAGS + strings[1] + 8 + strings[3]);
        b.append(strings[7]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[4]);
        b.append("");
        return b.toString();
    }
    

    
    /**
     * Key-only clause in the order SET_ID, HOST_ID_MOST, HOST_ID_LEAST, matching the three
     * positions that psSetPK binds.
     */
    protected static String initDeletePKWhereClause() {
        StringBuffer b = new StringBuffer(strings[2]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[26]);
        b.append("");
        return b.toString();
    }
    
    /**
     * Carries no condition on FLAGS; apart from that it equals the default primary-key clause.
     */
    protected static String initSelectPKIncludeDeletedWhereClause() {
        StringBuffer b = new StringBuffer(strings[2]);
        b.append(SET_ID);
        b.append(strings[6]);
        b.append(HOST_ID_MOST);
        b.append(strings[6]);
        b.append(HOST_ID_LEAST);
        b.append(strings[6]);
        b.append(HostPeer.HOST_ID_MOST);
        b.append(strings[8]);
        b.append(HOST_ID_MOST);
        b.append(strings[7]);
        b.append(HostPeer.HOST_ID_LEAST);
        b.append(strings[8]);
        b.append(HOST_ID_LEAST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_MOST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_MOST);
        b.append(strings[7]);
        b.append(VolumePeer.VOLUME_ID_LEAST);
        b.append(strings[8]);
        b.append(HostPeer.VOLUME_ID_LEAST);
        b.append("");
        return b.toString();
    }

    /**
     * Rows are mapped into a Set created with ID -1; rs2Obj then overwrites setID from the row.
     */
    protected BaseObject newObject() {
        return new Set(-1L);
    }

    /**
     * Binds fourteen parameters: the COLUMNS order first, then the key. The creation time must be
     * non-null because getTime is called on it, and so must the host.
     */
    protected void obj2Statement(BaseObject _obj, PreparedStatement pstmt) throws SQLException {
    	BaseSet obj = (BaseSet)_obj;
        int paramIdx = 0;
        pstmt.setInt(++paramIdx, obj.getCompressionType());
        pstmt.setInt(++paramIdx, obj.getCompressionLevel());
        pstmt.setInt(++paramIdx, obj.getEncryptionType());
        pstmt.setLong(++paramIdx, obj.getEncryptionKeySize());
        pstmt.setTimestamp(++paramIdx, new Timestamp(obj.getTimeSetCreated().getTime()) );
        pstmt.setLong(++paramIdx, obj.getDiskUsage());
        // A set without a storage disk is stored as two SQL NULLs; rs2Obj detects these with
        // wasNull and maps them back to a null disk.
        if (obj.getStorageDisk() != null) {
        	pstmt.setLong(++paramIdx, obj.getStorageDisk().getStorageDiskID().getMostSignificantBits());
        	pstmt.setLong(++paramIdx, obj.getStorageDisk().getStorageDiskID().getLeastSignificantBits());
        }
        else  {
        	pstmt.setNull(++paramIdx, Types.BIGINT);
        	pstmt.setNull(++paramIdx, Types.BIGINT);
        }
        // MAX_INCREMENTALS is always written as -1, whatever the object holds, and rs2Obj does not
        // read this column back.
        pstmt.setInt(++paramIdx, -1);
        pstmt.setDouble(++paramIdx, obj.getMaxFreeSpace());
        pstmt.setInt(++paramIdx, obj.getFlags());
        pstmt.setLong(++paramIdx, obj.getSetID());
        pstmt.setLong(++paramIdx, obj.getHost().getHostID().getMostSignificantBits());
        pstmt.setLong(++paramIdx, obj.getHost().getHostID().getLeastSignificantBits());
    }

    /**
     * Fills the set from one row in three stages: scalar columns first, then the storage disk
     * through a separate StorageDiskPeer lookup, then the host mapped from the same row by the
     * host's own peer. The object is marked saved only after all fields are set.
     */
    protected void rs2Obj(BaseObject _obj, ResultSet rs) throws OMException, SQLException {
    	BaseSet obj = (BaseSet)_obj;
    	Host tmpHost = new Host(new UUID());
    	StorageDisk tmpDisk = new StorageDisk((UUID)null);
        obj.setID = rs.getLong(SET_ID_COL);
        obj.setCompressionType(rs.getInt(COMPRESSION_TYPE_COL));
        obj.setCompressionLevel(rs.getInt(COMPRESSION_LEVEL_COL));
        obj.setEncryptionType(rs.getInt(ENCRYPTION_TYPE_COL));
        obj.setEncryptionKeySize(rs.getInt(ENCRYPTION_KEY_SIZE_COL));
        obj.setTimeSetCreated(rs.getTimestamp(TIME_SET_CREATED_COL));
        obj.setDiskUsage(rs.getLong(DISK_USAGE_COL));
        try {
	        // wasNull refers to the last column read, so each half is checked straight after its
	        // getLong. The non-short-circuit & evaluates the second check whatever the first gave.
	        // If either half is NULL the set gets no disk; for example, most = 5 and least = NULL
	        // gives null.
	        long diskId1 = rs.getLong(STORAGE_DISK_ID_MOST_COL);
	        boolean hasDiskId = !rs.wasNull();
	        long diskId2 = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
	        if (hasDiskId & !rs.wasNull()) {
	            if (logger.isDebugEnabled())
	                logger.debug(strings[17]);
	            tmpDisk = StorageDiskPeer.doGetByPK(new UUID(diskId1, diskId2));
	        } else {
	        	tmpDisk = null;
	        }
        	obj.setStorageDisk(tmpDisk);
        } catch (OMNotFoundException e) {
        	// a storage disk that cannot be found leaves the set without one
        	obj.setStorageDisk(null);
        }
        obj.setMaxFreeSpace(rs.getDouble(MAX_FREE_SPACE_COL));
        obj.setFlags(rs.getInt(FLAGS_COL));
        // Requires the row to carry the host columns, which come from the table list in
        // SELECT_STATEMENT; the Host built with new UUID() is then filled by the host's own peer
        // from this row.
        tmpHost.getPeer().rs2Obj(tmpHost, rs);
        obj.setHost(tmpHost);
        markObjectSaved(_obj);
    }

    /**
     * Binds the three key positions in the order used by DELETE_PK_WHERE_CLAUSE.
     */
    protected void psSetPK(BaseObject _obj, PreparedStatement pstmt) throws SQLException {
    	BaseSet obj = (BaseSet)_obj;
        pstmt.setLong(1, obj.getSetID());
        pstmt.setLong(2, obj.getHost().getHostID().getMostSignificantBits());
        pstmt.setLong(3, obj.getHost().getHostID().getLeastSignificantBits());
    }

    /**
     * Accessors through which the inherited Peer code reads this class's static statements and
     * column list.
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
     * markObjectSaved runs only after executeUpdate succeeds. On failure, the SQLException is
     * wrapped with the set ID appended to the message, and the object is not marked saved.
     */
    protected void _doInsertPS(BaseObject _obj, PreparedStatement pstmt)
    throws OMException {
    	BaseSet obj = (BaseSet)_obj;
        // obj2Statement only sets SQL statement parameters
        try {
            obj2Statement(obj, pstmt);
            pstmt.executeUpdate();
            if (logger.isDebugEnabled()) {
                logger.debug(strings[11] + obj.toString() + "");
            }
        } catch (SQLException sqle) {
            throw new OMException(strings[12] + obj.getSetID(), sqle);
        }
        markObjectSaved(_obj);
    }

    /**
     * Instance form that fills an object the caller built, so its set ID and host must already be
     * set; the connection is closed without a commit.
     */
    protected BaseSet doGetByPK(BaseSet obj) throws OMException,
            OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(obj, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Returns the object it was given, after doGetByPKPS has filled it, rather than a new
     * instance.
     */
    protected BaseSet doGetByPK(BaseSet _obj, Connection conn) throws OMException,
            OMNotFoundException {
    	BaseSet obj = _obj;
		PreparedStatement pstmt = null;

		try {
			pstmt = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			doGetByPKPS(obj, pstmt);
		} catch (SQLException e) {
            throw new OMException(strings[0], e);
		} finally {
		    closePreparedStmt(pstmt);
		}
		return obj;
    }

    protected BaseSet doGetByPKIncludeDeleted(BaseSet obj) throws OMException,
    OMNotFoundException {
	    Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(obj, conn);
		}
		catch (SQLException e) {
			throw new OMException(strings[9], e);
		}
		finally {
		    closeConnection(conn);
		}		
    }

    /**
     * Same as doGetByPK(BaseSet, Connection), but prepares the statement that lacks the FLAGS
     * condition.
     */
    protected BaseSet doGetByPKIncludeDeleted(BaseSet _obj, Connection conn) throws OMException,
    OMNotFoundException {
	    BaseSet obj = _obj;
	    PreparedStatement pstmt = null;
	    
	    try {
	        pstmt = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
	        doGetByPKPS(obj, pstmt);
	    }
	    catch (SQLException e) {
	        throw new OMException(strings[0], e);
	    }
	    finally {
	        closePreparedStmt(pstmt);
	    }
	    return obj;    	
    }

    /**
     * Binds the set ID, host most and host least in positions 1 to 3, the layout both primary-key
     * select statements share, then lets the inherited _doSelect map the result into obj.
     */
    private static BaseSet doGetByPKPS(BaseSet obj, PreparedStatement pstmt) throws OMException,
    OMNotFoundException {
	    int paramIdx = 0;
		if (logger.isDebugEnabled())
	        logger.debug(strings[52] + obj.getSetID());
		try {
	        pstmt.setLong(++paramIdx, obj.getSetID());
	        pstmt.setLong(++paramIdx, obj.getHost().getHostID().getMostSignificantBits());
	        pstmt.setLong(++paramIdx, obj.getHost().getHostID().getLeastSignificantBits());
	        _doSelect(obj, pstmt);
	        return obj;
		} catch (SQLException e) {
            throw new OMException(strings[51], e);
		}
    }

    /**
     * Builds a Set from the bare key, so the static lookups reuse the object-based path; the host
     * is needed to supply the two key halves.
     */
    private static Set doGetByPKPS(long setID, Host host, PreparedStatement pstmt) throws OMException,
    OMNotFoundException {
    	Set obj = new Set(setID);
    	obj.setHost(host);
    	doGetByPKPS(obj, pstmt);
    	return obj;
    }

    // first step of decoding a stored string: a single character gets an extra mask
    private static char[] toMaskedChars(String s) {
        // The do-while exits on its first pass: every length except 1 returns at once, including
        // 0, so the loop condition never sends control back round.
        char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Changes the array in place; the same array is then passed to unmask.
        chars[0] ^= 0x3c;
        return chars;
    }

    // second step of decoding a stored string: each character is masked with a rotating key
    private static String unmask(char[] chars) {
        // The key cycles by index with period five, so indices 0 and 5 use the same key. XOR is
        // its own inverse, so applying this pass twice to an array restores it.
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 10;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern returns the canonical String instance, so equal results across fields share one
        // object.
        return new String(chars).intern();
    }

	/**
	 * Indexed table of message texts and SQL fragments used throughout the class. It must be
	 * assigned before setup runs, because every statement builder reads it.
	 */
	static private final String[] strings;
	
	static {
		// Fifty-three slots; the highest index used is 52, in the debug log of doGetByPKPS.
		String[] ss = new String[53];
		ss[0] = unmask(toMaskedChars(""));
		ss[1] = unmask(toMaskedChars(""));
		ss[2] = unmask(toMaskedChars(""));
		ss[3] = unmask(toMaskedChars(""));
		ss[4] = unmask(toMaskedChars(""));
		ss[5] = unmask(toMaskedChars(""));
		ss[6] = unmask(toMaskedChars(""));
		ss[7] = unmask(toMaskedChars(""));
		ss[8] = unmask(toMaskedChars(""));
		ss[9] = unmask(toMaskedChars(""));
		ss[10] = unmask(toMaskedChars(""));
		ss[11] = unmask(toMaskedChars(""));
		ss[12] = unmask(toMaskedChars(""));
		ss[13] = unmask(toMaskedChars(""));
		ss[14] = unmask(toMaskedChars(""));
		ss[15] = unmask(toMaskedChars(""));
		ss[16] = unmask(toMaskedChars(""));
		ss[17] = unmask(toMaskedChars(""));
		ss[18] = unmask(toMaskedChars(""));
		ss[19] = unmask(toMaskedChars(""));
		ss[20] = unmask(toMaskedChars(""));
		ss[21] = unmask(toMaskedChars(""));
		ss[22] = unmask(toMaskedChars(""));
		ss[23] = unmask(toMaskedChars(""));
		ss[24] = unmask(toMaskedChars(""));
		ss[25] = unmask(toMaskedChars(""));
		ss[26] = unmask(toMaskedChars(""));
		ss[27] = unmask(toMaskedChars(""));
		ss[28] = unmask(toMaskedChars(""));
		ss[29] = unmask(toMaskedChars(""));
		ss[30] = unmask(toMaskedChars(""));
		ss[31] = unmask(toMaskedChars(""));
		ss[32] = unmask(toMaskedChars(""));
		ss[33] = unmask(toMaskedChars(""));
		ss[34] = unmask(toMaskedChars(""));
		ss[35] = unmask(toMaskedChars(""));
		ss[36] = unmask(toMaskedChars(""));
		ss[37] = unmask(toMaskedChars(""));
		ss[38] = unmask(toMaskedChars(""));
		ss[39] = unmask(toMaskedChars(""));
		ss[40] = unmask(toMaskedChars(""));
		ss[41] = unmask(toMaskedChars(""));
		ss[42] = unmask(toMaskedChars(""));
		ss[43] = unmask(toMaskedChars(""));
		ss[44] = unmask(toMaskedChars(""));
		ss[45] = unmask(toMaskedChars(""));
		ss[46] = unmask(toMaskedChars(""));
		ss[47] = unmask(toMaskedChars(""));
		ss[48] = unmask(toMaskedChars(""));
		ss[49] = unmask(toMaskedChars(""));
		ss[50] = unmask(toMaskedChars(""));
		ss[51] = unmask(toMaskedChars(""));
		ss[52] = unmask(toMaskedChars(""));
		strings = ss;
		// Runs last, so that strings and all the static name fields are ready; the statement
		// fields stay null until this call.
		setup();
	}
}
