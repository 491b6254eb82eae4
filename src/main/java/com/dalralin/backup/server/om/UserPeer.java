/*
 * Maps user rows between the database and BaseUser or User objects, and offers static lookups and
 * flag updates over them. A static initializer fills a table of decoded text pieces and the table
 * and column names, then calls setup(), which joins those pieces into shared static SQL strings;
 * every query method reads these fields, so none of them can run before class initialization ends.
 * The instance hooks (obj2Statement, rs2Obj, psSetPK and the getters) feed the inherited Peer
 * machinery. Each public static operation has one overload that borrows a connection from
 * DataEngine.getEmbeddedConnection and closes it, and another that works on a caller's connection
 * and closes only its own statements.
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
 * Peer subclass for the user table; its instance hooks and static SQL strings are shared with the
 * inherited select, insert and update helpers.
 */
public class UserPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the static block before setup() runs; getUPDATE_STATEMENT, doGetByPKPS,
	 * doGetByFlags, doSearchByUserName and doGetByUsersFilter read it only when debug logging is
	 * enabled.
	 */
	private static Logger logger;

	//Table and Column Names
	protected static String TABLE_NAME;
	/**
	 * The bare *_COL names are what rs2Obj and doGetByUsersFilter read from a ResultSet, and the
	 * flag statements use FLAGS_COL directly.
	 */
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String USERNAME_COL;
	protected static String EMAIL_ADDRESS_COL;
	protected static String PASSWORD_COL;
	protected static String FLAGS_COL;

	/**
	 * Each of these joins TABLE_NAME with the matching *_COL name in the static block, so they are
	 * only valid after TABLE_NAME and the column names are assigned; the SQL strings use these
	 * table-prefixed forms.
	 */
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String USERNAME;
	protected static String EMAIL_ADDRESS;
	protected static String PASSWORD;
	protected static String FLAGS;

	//Statement externals
	protected static int numColumns;
	/**
	 * Holds numColumns entries in setup(): the four non-key columns in the same order that
	 * obj2Statement binds parameters 1 to 4.
	 */
	protected static String[] COLUMNS;
	/**
	 * Key condition built by initWhereClause; it takes the most significant then least significant
	 * half of the user id, as psSetPK binds them.
	 */
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	/**
	 * Built in setup() so that its six values line up with obj2Statement: four data columns, then
	 * the two id halves.
	 */
	protected static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	/**
	 * Produced by initSelectPKStatement in setup(); doGetByPKPS fills its parameters 1 and 2 with
	 * the two halves of the user id.
	 */
	protected static String SELECT_PK_STATEMENT;

	//Extra Statements
	protected static String SELECT_ALL_BY_VOLUME_STATEMENT;
	/**
	 * These join strings are all built in setup() from SELECT_STATEMENT or from a separate prefix,
	 * and each takes its two id halves as parameters 1 and 2.
	 */
	protected static String SELECT_ALL_BY_HOST_STATEMENT;
	protected static String SELECT_ALL_USERS_BY_ADMIN_STATEMENT;
	protected static String SELECT_ALL_ADMINS_BY_USER_STATEMENT;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	protected static String SELECT_USERNAME_STATEMENT;
	protected static String SEARCH_BY_USER_NAME_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT;
	/**
	 * SET and UNSET flag statements share one parameter layout: flag bits first, then the two id
	 * halves, as doSetUserFlags binds them.
	 */
	protected static String SET_USER_FLAGS_STATEMENT;
	protected static String UNSET_USER_FLAGS_STATEMENT;
	/**
	 * Names only the two id columns of this table, which is all doGetByUsersFilter reads from its
	 * first query before loading each user by key.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;

	// Decoded text table, filled once at class load and read by index
	private static final String[] STRINGS;

	/**
	 * Order matters here: STRINGS must be in place before setup() reads it, the column names must
	 * exist before the table-prefixed names are built from them, and numColumns must be set before
	 * setup() sizes COLUMNS.
	 */
	static
	{
		// Fifty-four slots, indexed 0 to 53; setup() and the query methods pick pieces and error
		// texts from here by fixed index, so renumbering any slot changes every statement or
		// message that uses it.
		String[] strings = new String[54];
		strings[0] = decodeChars(flipLeadingCase(""));
		strings[1] = decodeChars(flipLeadingCase(""));
		strings[2] = decodeChars(flipLeadingCase(""));
		strings[3] = decodeChars(flipLeadingCase(""));
		strings[4] = decodeChars(flipLeadingCase(""));
		strings[5] = decodeChars(flipLeadingCase(""));
		strings[6] = decodeChars(flipLeadingCase(""));
		strings[7] = decodeChars(flipLeadingCase(""));
		strings[8] = decodeChars(flipLeadingCase(""));
		strings[9] = decodeChars(flipLeadingCase(""));
		strings[10] = decodeChars(flipLeadingCase(""));
		strings[11] = decodeChars(flipLeadingCase(""));
		strings[12] = decodeChars(flipLeadingCase(""));
		strings[13] = decodeChars(flipLeadingCase(""));
		strings[14] = decodeChars(flipLeadingCase(""));
		strings[15] = decodeChars(flipLeadingCase(""));
		strings[16] = decodeChars(flipLeadingCase(""));
		strings[17] = decodeChars(flipLeadingCase(""));
		strings[18] = decodeChars(flipLeadingCase(""));
		strings[19] = decodeChars(flipLeadingCase(""));
		strings[20] = decodeChars(flipLeadingCase(""));
		strings[21] = decodeChars(flipLeadingCase(""));
		strings[22] = decodeChars(flipLeadingCase(""));
		strings[23] = decodeChars(flipLeadingCase(""));
		strings[24] = decodeChars(flipLeadingCase(""));
		strings[25] = decodeChars(flipLeadingCase(""));
		strings[26] = decodeChars(flipLeadingCase(""));
		strings[27] = decodeChars(flipLeadingCase(""));
		strings[28] = decodeChars(flipLeadingCase(""));
		strings[29] = decodeChars(flipLeadingCase(""));
		strings[30] = decodeChars(flipLeadingCase(""));
		strings[31] = decodeChars(flipLeadingCase(""));
		strings[32] = decodeChars(flipLeadingCase(""));
		strings[33] = decodeChars(flipLeadingCase(""));
		strings[34] = decodeChars(flipLeadingCase(""));
		strings[35] = decodeChars(flipLeadingCase(""));
		strings[36] = decodeChars(flipLeadingCase(""));
		strings[37] = decodeChars(flipLeadingCase(""));
		strings[38] = decodeChars(flipLeadingCase(""));
		strings[39] = decodeChars(flipLeadingCase(""));
		strings[40] = decodeChars(flipLeadingCase(""));
		strings[41] = decodeChars(flipLeadingCase(""));
		strings[42] = decodeChars(flipLeadingCase(""));
		strings[43] = decodeChars(flipLeadingCase(""));
		strings[44] = decodeChars(flipLeadingCase(""));
		strings[45] = decodeChars(flipLeadingCase(""));
		strings[46] = decodeChars(flipLeadingCase(""));
		strings[47] = decodeChars(flipLeadingCase(""));
		strings[48] = decodeChars(flipLeadingCase(""));
		strings[49] = decodeChars(flipLeadingCase(""));
		strings[50] = decodeChars(flipLeadingCase(""));
		strings[51] = decodeChars(flipLeadingCase(""));
		strings[52] = decodeChars(flipLeadingCase(""));
		strings[53] = decodeChars(flipLeadingCase(""));
		// Published only once all slots are filled, so setup() sees a complete table.
		STRINGS = strings;
		logger = Logger.getLogger(UserPeer.class.getName());
		TABLE_NAME = decodeChars(flipLeadingCase(""));
		USER_ID_MOST_COL = decodeChars(flipLeadingCase(""));
		USER_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
		USERNAME_COL = decodeChars(flipLeadingCase(""));
		EMAIL_ADDRESS_COL = decodeChars(flipLeadingCase(""));
		PASSWORD_COL = decodeChars(flipLeadingCase(""));
		FLAGS_COL = decodeChars(flipLeadingCase(""));
		// Table-prefixed names come only after TABLE_NAME and every *_COL name are assigned, since
		// each concatenation reads them.
		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		USERNAME = TABLE_NAME + "" + USERNAME_COL;
		EMAIL_ADDRESS = TABLE_NAME + "" + EMAIL_ADDRESS_COL;
		PASSWORD = TABLE_NAME + "" + PASSWORD_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		// Counts only the non-key columns; the two id columns are bound separately in
		// obj2Statement and psSetPK.
		numColumns = 4;
		// Every statement field starts as null here and most are filled by setup() at the end of
		// this block; until then any query method would see null SQL.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_VOLUME_STATEMENT = null;
		SELECT_ALL_BY_HOST_STATEMENT = null;
		SELECT_ALL_USERS_BY_ADMIN_STATEMENT = null;
		SELECT_ALL_ADMINS_BY_USER_STATEMENT = null;
		SELECT_ALL_BY_FLAGS_STATEMENT = null;
		// SELECT_USERNAME_STATEMENT is built inline rather than in setup(): a prefix, TABLE_NAME,
		// a middle piece, the table-prefixed USERNAME, and a closing piece; doGetByUsername binds
		// its one parameter.
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder = stringbuilder.append(decodeChars(flipLeadingCase(""))).append(TABLE_NAME);
		stringbuilder = stringbuilder.append(decodeChars(flipLeadingCase(""))).append(USERNAME);
		SELECT_USERNAME_STATEMENT = stringbuilder.append(decodeChars(flipLeadingCase(""))).toString();
		// SEARCH_BY_USER_NAME_STATEMENT follows the same three-piece pattern around TABLE_NAME and
		// USERNAME, with its own pieces; doSearchByUserName binds one string parameter.
		stringbuilder = new StringBuilder();
		stringbuilder = stringbuilder.append(decodeChars(flipLeadingCase(""))).append(TABLE_NAME);
		stringbuilder = stringbuilder.append(decodeChars(flipLeadingCase(""))).append(USERNAME);
		SEARCH_BY_USER_NAME_STATEMENT = stringbuilder.append(decodeChars(flipLeadingCase(""))).toString();
		SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = null;
		SET_USER_FLAGS_STATEMENT = null;
		UNSET_USER_FLAGS_STATEMENT = null;
		OPTIMIZED_FILTER_SELECT_STATEMENT = null;
		// Must stay last, because it reads STRINGS, numColumns and every table and column name set
		// above.
		setup();
	}

	/**
	 * Builds every remaining statement from STRINGS pieces and the table and column names; it also
	 * reads TABLE_NAME and id column names from UserVolumePermissionsPeer, UserHostPermissionsPeer
	 * and UserUserPermissionsPeer, so those classes are initialized while this one still is.
	 */
	protected static void setup()
	{
		// A throwaway instance passed to the inherited initDeleteStatement, initSelectStatement
		// and initSelectPKStatement helpers.
		UserPeer userpeer = new UserPeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = USERNAME;
		COLUMNS[1] = EMAIL_ADDRESS;
		COLUMNS[2] = PASSWORD;
		COLUMNS[3] = FLAGS;
		// SELECT_PK_WHERE_CLAUSE is the very same string, so the key select and the update share
		// one key condition.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
		// Lists USERNAME, EMAIL_ADDRESS, PASSWORD and FLAGS before WHERE_CLAUSE, so
		// obj2Statement's six values fill it directly: parameters 1 to 4 are the data columns and
		// 5 and 6 are the id halves for the key condition.
		UPDATE_STATEMENT = STRINGS[34] + TABLE_NAME + STRINGS[33] + USERNAME + STRINGS[39] + EMAIL_ADDRESS + STRINGS[36] + PASSWORD + STRINGS[36] + FLAGS + STRINGS[35] + WHERE_CLAUSE;
		DELETE_STATEMENT = initDeleteStatement(userpeer);
		SELECT_STATEMENT = initSelectStatement(userpeer);
		// The column order here, four data columns then USER_ID_MOST and USER_ID_LEAST, is the
		// order obj2Statement binds; reordering either one without the other stores values in the
		// wrong columns.
		INSERT_STATEMENT = STRINGS[29] + TABLE_NAME + STRINGS[45] + USERNAME + STRINGS[28] + EMAIL_ADDRESS + STRINGS[28] + PASSWORD + STRINGS[28] + FLAGS + STRINGS[28] + USER_ID_MOST + STRINGS[28] + USER_ID_LEAST + STRINGS[47] + STRINGS[38] + STRINGS[49] + STRINGS[42];
		SELECT_PK_STATEMENT = initSelectPKStatement(userpeer);
		// Starts from SELECT_STATEMENT, so this must run after initSelectStatement has assigned
		// it.
		StringBuffer stringbuffer = new StringBuffer(SELECT_STATEMENT);
		stringbuffer.append(STRINGS[43]);
		stringbuffer.append(UserVolumePermissionsPeer.TABLE_NAME);
		stringbuffer.append(" ");
		// STRINGS[12] and STRINGS[14] are the same pieces initWhereClause wraps around the id
		// halves, so the volume id becomes parameters 1 and 2, most significant half first, as
		// doGetAllByVolume binds them.
		stringbuffer.append(STRINGS[12]);
		stringbuffer.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		stringbuffer.append(STRINGS[35]);
		// Joins the link table's user id halves to this table's USER_ID_MOST and USER_ID_LEAST,
		// then STRINGS[44] with USERNAME closes the statement.
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserVolumePermissionsPeer.USER_ID_MOST);
		stringbuffer.append(STRINGS[20]);
		stringbuffer.append(USER_ID_MOST);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		stringbuffer.append(STRINGS[20]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[44]
				+ USERNAME + "");
		SELECT_ALL_BY_VOLUME_STATEMENT = stringbuffer.toString();
		// Same layout as the volume statement, with UserHostPermissionsPeer's table and host id
		// halves in the parameter slots.
		stringbuffer = new StringBuffer(SELECT_STATEMENT);
		stringbuffer.append(STRINGS[43]);
		stringbuffer.append(UserHostPermissionsPeer.TABLE_NAME);
		stringbuffer.append(" ");
		stringbuffer.append(STRINGS[12]);
		stringbuffer.append(UserHostPermissionsPeer.HOST_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(UserHostPermissionsPeer.HOST_ID_LEAST);
		stringbuffer.append(STRINGS[35]);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserHostPermissionsPeer.USER_ID_MOST);
		stringbuffer.append(STRINGS[20]).append(USER_ID_MOST);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserHostPermissionsPeer.USER_ID_LEAST);
		stringbuffer.append(STRINGS[20]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[44]
				+ USERNAME + "");
		SELECT_ALL_BY_HOST_STATEMENT = stringbuffer.toString();

		// Begins with STRINGS[32] and TABLE_NAME instead of SELECT_STATEMENT, the same prefix
		// pattern as the two user-to-user statements.
		stringbuffer = new StringBuffer(STRINGS[32]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[37]);
		stringbuffer.append(STRINGS[30]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[43]);
		stringbuffer.append(UserUserPermissionsPeer.TABLE_NAME);
		stringbuffer.append(" ");
		stringbuffer.append(STRINGS[12]);
		// Here the admin id halves are the parameters and the link table's user id halves are
		// joined to this table, so the rows are the users linked under the given admin.
		stringbuffer.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		stringbuffer.append(STRINGS[35]);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserUserPermissionsPeer.USER_ID_MOST);
		stringbuffer.append(STRINGS[20]).append(USER_ID_MOST);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserUserPermissionsPeer.USER_ID_LEAST);
		stringbuffer.append(STRINGS[20]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[44]
				+ USERNAME + "");
		SELECT_ALL_USERS_BY_ADMIN_STATEMENT = stringbuffer.toString();

		stringbuffer = new StringBuffer(STRINGS[32]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[37]);
		stringbuffer.append(STRINGS[30]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[43]);
		stringbuffer.append(UserUserPermissionsPeer.TABLE_NAME);
		stringbuffer.append(" ");
		stringbuffer.append(STRINGS[12]);
		// Mirror of the previous statement: the user id halves are parameters and the admin id
		// halves are joined to this table, giving the admins of the given user; swapping the two
		// changes which side of the relation is returned.
		stringbuffer.append(UserUserPermissionsPeer.USER_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(UserUserPermissionsPeer.USER_ID_LEAST);
		stringbuffer.append(STRINGS[35]);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserUserPermissionsPeer.ADMIN_ID_MOST);
		stringbuffer.append(STRINGS[20]).append(USER_ID_MOST);
		stringbuffer.append(STRINGS[19]);
		stringbuffer.append(UserUserPermissionsPeer.ADMIN_ID_LEAST);
		stringbuffer.append(STRINGS[20]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[44]
				+ USERNAME + "");
		SELECT_ALL_ADMINS_BY_USER_STATEMENT = stringbuffer.toString();
		SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT = SELECT_STATEMENT + " " + STRINGS[51] + USERNAME + "";
		// doGetByFlags binds the same flag value to parameters 1 and 2 of this statement.
		SELECT_ALL_BY_FLAGS_STATEMENT = SELECT_STATEMENT + STRINGS[23] + STRINGS[50] + FLAGS + STRINGS[27] + STRINGS[35] + "";

		// Flag statements write the bare FLAGS_COL rather than the table-prefixed FLAGS, and end
		// with the two id halves as parameters 2 and 3 after the flag bits in parameter 1.
		stringbuffer = new StringBuffer(STRINGS[34]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[33]);
		stringbuffer.append(FLAGS_COL);
		stringbuffer.append(STRINGS[31]
				+ FLAGS_COL
				+ STRINGS[27]);
		stringbuffer.append(STRINGS[41]);
		stringbuffer.append(USER_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[48]);
		SET_USER_FLAGS_STATEMENT = stringbuffer.toString();
		stringbuffer = new StringBuffer(STRINGS[34]);
		stringbuffer.append(TABLE_NAME);
		stringbuffer.append(STRINGS[33]);
		stringbuffer.append(FLAGS_COL);
		// UNSET differs from SET only in the pieces around FLAGS_COL (STRINGS[40] and STRINGS[46]
		// instead of STRINGS[31] and STRINGS[27]); the parameter layout is identical, which lets
		// doSetUserFlags bind either one the same way.
		stringbuffer.append(STRINGS[40]
				+ FLAGS_COL
				+ STRINGS[46]);
		stringbuffer.append(STRINGS[41]);
		stringbuffer.append(USER_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[48]);
		UNSET_USER_FLAGS_STATEMENT = stringbuffer.toString();
		// Names USER_ID_MOST and USER_ID_LEAST from TABLE_NAME; doGetByUsersFilter appends its
		// table list and conditions to a copy of this.
		stringbuffer = new StringBuffer(STRINGS[32]);
		stringbuffer.append(USER_ID_MOST).append("").append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[30]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = stringbuffer.toString();
	}

	/**
	 * Returns STRINGS[12], USER_ID_MOST, STRINGS[14], USER_ID_LEAST and STRINGS[13] joined, so the
	 * most significant half always fills the first parameter.
	 */
	protected static String initWhereClause()
	{
		StringBuffer stringbuffer = new StringBuffer(STRINGS[12]);
		stringbuffer.append(USER_ID_MOST);
		stringbuffer.append(STRINGS[14]);
		stringbuffer.append(USER_ID_LEAST);
		stringbuffer.append(STRINGS[13]);
		return stringbuffer.toString();
	}

	//Object properties and statement binding
	@Override
	protected BaseObject newObject()
	{
		// Starts with no id; rs2Obj later assigns userID directly from the row.
		return new User(null);
	}

	/**
	 * Binds six values in INSERT_STATEMENT order; UPDATE_STATEMENT reuses the same order, with the
	 * id halves in 5 and 6 filling WHERE_CLAUSE.
	 */
	@Override
	protected void obj2Statement(BaseObject baseobject, PreparedStatement preparedstatement) throws SQLException
	{
		BaseUser baseuser = (BaseUser)baseobject;
		preparedstatement.setString(1, baseuser.getUsername());
		preparedstatement.setString(2, baseuser.getEmailAddress());
		preparedstatement.setString(3, baseuser.getPassword());
		preparedstatement.setInt(4, baseuser.getFlags());
		// getUserID() must be non-null here; a user without an id fails on this line.
		preparedstatement.setLong(5, baseuser.getUserID().getMostSignificantBits());
		preparedstatement.setLong(6, baseuser.getUserID().getLeastSignificantBits());
	}

	/**
	 * Reads columns by their bare *_COL names, so the select must return them unprefixed; userID
	 * is assigned to the field directly because it is the key.
	 */
	@Override
	protected void rs2Obj(BaseObject baseobject, ResultSet resultset) throws OMException, SQLException
	{
		BaseUser baseuser = (BaseUser)baseobject;
		baseuser.userID = new UUID(resultset.getLong(USER_ID_MOST_COL), resultset.getLong(USER_ID_LEAST_COL));
		baseuser.setUsername(resultset.getString(USERNAME_COL));
		baseuser.setEmailAddress(resultset.getString(EMAIL_ADDRESS_COL));
		baseuser.setPassword(resultset.getString(PASSWORD_COL));
		baseuser.setFlags(resultset.getInt(FLAGS_COL));
		// Marks the object through markObjectSaved after every column is copied, the same call
		// _doInsertPS makes after a successful insert.
		markObjectSaved(baseobject);
	}

	/**
	 * Fills parameters 1 and 2 of the key condition, most significant half first, matching
	 * initWhereClause.
	 */
	@Override
	protected void psSetPK(BaseObject baseobject, PreparedStatement preparedstatement) throws SQLException
	{
		BaseUser baseuser = (BaseUser)baseobject;
		preparedstatement.setLong(1, baseuser.getUserID().getMostSignificantBits());
		preparedstatement.setLong(2, baseuser.getUserID().getLeastSignificantBits());
	}

	//Accessor methods
	@Override
	protected String[] getCOLUMNS()
	{
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME()
	{
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT()
	{
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT()
	{
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns()
	{
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY()
	{
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT()
	{
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT()
	{
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME()
	{
		return TABLE_NAME;
	}

	/**
	 * Logs the statement at debug level on every call before returning it.
	 */
	@Override
	protected String getUPDATE_STATEMENT()
	{
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[7] + UPDATE_STATEMENT);
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE()
	{
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE()
	{
		return SELECT_PK_WHERE_CLAUSE;
	}

	/**
	 * Runs an insert on a statement the caller prepared; obj2Statement binds all six values before
	 * executeUpdate.
	 */
	@Override
	protected void _doInsertPS(BaseObject baseobject, PreparedStatement preparedstatement) throws OMException
	{
		BaseUser baseuser = (BaseUser)baseobject;
		try
		{
			obj2Statement(baseuser, preparedstatement);
			preparedstatement.executeUpdate();
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[17], sqlexception);
		}
		// Reached only when executeUpdate returned without error, since a SQLException is rethrown
		// as OMException above.
		markObjectSaved(baseobject);
	}

	//Static methods to be used to access the db
	public static User doGetByPK(UUID uuid) throws OMException, OMNotFoundException
	{
		// The catch below sees only SQLException from getEmbeddedConnection, because the inner
		// overload wraps its own SQL failures; closeConnection runs in finally on both paths.
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(uuid, connection);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Prepares SELECT_PK_STATEMENT on the given connection, fills a new User with that id, and
	 * closes the statement whether or not the lookup succeeds; the connection stays open.
	 */
	public static User doGetByPK(UUID uuid, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		User user = null;
		try
		{
			preparedstatement = prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			user = doGetByPKPS(uuid, preparedstatement);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[8], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
		return user;
	}

	/**
	 * Creates a User carrying the requested id, then lets the BaseUser overload bind that id and
	 * fill the rest.
	 */
	private static User doGetByPKPS(UUID uuid, PreparedStatement preparedstatement) throws OMException, OMNotFoundException
	{
		User user = new User(uuid);
		doGetByPKPS(user, preparedstatement);
		return user;
	}

	/**
	 * Instance variant: fills the caller's BaseUser in place on a borrowed connection and returns
	 * the same object.
	 */
	protected BaseUser doGetByPK(BaseUser baseuser) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByPK(baseuser, connection);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Same as the static UUID form but works on the caller's object, so its getUserID() must
	 * already be set.
	 */
	protected BaseUser doGetByPK(BaseUser baseuser, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			doGetByPKPS(baseuser, preparedstatement);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[8], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
		return baseuser;
	}

	/**
	 * Shared worker for both key lookups and for the per-row lookups in doGetByUsersFilter, which
	 * reuse one prepared statement for many ids.
	 */
	private static BaseUser doGetByPKPS(BaseUser baseuser, PreparedStatement preparedstatement) throws OMException, OMNotFoundException
	{
		// A missing id is rejected before anything is bound.
		if (baseuser.getUserID() == null)
			throw new OMException(STRINGS[9]);
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[11] + baseuser.getUserID().toString());
		try
		{
			// Rebinds both key parameters on each call, so the same statement can be reused for
			// the next id.
			preparedstatement.setLong(1, baseuser.getUserID().getMostSignificantBits());
			preparedstatement.setLong(2, baseuser.getUserID().getLeastSignificantBits());
			_doSelect(baseuser, preparedstatement);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[10], sqlexception);
		}
		return baseuser;
	}

	//SEARCH METHODS
	public static User doGetByUsername(String s) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByUsername(s, connection);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Binds the name as the single parameter of SELECT_USERNAME_STATEMENT; the returned User is
	 * the same instance passed to _doSelect, which started with no id.
	 */
	public static User doGetByUsername(String s, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		User user = new User(null);
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_USERNAME_STATEMENT);
			preparedstatement.setString(1, s);
			_doSelect(user, preparedstatement);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[18], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
		return user;
	}

	/**
	 * i and j go unchanged to _doMultipleSelect as its paging values.
	 */
	public static Records doGetAllOrderByUserName(int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByUserName(connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Unlike most overloads here, this one takes the connection first, before the two paging
	 * values.
	 */
	public static Records doGetAllOrderByUserName(Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_ORDER_BY_USER_NAME_STATEMENT);
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[6], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * i is the flag value to match; j and k are the paging values, and the connection overload
	 * takes them around the connection as (i, connection, j, k).
	 */
	public static Records doGetByFlags(int i, int j, int k) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByFlags(i, connection, j, k);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	public static Records doGetByFlags(int i, Connection connection, int j, int k) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_FLAGS_STATEMENT);
			if (logger.isDebugEnabled())
			{
				logger.debug(STRINGS[16] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[3] + preparedstatement.getParameterMetaData().getParameterCount());
			}
			// One flag value fills both parameters of SELECT_ALL_BY_FLAGS_STATEMENT.
			preparedstatement.setInt(1, i);
			preparedstatement.setInt(2, i);
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, j, k);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[15], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	public static Records doSearchByUserName(String s, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doSearchByUserName(s, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Logs the statement and its parameter count from the statement's metadata at debug level
	 * before binding.
	 */
	public static Records doSearchByUserName(String s, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SEARCH_BY_USER_NAME_STATEMENT);
			if (logger.isDebugEnabled())
			{
				logger.debug(STRINGS[4] + SEARCH_BY_USER_NAME_STATEMENT);
				logger.debug(STRINGS[3] + preparedstatement.getParameterMetaData().getParameterCount());
			}
			// The bound value is s with a fixed piece appended before and after, so the caller
			// passes only the bare search text.
			preparedstatement.setString(1, new StringBuffer("").append(s).append("").toString());
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[5], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	//NM LOADERS FOR ALL NM RELATIONS
	public static Records doGetAllByVolume(Volume volume, int i, int j) throws OMException, OMNotFoundException
	{
		// Uses only the volume's id.
		return doGetAllByVolume(volume.getVolumeID(), i, j);
	}

	public static Records doGetAllByVolume(UUID uuid, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByVolume(uuid, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Binds the volume id halves as parameters 1 and 2 of the join statement built in setup(),
	 * then pages through the matching users.
	 */
	public static Records doGetAllByVolume(UUID uuid, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_VOLUME_STATEMENT);
			preparedstatement.setLong(1, uuid.getMostSignificantBits());
			preparedstatement.setLong(2, uuid.getLeastSignificantBits());
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[53], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * Uses only the admin user's id; the result is the users linked under that admin.
	 */
	public static Records doGetAllUsersByAdmin(User user, int i, int j) throws OMException, OMNotFoundException
	{
		return doGetAllUsersByAdmin(user.getUserID(), i, j);
	}

	public static Records doGetAllUsersByAdmin(UUID uuid, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllUsersByAdmin(uuid, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Shares its error text, STRINGS[2], with doGetAllAdminsByUser.
	 */
	public static Records doGetAllUsersByAdmin(UUID uuid, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_USERS_BY_ADMIN_STATEMENT);
			preparedstatement.setLong(1, uuid.getMostSignificantBits());
			preparedstatement.setLong(2, uuid.getLeastSignificantBits());
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[2], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * Uses only the user's id; the result is the admins linked to that user.
	 */
	public static Records doGetAllAdminsByUser(User user, int i, int j) throws OMException, OMNotFoundException
	{
		return doGetAllAdminsByUser(user.getUserID(), i, j);
	}

	public static Records doGetAllAdminsByUser(UUID uuid, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllAdminsByUser(uuid, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Binds the user's id halves into the admin-side join built in setup().
	 */
	public static Records doGetAllAdminsByUser(UUID uuid, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_ADMINS_BY_USER_STATEMENT);
			preparedstatement.setLong(1, uuid.getMostSignificantBits());
			preparedstatement.setLong(2, uuid.getLeastSignificantBits());
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[2], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * Uses only the host's id.
	 */
	public static Records doGetAllByHost(Host host, int i, int j) throws OMException, OMNotFoundException
	{
		return doGetAllByHost(host.getHostID(), i, j);
	}

	public static Records doGetAllByHost(UUID uuid, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByHost(uuid, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[0], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Same pattern as the volume lookup, with the host join statement and STRINGS[25] as its error
	 * text.
	 */
	public static Records doGetAllByHost(UUID uuid, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		UserPeer userpeer = null;
		try
		{
			preparedstatement = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_HOST_STATEMENT);
			preparedstatement.setLong(1, uuid.getMostSignificantBits());
			preparedstatement.setLong(2, uuid.getLeastSignificantBits());
			userpeer = new UserPeer();
			return _doMultipleSelect(userpeer, preparedstatement, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[25], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * Borrows a connection and finishes with commitAndCloseConnection in finally, which runs after
	 * both success and failure; the caller's-connection overload leaves committing to the caller.
	 */
	public static void doSetUserFlags(UUID uuid, int i, boolean flag) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			doSetUserFlags(uuid, i, flag, connection);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[26], sqlexception);
		}
		finally
		{
			commitAndCloseConnection(connection);
		}
	}

	/**
	 * flag picks SET_USER_FLAGS_STATEMENT when true and UNSET_USER_FLAGS_STATEMENT when false; i
	 * is the flag bits to apply and uuid names the user.
	 */
	public static void doSetUserFlags(UUID uuid, int i, boolean flag, Connection connection) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		try
		{
			if (flag)
				preparedstatement = Peer.prepareStatement(connection, SET_USER_FLAGS_STATEMENT);
			else
				preparedstatement = Peer.prepareStatement(connection, UNSET_USER_FLAGS_STATEMENT);
			// Both statements share this layout: flag bits, then the most and least significant id
			// halves.
			preparedstatement.setInt(1, i);
			preparedstatement.setLong(2, uuid.getMostSignificantBits());
			preparedstatement.setLong(3, uuid.getLeastSignificantBits());
			int j = preparedstatement.executeUpdate();
			// No updated row means no user with that id, reported as a not-found exception rather
			// than a silent no-op.
			if (j < 1)
				throw Peer.getOMNFE();
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[1], sqlexception);
		}
		finally
		{
			closePreparedStmt(preparedstatement);
		}
	}

	/**
	 * A SQLException from getEmbeddedConnection is wrapped with STRINGS[52] here, not STRINGS[0]
	 * as in the other wrappers.
	 */
	public static Records doGetByUsersFilter(UsersFilter usersfilter, int i, int j) throws OMException, OMNotFoundException
	{
		Connection connection = null;
		try
		{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByUsersFilter(usersfilter, connection, i, j);
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[52], sqlexception);
		}
		finally
		{
			closeConnection(connection);
		}
	}

	/**
	 * Two passes: a dynamic query built from the filter yields ordered id pairs, and each id in
	 * the requested page is then loaded in full through SELECT_PK_STATEMENT. Only the page is
	 * loaded, but the total count covers every row the first query returns.
	 */
	public static Records doGetByUsersFilter(UsersFilter usersfilter, Connection connection, int i, int j) throws OMException, OMNotFoundException
	{
		PreparedStatement preparedstatement = null;
		PreparedStatement preparedstatement1 = null;
		// Starts with capacity 10; j decides how many users actually go in.
		Records records = new Records(10);
		ResultSet resultset = null;
		UUID uuid = null;
		// i is a zero-based offset and j a page size; these checks only run when assertions are
		// enabled.
		assert i >= 0;
		assert j > 0;
		// Filter text and the ordering text from the filter are appended to the SQL verbatim, not
		// bound as parameters.
		String s = usersfilter.getFilterString();
		try
		{
			StringBuffer stringbuffer = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
			// A filter user adds the user-to-user link table to the query, and later a condition
			// tying that user to each row.
			if (usersfilter.getUser() != null)
				stringbuffer.append("").append(UserUserPermissionsPeer.TABLE_NAME);
			// The condition section is added only when there is filter text, a filter user, or
			// both; with both, STRINGS[24] joins the two parts.
			if (!s.equals("") || usersfilter.getUser() != null)
			{
				stringbuffer.append(STRINGS[23]);
				if (!s.equals(""))
					stringbuffer.append(s);
				if (usersfilter.getUser() != null)
				{
					User user = usersfilter.getUser();
					if (!s.equals(""))
						stringbuffer.append(STRINGS[24]);
					// The filter user's id halves are appended as numeric literals for the admin
					// columns, and the link table's user columns are tied to this table's ids.
					stringbuffer.append(UserUserPermissionsPeer.ADMIN_ID_MOST).append(STRINGS[20]).append(user.getUserID().getMostSignificantBits()).append(STRINGS[19]).append(UserUserPermissionsPeer.ADMIN_ID_LEAST).append(STRINGS[20]).append(user.getUserID().getLeastSignificantBits()).append(STRINGS[19]).append(UserUserPermissionsPeer.USER_ID_MOST).append(STRINGS[20]).append(USER_ID_MOST).append(STRINGS[19]).append(UserUserPermissionsPeer.USER_ID_LEAST).append(STRINGS[20]).append(USER_ID_LEAST);
					if (!s.equals(""))
						stringbuffer.append("");
				}
				stringbuffer.append("");
			}
			// Ordering decides which rows fall in the page chosen by the offset below.
			stringbuffer.append(usersfilter.getOrderByString());
			if (logger.isDebugEnabled())
				logger.debug(STRINGS[22] + stringbuffer.toString() + "");
			preparedstatement = Peer.prepareSelectStatement(connection, stringbuffer.toString());
			// One key-select statement serves every row, since doGetByPKPS rebinds the id each
			// time.
			preparedstatement1 = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			resultset = preparedstatement.executeQuery();
			// absolute is one-based, so offset i lands on row i + 1; for example i = 20 starts at
			// the 21st row. An offset past the end throws not-found.
			if (!resultset.absolute(i + 1))
				throw Peer.getOMNFE();
			do
			{
				// The size check runs before each add, so at most j users are collected; with j =
				// 10 the loop stops when the 11th row is reached.
				if (records.size() == j)
					break;
				uuid = new UUID(resultset.getLong(USER_ID_MOST_COL), resultset.getLong(USER_ID_LEAST_COL));
				try
				{
					// A row whose key lookup finds nothing is skipped and does not count toward j,
					// so the page may reach further than j rows into the result.
					records.add(doGetByPKPS(uuid, preparedstatement1));
				}
				catch (OMNotFoundException omnotfoundexception)
				{
				}
			}
			while (resultset.next());
			// An empty page is reported as not-found even when the offset row existed.
			if (records.size() == 0)
				throw Peer.getOMNFE();
			// Moves to the last row so its row number becomes the total available for paging; for
			// example, 57 matching rows gives 57 whatever the offset.
			resultset.last();
			records.setTotalRecordsAvailable(resultset.getRow());
		}
		catch (SQLException sqlexception)
		{
			throw new OMException(STRINGS[21], sqlexception);
		}
		finally
		{
			// All three resources are closed on every path; the connection belongs to the caller.
			closeResultSet(resultset);
			closePreparedStmt(preparedstatement);
			closePreparedStmt(preparedstatement1);
		}
		return records;
	}

	// First stage of the string decoding: single-character input gets its only char xor-ed with 0x33
	private static char[] flipLeadingCase(String key)
	{
		// toCharArray gives a fresh array, so the in-place xor here and in decodeChars never
		// touches the input string.
		char[] data = key.toCharArray();
		int length;
		// The loop body runs once: any length other than one returns the array unchanged, and a
		// length of one falls through to the xor.
		do {
			length = data.length;
			if (length != 1)
				return data;
		} while (length == 0);
		data[0] ^= 0x33;
		return data;
	}

	// Second stage of the string decoding: xor each char with a key cycling over five values
	private static String decodeChars(char[] data)
	{
		// Decodes in place and builds the result from the same array.
		int count = data.length;
		int i = 0;
		while (i < count) {
			int r;
			// The key depends only on position: index 7 gives 7 % 5 = 2, so that char is xored
			// with 36, and index 10 wraps back to 96.
			switch (i % 5) {
				case 0:
					r = 96;
					break;
				case 1:
					r = 40;
					break;
				case 2:
					r = 36;
					break;
				case 3:
					r = 27;
					break;
				default:
					r = 51;
					break;
			}
			data[i] ^= r;
			i++;
		}
		// Interning makes equal decoded texts share one String instance.
		String result = new String(data);
		return result.intern();
	}
}
