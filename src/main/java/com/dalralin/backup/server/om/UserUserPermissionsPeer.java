/*
 * Stores and queries rows that link a user to an admin, with each id kept as a UUID split into two
 * long halves. A static initializer decodes a table of string fragments and the table and column
 * names, then calls setup() to build every SQL statement into static fields before any method can
 * run. The public static reads and deletes come in pairs: one overload opens an embedded
 * connection from DataEngine, hands it to the overload that takes a Connection, and releases it in
 * finally. The Connection overload prepares the statement, binds the UUID halves and closes only
 * the statement. The instance methods bind parameters and map result rows for the inherited Peer
 * routines, and each SQLException is wrapped in an OMException whose message comes from the
 * decoded table.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserUserPermissionsPeer extends Peer {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned inside the static block, so static code that runs before that assignment cannot
	 * log; the debug calls below check isDebugEnabled first so message strings are only built when
	 * they will be written.
	 */
	private static Logger logger;
	/**
	 * The *_COL names are bare column names, which rs2Obj uses to read result columns, while the
	 * plain USER_ID_MOST style fields combine the table name with a column and are what the
	 * statement text is built from.
	 */
	protected static String TABLE_NAME;
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String ADMIN_ID_MOST_COL;
	protected static String ADMIN_ID_LEAST_COL;
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String ADMIN_ID_MOST;
	protected static String ADMIN_ID_LEAST;
	/**
	 * Stays 0, so setup allocates COLUMNS as a zero-length array and getNumColumns reports 0.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE; 
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT;
	protected static String SELECT_ALL_BY_ADMIN_ID_STATEMENT;
	protected static String SELECT_BY_USER_ADMIN_STATEMENT;
	
	protected static String DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT;
	protected static String DELETE_ALL_BY_USER_STATEMENT;
	protected static String DELETE_ALL_BY_ADMIN_STATEMENT;
	/**
	 * Thirty fragments addressed only by index, shared between statement building and the
	 * OMException and debug messages, so renumbering or reordering an entry changes both SQL text
	 * and error text.
	 */
	private static final String[] decodedStrings;
	static
	{
		// Decode the string table, then the table and column names.
		String[] decStrings = new String[30];
		decStrings[0] = decodeString(setCharsFromString(""));
		decStrings[1] = decodeString(setCharsFromString(""));
		decStrings[2] = decodeString(setCharsFromString(""));
		decStrings[3] = decodeString(setCharsFromString(""));
		decStrings[4] = decodeString(setCharsFromString(""));
		decStrings[5] = decodeString(setCharsFromString(""));
		decStrings[6] = decodeString(setCharsFromString(""));
		decStrings[7] = decodeString(setCharsFromString(""));
		decStrings[8] = decodeString(setCharsFromString(""));
		decStrings[9] = decodeString(setCharsFromString(""));
		decStrings[10] = decodeString(setCharsFromString(""));
		decStrings[11] = decodeString(setCharsFromString(""));
		decStrings[12] = decodeString(setCharsFromString(""));
		decStrings[13] = decodeString(setCharsFromString(""));
		decStrings[14] = decodeString(setCharsFromString(""));
		decStrings[15] = decodeString(setCharsFromString(""));
		decStrings[16] = decodeString(setCharsFromString(""));
		decStrings[17] = decodeString(setCharsFromString(""));
		decStrings[18] = decodeString(setCharsFromString(""));
		decStrings[19] = decodeString(setCharsFromString(""));
		decStrings[20] = decodeString(setCharsFromString(""));
		decStrings[21] = decodeString(setCharsFromString(""));
		decStrings[22] = decodeString(setCharsFromString(""));
		decStrings[23] = decodeString(setCharsFromString(""));
		decStrings[24] = decodeString(setCharsFromString(""));
		decStrings[25] = decodeString(setCharsFromString(""));
		decStrings[26] = decodeString(setCharsFromString(""));
		decStrings[27] = decodeString(setCharsFromString(""));
		decStrings[28] = decodeString(setCharsFromString(""));
		decStrings[29] = decodeString(setCharsFromString(""));
		// Must be assigned before setup() runs, because setup and both init*Clause methods index
		// this array.
		decodedStrings=decStrings;
		
		logger = Logger.getLogger(UserUserPermissionsPeer.class.getName());
		
		TABLE_NAME = decodeString(setCharsFromString(""));
		USER_ID_MOST_COL = decodeString(setCharsFromString(""));
		USER_ID_LEAST_COL = decodeString(setCharsFromString(""));
		ADMIN_ID_MOST_COL = decodeString(setCharsFromString(""));
		ADMIN_ID_LEAST_COL = decodeString(setCharsFromString(""));
		// Built only after TABLE_NAME and the column names are set, since all four combine them.
		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		ADMIN_ID_MOST = TABLE_NAME + "" + ADMIN_ID_MOST_COL;
		ADMIN_ID_LEAST = TABLE_NAME + "" + ADMIN_ID_LEAST_COL;
		
		// Every statement field is reset here and then filled by setup(), which has to come last
		// because it reads all the names assigned above.
		numColumns = 0;
		COLUMNS = null;
		WHERE_CLAUSE =null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_USER_ID_STATEMENT = null;
		SELECT_ALL_BY_ADMIN_ID_STATEMENT = null;
		SELECT_BY_USER_ADMIN_STATEMENT = null;
		DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = null;
		DELETE_ALL_BY_USER_STATEMENT = null;
		DELETE_ALL_BY_ADMIN_STATEMENT = null;
		
		setup();
	}
	protected static void setup()
    {
		// A throwaway instance, passed to the inherited init*Statement helpers so they can call
		// this class's overridden getters.
		UserUserPermissionsPeer thisInstance = new UserUserPermissionsPeer(); 
    	
        COLUMNS = new String[numColumns];
        
    	WHERE_CLAUSE = initWhereClause();
    	SELECT_PK_WHERE_CLAUSE= initSelectPKWhereClause();
        UPDATE_STATEMENT = initUpdateStatement(thisInstance);
        DELETE_STATEMENT = initDeleteStatement(thisInstance);
        // SELECT_STATEMENT has to be set before the two buffers below, which both start from its
        // text.
        SELECT_STATEMENT = decodedStrings[10] + TABLE_NAME + "";
        // Names the four columns in the order user-most, user-least, admin-most, admin-least,
        // which is the same order obj2Statement binds parameters 1 to 4; changing one order
        // without the other would swap values between columns.
        INSERT_STATEMENT = decodedStrings[8] + TABLE_NAME +decodedStrings[7] + USER_ID_MOST +
	        decodedStrings[4] + USER_ID_LEAST +
        	decodedStrings[4] + ADMIN_ID_MOST +
        	decodedStrings[4] + ADMIN_ID_LEAST +
        	decodedStrings[3];
        SELECT_PK_STATEMENT = initSelectPKStatement(thisInstance);
        // doGetByUser binds exactly two parameters, most then least significant half, so the user
        // column pair written here must be the only bound values in this statement.
        StringBuffer localStringBuffer1 = new StringBuffer(SELECT_STATEMENT);
        localStringBuffer1.append(decodedStrings[6]);
        localStringBuffer1.append(decodedStrings[7]);
        
        localStringBuffer1.append(USER_ID_MOST);
        localStringBuffer1.append(decodedStrings[5]);
        localStringBuffer1.append(decodedStrings[9]);
        localStringBuffer1.append(USER_ID_LEAST);
        localStringBuffer1.append(decodedStrings[5]);
        localStringBuffer1.append(decodedStrings[2]);
       
        SELECT_ALL_BY_USER_ID_STATEMENT=localStringBuffer1.toString();
        
        // The admin counterpart of the user select, filled by doGetByAdmin with the admin id
        // halves as parameters 1 and 2.
        StringBuffer adminBuffer = new StringBuffer(SELECT_STATEMENT);
        adminBuffer.append(decodedStrings[6]);
        adminBuffer.append(decodedStrings[7]);
        adminBuffer.append(ADMIN_ID_MOST);
        adminBuffer.append(decodedStrings[5]);
        adminBuffer.append(decodedStrings[9]);
        adminBuffer.append(ADMIN_ID_LEAST);
        adminBuffer.append(decodedStrings[5]);
        adminBuffer.append(decodedStrings[2]);
        
        SELECT_ALL_BY_ADMIN_ID_STATEMENT = adminBuffer.toString();
        
        
        // Writes the user pair first and the admin pair second, matching doDeleteAllByUserOrAdmin,
        // which binds one id into positions 1–2 and again into 3–4.
        StringBuffer bufferDeleteAllUserOrAdmin=  new StringBuffer(decodedStrings[11]);
        bufferDeleteAllUserOrAdmin.append(TABLE_NAME);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[6]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[7]);
        bufferDeleteAllUserOrAdmin.append(USER_ID_MOST);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[5]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[9]);
        bufferDeleteAllUserOrAdmin.append(USER_ID_LEAST);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[5]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[2]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[1]);
        bufferDeleteAllUserOrAdmin.append(ADMIN_ID_MOST);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[5]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[9]);
        bufferDeleteAllUserOrAdmin.append(ADMIN_ID_LEAST);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[5]);
        bufferDeleteAllUserOrAdmin.append(decodedStrings[2]);
        DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT = bufferDeleteAllUserOrAdmin.toString();
        
        
        
        // Same pattern as the user select but starting from the delete prefix, bound by
        // doDeleteAllByUser with two parameters.
        StringBuffer bufferDeleteUser=  new StringBuffer(decodedStrings[11]);
        bufferDeleteUser.append(TABLE_NAME);
        bufferDeleteUser.append(decodedStrings[6]);
        bufferDeleteUser.append(decodedStrings[7]);
        bufferDeleteUser.append(USER_ID_MOST);
        bufferDeleteUser.append(decodedStrings[5]);
        bufferDeleteUser.append(decodedStrings[9]);
        bufferDeleteUser.append(USER_ID_LEAST);
        bufferDeleteUser.append(decodedStrings[5]);
        bufferDeleteUser.append(decodedStrings[2]);
        
        DELETE_ALL_BY_USER_STATEMENT = bufferDeleteUser.toString();
        
        // Admin-only delete, bound by doDeleteAllByAdmin with the admin id halves.
        StringBuffer bufferDeleteAdmin=  new StringBuffer(decodedStrings[11]);
        bufferDeleteAdmin.append(TABLE_NAME);
        bufferDeleteAdmin.append(decodedStrings[6]);
        bufferDeleteAdmin.append(decodedStrings[7]);
        bufferDeleteAdmin.append(ADMIN_ID_MOST);
        bufferDeleteAdmin.append(decodedStrings[5]);
        bufferDeleteAdmin.append(decodedStrings[9]);
        bufferDeleteAdmin.append(ADMIN_ID_LEAST);
        bufferDeleteAdmin.append(decodedStrings[5]);
        bufferDeleteAdmin.append(decodedStrings[2]);
        
        DELETE_ALL_BY_ADMIN_STATEMENT = bufferDeleteAdmin.toString();
        
        
    }
    
    
	/**
	 * Joins the four qualified key columns with decodedStrings[22] and differs from
	 * initWhereClause only in the closing fragment. It reads the qualified name fields, so it must
	 * run after the static block assigns them.
	 */
	protected static String  initSelectPKWhereClause()
    {
        StringBuffer stringbuffer = new StringBuffer(decodedStrings[21]);
        stringbuffer.append(USER_ID_MOST);
        stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(USER_ID_LEAST);
    	stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(ADMIN_ID_MOST);
    	stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(ADMIN_ID_LEAST);
    	stringbuffer.append(decodedStrings[5]);
    	stringbuffer.append("");
        return stringbuffer.toString();
    }
    
	/**
	 * Same column sequence as initSelectPKWhereClause, ending with decodedStrings[29] instead.
	 */
	protected static String  initWhereClause()
    {
        StringBuffer stringbuffer = new StringBuffer(decodedStrings[21]);
        stringbuffer.append(USER_ID_MOST);
        stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(USER_ID_LEAST);
    	stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(ADMIN_ID_MOST);
    	stringbuffer.append(decodedStrings[22]);
    	stringbuffer.append(ADMIN_ID_LEAST);
    	stringbuffer.append(decodedStrings[29]);
        return stringbuffer.toString();
    }
	 
    /**
     * The instance starts with no user and no admin until they are set, for example by rs2Obj.
     */
    protected BaseObject newObject()
    {
        return new UserUserPermissions(null, null);
    }
    
    /**
     * u must be non-null; only its user id is passed on.
     */
    public static Records doGetByUser(User u, int start, int limit) throws OMException, OMNotFoundException 
    {
    	return UserUserPermissionsPeer.doGetByUser(u.getUserID(), start, limit) ;
    }
    /**
     * Returns multiple objects by specifying a userID.
     * 
     * @param userID
     * @param start
     * @param limit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetByUser(UUID userID, int start, int limit) throws OMException, OMNotFoundException 
    {
    	Connection con = null;
    	Records doGetByUserRecords = null;
    	try
    	{
    		// The inner overload already turns its own SQLExceptions into OMException, so this
    		// catch serves connection acquisition; finally closes the connection even when
    		// OMNotFoundException propagates.
    		con = DataEngine.getEmbeddedConnection();
    		doGetByUserRecords =UserUserPermissionsPeer.doGetByUser(userID, con, start, limit);
    		
    	}catch(SQLException e)
    	{
    		throw new OMException(decodedStrings[0], e);
    	}finally
    	{
    		closeConnection(con);
    	}
    	return doGetByUserRecords;
    }
/**
 * @param userID The user{@link UUID}
 * @param con The{@link Connection} to use.
 * @param start
 * @param limit
 * @return {@link Records}
 * @throws OMException
 * @throws OMNotFoundException
 */
    public static Records doGetByUser(UUID userID, Connection con, int start, int limit) throws OMException, OMNotFoundException {
        PreparedStatement ps = null;
        Records records = null;
        try
        {
        	// The caller owns con: only the statement is closed here. start and limit go to
        	// _doMultipleSelect unchecked, together with a fresh peer instance.
        	ps = prepareSelectStatement(con, SELECT_ALL_BY_USER_ID_STATEMENT);
        	ps.setLong(1, userID.getMostSignificantBits());
        	ps.setLong(2, userID.getLeastSignificantBits());
        	records =  _doMultipleSelect(new UserUserPermissionsPeer(), ps, start, limit);
        }catch(SQLException e)
        {
        	throw new OMException(decodedStrings[14], e);
        }finally
        {
        	closePreparedStmt(ps);
        }
        return records;
    }
/**
 * u must be non-null; its id is looked up in the admin position.
 */
public static Records doGetByAdmin(User u, int start, int limit) throws OMException, OMNotFoundException
{
	return UserUserPermissionsPeer.doGetByAdmin(u.getUserID() ,start, limit );
}
public static Records doGetByAdmin(UUID adminID, int start, int limit) throws OMException, OMNotFoundException
{
	Connection con = null;
	Records doGetByAdminRecords = null;
	try
	{
		// Same connection handling as the user lookup; connection failures are reported with
		// decodedStrings[0].
		con = DataEngine.getEmbeddedConnection();
		doGetByAdminRecords = UserUserPermissionsPeer.doGetByAdmin(adminID, con, start, limit);
	}catch(SQLException e)
	{
		throw new OMException(decodedStrings[0], e);
	}finally
	{
		closeConnection(con);
	}
	return doGetByAdminRecords;
	
}
public static Records doGetByAdmin(UUID adminID, Connection con, int start, int limit) throws OMException, OMNotFoundException {
    PreparedStatement ps = null;
    Records records = null;
    try
    {
    	// Binds the admin id halves as parameters 1 and 2; the connection stays open for the
    	// caller.
    	ps = prepareSelectStatement(con, SELECT_ALL_BY_ADMIN_ID_STATEMENT);
    	ps.setLong(1, adminID.getMostSignificantBits());
    	ps.setLong(2, adminID.getLeastSignificantBits());
    	records =  _doMultipleSelect(new UserUserPermissionsPeer(), ps, start, limit);
    }catch(SQLException e)
    {
    	throw new OMException(decodedStrings[19], e);
    }finally
    {
    	closePreparedStmt(ps);
    }
    return records;
}
/**
 * Argument order matters: u fills the user half of the key and targetUser the admin half, so
 * swapping them looks up a different mapping.
 */
public static UserUserPermissions doGetByUserAdmin(User u, User targetUser) throws OMException, OMNotFoundException {
	return UserUserPermissionsPeer.doGetByPK(u.getUserID(),targetUser.getUserID());
}
    /**
     * Returns a single record of a User to Admin mapping based on the primaryKeyID.
     * 
     * @param userID
     * @param adminID
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
  
    public static UserUserPermissions doGetByPK(UUID userID, UUID adminID) throws OMException, OMNotFoundException
	{
		Connection con = null;
		UserUserPermissions doGetByPKValue = null;
		try
		{
			// Opens its own embedded connection and always closes it in finally, leaving no open
			// connection with the caller.
			con = DataEngine.getEmbeddedConnection();
			doGetByPKValue = UserUserPermissionsPeer.doGetByPK(userID, adminID, con);
		}catch(SQLException e)
		{
			throw new OMException(decodedStrings[0], e);
		}finally
		{
			closeConnection(con);
		}
		return doGetByPKValue;
	}
public static UserUserPermissions doGetByPK(UUID userID, UUID adminID, Connection con) throws OMException, OMNotFoundException{
    PreparedStatement ps = null;
    UserUserPermissions record= null ;
    try
    {
    	if(logger.isDebugEnabled())
    		logger.debug(decodedStrings[16] + SELECT_PK_STATEMENT);
    	// The key statement is built by the inherited initSelectPKStatement during setup; its four
    	// parameters are bound in doGetByPKPS.
    	ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);
    	record = doGetByPKPS(userID, adminID, ps);
    }catch(SQLException e)
    {
    	throw new OMException(decodedStrings[17], e);
    }finally
    {
    	closePreparedStmt(ps); 
    }
    
    return record;

}
private static UserUserPermissions doGetByPKPS(UUID userID, UUID adminID, PreparedStatement ps)throws OMException, OMNotFoundException
{
    // The record is built with the requested ids first, so psSetPK can read the key back from it
    // and _doSelect can then fill the same object.
    UserUserPermissions record= new UserUserPermissions(new User(userID) , new User(adminID)) ;
    if(logger.isDebugEnabled())
    	logger.debug(decodedStrings[24] + userID.toString() 
    			+ decodedStrings[23] + adminID.toString() + "");
    try
    {
    	// Binds through the record's peer, giving the same four-parameter order as obj2Statement.
    	record.getPeer().psSetPK(record, ps);
    	_doSelect(record, ps);
    }catch(SQLException e)
    {
    	throw new OMException(decodedStrings[25], e);
    }
    return record;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} for either a user assignment or an admin assignment.
 * </p>
 * 
 * @param targetUserOrAdminID the user or admin {@link UUID} 
 * @return number of {@link UserUserPermissions} that have been deleted.
 */
public static int doDeleteAllByUserOrAdmin(UUID targetUserOrAdminID ) throws OMException
{
	Connection con = null;
	int i;
	try{
		// Takes a fresh connection for a single delete and finishes through
		// commitAndCloseConnection, unlike the reads, which only call closeConnection.
		con = DataEngine.getEmbeddedConnection();
		i = UserUserPermissionsPeer.doDeleteAllByUserOrAdmin(targetUserOrAdminID, con);
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[27], sqle);
	}finally
	{
		commitAndCloseConnection(con);
	}
	return i;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} for either a user assignment or an admin assignment.
 * </p>
 * 
 * @param targetUserOrAdminID the user or admin {@link UUID}
 * @param con The connection to use...
 * @return number of {@link UserUserPermissions} that have been deleted
 * @throws OMException
 */
public static int doDeleteAllByUserOrAdmin(UUID targetUserOrAdminID, Connection con) throws OMException
{
	PreparedStatement ps = null;
	int deleted =0;
	try
	{
		// The same UUID fills both the user pair (parameters 1–2) and the admin pair (3–4), so one
		// call covers rows where the id appears in either role.
		ps = prepareSelectStatement(con,DELETE_ALL_BY_USER_OR_ADMIN_STATEMENT);
		ps.setLong(1, targetUserOrAdminID.getMostSignificantBits());
		ps.setLong(2, targetUserOrAdminID.getLeastSignificantBits());
		ps.setLong(3, targetUserOrAdminID.getMostSignificantBits());
		ps.setLong(4, targetUserOrAdminID.getLeastSignificantBits());
		// Returns the affected row count, which is 0 when nothing matched; that is not treated as
		// an error.
		deleted =ps.executeUpdate();
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[13], sqle);
	}finally
	{
		closePreparedStmt(ps);
	}
	return deleted;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} corresponding to the user UUID.
 * </p>
 * 
 * @param userID The user {@link UUID}
 * @return number of {@link UserUserPermissions} that have been deleted.
 */
public static int doDeleteAllByUser(UUID userID) throws OMException
{
	Connection con = null;
	int i;
	try{
		// Own connection per call, closed through commitAndCloseConnection in finally even if the
		// delete throws.
		con = DataEngine.getEmbeddedConnection();
		i = UserUserPermissionsPeer.doDeleteAllByUser(userID, con);
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[12], sqle);
	}finally
	{
		commitAndCloseConnection(con);
	}
	return i;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} corresponding to the user UUID.
 * </p>
 * @param userID The user {@link UUID}
 * @param con The connection to use...
 * @return number of {@link UserUserPermissions} that have been deleted
 * @throws OMException
 */
public static int doDeleteAllByUser(UUID userID, Connection con) throws OMException
{
	PreparedStatement ps = null;
	int deleted =0;
	try
	{
		// Prepared through prepareSelectStatement like the reads and run with executeUpdate; the
		// connection stays open for the caller.
		ps = prepareSelectStatement(con,DELETE_ALL_BY_USER_STATEMENT);
		ps.setLong(1, userID.getMostSignificantBits());
		ps.setLong(2, userID.getLeastSignificantBits());
		deleted =ps.executeUpdate();
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[28], sqle);
	}finally
	{
		closePreparedStmt(ps);
	}
	return deleted;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} corresponding to the admin UUID.
 * </p>
 * 
 * @param adminID The admin {@link UUID}
 * @return number of {@link UserUserPermissions} that have been deleted.
 */
public static int doDeleteAllByAdmin(UUID adminID) throws OMException
{
	Connection con = null;
	int i;
	try{
		// Same connection lifecycle as doDeleteAllByUser, with its own message index.
		con = DataEngine.getEmbeddedConnection();
		i = UserUserPermissionsPeer.doDeleteAllByAdmin(adminID, con);
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[26], sqle);
	}finally
	{
		commitAndCloseConnection(con);
	}
	return i;
}
/**
 * <p>
 * Deletes all {@link UserUserPermissions} corresponding to the admin UUID.
 * </p>
 * @param adminID The admin {@link UUID}
 * @param con The connection to use...
 * @return number of {@link UserUserPermissions} that have been deleted
 * @throws OMException
 */
public static int doDeleteAllByAdmin(UUID adminID, Connection con) throws OMException
{
	PreparedStatement ps = null;
	int deleted =0;
	try
	{
		// Binds only the admin halves; rows where this id is in the user columns are not touched
		// here.
		ps = prepareSelectStatement(con,DELETE_ALL_BY_ADMIN_STATEMENT);
		ps.setLong(1, adminID.getMostSignificantBits());
		ps.setLong(2, adminID.getLeastSignificantBits());
		deleted =ps.executeUpdate();
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[15], sqle);
	}finally
	{
		closePreparedStmt(ps);
	}
	return deleted;
}
/**
 * Parameter order 1–4 must match the column order written into INSERT_STATEMENT; the user and
 * admin of the object must be non-null.
 */
protected void obj2Statement(BaseObject object, PreparedStatement ps) throws SQLException
{
	BaseUserUserPermissions bup = (BaseUserUserPermissions) object;
	ps.setLong(1, bup.getUser().getUserID().getMostSignificantBits());
	ps.setLong(2, bup.getUser().getUserID().getLeastSignificantBits());
	ps.setLong(3, bup.getAdmin().getUserID().getMostSignificantBits());
	ps.setLong(4, bup.getAdmin().getUserID().getLeastSignificantBits());
}
/**
 * Maps one result row into the object: each id is rebuilt from its two halves and resolved to a
 * full User through UserPeer.doGetByPK.
 */
protected void rs2Obj(BaseObject object, ResultSet rs) throws OMException, SQLException
{
	BaseUserUserPermissions bup = (BaseUserUserPermissions) object;
	new User(new UUID());
	new User(new UUID());
	// Read by the bare column names, not the table-qualified ones used in statement text.
	long mostSigUID = rs.getLong(USER_ID_MOST_COL);
	long leastSigUID = rs.getLong(USER_ID_LEAST_COL);
	UUID userID = new UUID(mostSigUID,leastSigUID );
	User user = null;
	try 
	{
		// Each row costs one user lookup here and one admin lookup below; a missing user is raised
		// as OMException rather than OMNotFoundException, so one dangling reference fails the
		// whole read.
		user = UserPeer.doGetByPK(userID);
	} catch (OMNotFoundException e)
	{
		throw new OMException(decodedStrings[20], e);
	}
	bup.setUser(user);
	
	long adminMostSigUID = rs.getLong(ADMIN_ID_MOST_COL);
	long adminLeastSigUID = rs.getLong(ADMIN_ID_LEAST_COL);
	UUID adminID = new UUID(adminMostSigUID, adminLeastSigUID);
	User admin = null;
	try
	{
		admin = UserPeer.doGetByPK(adminID);
	}catch(OMNotFoundException onfe)
	{
		throw new OMException(decodedStrings[20], onfe);
	}
	bup.setAdmin(admin);
	// Reached only when both lookups succeed, so a partly filled object is never marked saved.
	markObjectSaved(object);
}
/**
 * Binds the same four values in the same order as obj2Statement, which the primary-key select
 * relies on.
 */
protected void psSetPK(BaseObject object, PreparedStatement ps) throws SQLException   
{
	BaseUserUserPermissions bup = (BaseUserUserPermissions) object;
	ps.setLong(1, bup.getUser().getUserID().getMostSignificantBits());
	ps.setLong(2, bup.getUser().getUserID().getLeastSignificantBits());
	ps.setLong(3, bup.getAdmin().getUserID().getMostSignificantBits());
	ps.setLong(4, bup.getAdmin().getUserID().getLeastSignificantBits());
}
/**
 * These getters expose the static statements and names to the inherited Peer routines, which work
 * through an instance.
 */
protected String[] getCOLUMNS()
{
	return COLUMNS;
}
protected String getDATABASE_NAME()
{
	return DATABASE_NAME;
}
protected String getDELETE_STATEMENT()
{
	return DELETE_STATEMENT;
}
 protected String getINSERT_STATEMENT()
 {
	 return INSERT_STATEMENT;
 }
protected  int getNumColumns()
{
	return numColumns;
}
protected  String getPRIMARYKEY() {
	return PRIMARYKEY;
}
protected String getSELECT_PK_STATEMENT()
{
	return SELECT_PK_STATEMENT;
}
protected  String getSELECT_STATEMENT()
{
	return SELECT_STATEMENT;
}
protected String getTABLE_NAME()
{
	return TABLE_NAME;
}
protected String getUPDATE_STATEMENT()
{
	return UPDATE_STATEMENT;
}
protected String getWHERE_CLAUSE() 
{
	return WHERE_CLAUSE;
}
protected String getSELECT_PK_WHERE_CLAUSE()
{
	return SELECT_PK_WHERE_CLAUSE;
}
/**
 * markObjectSaved runs only after executeUpdate returns; a failed insert throws first and leaves
 * the object's state as it was.
 */
protected void _doInsertPS(BaseObject object, PreparedStatement ps) throws OMException{
	BaseUserUserPermissions bup = (BaseUserUserPermissions) object;
	try
	{
		obj2Statement(bup, ps);
		ps.executeUpdate();
	}catch(SQLException sqle)
	{
		throw new OMException(decodedStrings[18], sqle);
	}
	markObjectSaved(object);
}


// Single-character strings get their first character XOR-ed with 0xB.
private static char[] setCharsFromString(String string) {
	char[] arrayOfChar = string.toCharArray();
	// Runs at most one pass: an array of length one leaves through break to the XOR below, and any
	// other length is returned unchanged.
	for (;;) {
		if (arrayOfChar.length == 1) {
			if (arrayOfChar.length != 0)
				break;
			continue;
		}
		return arrayOfChar;
	}
	arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0xB);
	return arrayOfChar;
}



// XOR-decodes the characters with a key cycling every five positions; the first character is always processed.
private static String decodeString(char[] arrayOfChar) {
	// Rewrites the given array in place, choosing the key by position mod 5; for example position
	// 7 gives 7 % 5 = 2, key 52, and position 5 wraps to key 94.
	int i = arrayOfChar.length;
	int h = 0;
	char[] chaz = arrayOfChar;
	while (h < i) {
		char c = chaz[h];
		int j;
		switch (h % 5) {
		case 0:
			j = 94;
			break;
		case 1:
			j = 31;
			break;
		case 2:
			j = 52;
			break;
		case 3:
			j = 103;
			break;
		default:
			j = 11;
			break;
		}
		int chazChar = c ^ j;
		chaz[h] = (char) chazChar;
		h++;
	}
	// Interned, so equal decoded results are the same String instance.
	return (new String(chaz)).intern();
}
}
