package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UserHostPermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UserHostPermissionsPeer.class.getName());
	
	private static final String[] lookupStrings;
	
	static {
		String encodedValue[] = new String[28];
		encodedValue[0] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[1] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[2] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[3] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[4] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[5] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[6] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[7] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[8] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[9] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[10] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[11] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[12] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[13] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[14] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[15] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[16] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[17] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[18] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[19] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[20] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[21] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[22] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[23] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[24] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[25] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[26] = decodeChars( flipLeadingCase( "" ) );
		encodedValue[27] = decodeChars( flipLeadingCase( "" ) );
		lookupStrings = encodedValue;
	}
	
	// XORs every character with a repeating five-value mask
	private static String decodeChars(char[] charArray){
		int keys[] = new int[5];
		int len = charArray.length;
		keys[0] = '{';
		keys[1] = '\'';
		keys[2] = 'X';
		keys[3] = 'i';
		keys[4] = '\u0007';
		for (int i=0; i<len; i++) {
			charArray[i] = (char) (charArray[i] ^ keys[i%5]);
		}
		return new String(charArray).intern();
	}
	
	// single-character strings get their only character XORed with 7 first
	private static char[] flipLeadingCase(String s){
		char cA[] = s.toCharArray();
		if (cA.length >= 2 || cA.length==0) return cA;
		cA[0] = (char) (cA[0] ^ '\u0007');
		return cA;
	}
	
	protected static String TABLE_NAME;
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String PERMISSIONS_COL;
	
	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String PERMISSIONS;
	protected static int numColumns = 1;
	protected static String COLUMNS[] = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	
	
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
	protected static String SELECT_ALL_BY_HOST_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_HOST_ID_STATEMENT = null;
	protected static String SELECT_BY_USER_HOST_STATEMENT = null;
	
	static{
		TABLE_NAME = decodeChars( flipLeadingCase( "" ) );
		USER_ID_MOST_COL = decodeChars( flipLeadingCase( "" ) );
		USER_ID_LEAST_COL = decodeChars( flipLeadingCase( "" ) );
		HOST_ID_MOST_COL = decodeChars( flipLeadingCase( "" ) );
		HOST_ID_LEAST_COL = decodeChars( flipLeadingCase( "" ) );
		PERMISSIONS_COL = decodeChars( flipLeadingCase( "" ) );
		USER_ID_MOST = TABLE_NAME + "" + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "" + USER_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		PERMISSIONS = TABLE_NAME + "" + PERMISSIONS_COL;
		setup();
	}
	
	protected static void setup(){
		UserHostPermissionsPeer thisPeer = new UserHostPermissionsPeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = PERMISSIONS;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(thisPeer);
		DELETE_STATEMENT = initDeleteStatement(thisPeer);
		SELECT_STATEMENT = lookupStrings[7] + TABLE_NAME + "";
		INSERT_STATEMENT = lookupStrings[14] + TABLE_NAME + lookupStrings[11] + PERMISSIONS + 
			lookupStrings[10] + USER_ID_MOST + lookupStrings[10] + USER_ID_LEAST + 
			lookupStrings[10] + HOST_ID_MOST + lookupStrings[10] + HOST_ID_LEAST + lookupStrings[12];		
		SELECT_PK_STATEMENT = initSelectPKStatement(thisPeer);
		StringBuffer strBuf = new StringBuffer(SELECT_STATEMENT);
		strBuf.append(lookupStrings[8]);
		strBuf.append(lookupStrings[11]);
		strBuf.append(HOST_ID_MOST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[13]);
		strBuf.append(HOST_ID_LEAST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[15]);
		SELECT_ALL_BY_HOST_ID_STATEMENT = strBuf.toString();
		strBuf = new StringBuffer(SELECT_STATEMENT);
		strBuf.append(lookupStrings[8]);
		strBuf.append(lookupStrings[11]);
		strBuf.append(USER_ID_MOST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[13]);
		strBuf.append(USER_ID_LEAST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[15]);
		SELECT_ALL_BY_USER_ID_STATEMENT = strBuf.toString();
		strBuf = new StringBuffer(lookupStrings[9]);
		strBuf.append(TABLE_NAME);
		strBuf.append(lookupStrings[8]);
		strBuf.append(lookupStrings[11]);
		strBuf.append(USER_ID_MOST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[13]);
		strBuf.append(USER_ID_LEAST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[15]);		
		DELETE_ALL_BY_USER_ID_STATEMENT = strBuf.toString();
		strBuf = new StringBuffer(lookupStrings[9]);
		strBuf.append(TABLE_NAME);
		strBuf.append(lookupStrings[8]);
		strBuf.append(lookupStrings[11]);
		strBuf.append(HOST_ID_MOST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[13]);
		strBuf.append(HOST_ID_LEAST);
		strBuf.append(lookupStrings[16]);
		strBuf.append(lookupStrings[15]);		
		DELETE_ALL_BY_HOST_ID_STATEMENT = strBuf.toString();

	}
	
	
	protected static String initSelectPKWhereClause(){
		StringBuffer strBuf = new StringBuffer(lookupStrings[17]);
		strBuf.append(USER_ID_MOST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(USER_ID_LEAST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(HOST_ID_MOST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(HOST_ID_LEAST);
		strBuf.append(lookupStrings[16]);
		strBuf.append("");
		return strBuf.toString();
	}
	
	protected static String initWhereClause(){
		StringBuffer strBuf = new StringBuffer(lookupStrings[17]);
		strBuf.append(USER_ID_MOST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(USER_ID_LEAST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(HOST_ID_MOST);
		strBuf.append(lookupStrings[18]);
		strBuf.append(HOST_ID_LEAST);
		strBuf.append(lookupStrings[25]);
		
		return strBuf.toString();
	}


	@Override
	protected BaseObject newObject() {
		return new UserHostPermissions(null,null);
	}
	
	public static Records doGetByUser(User user,int start,int limit) throws OMException, OMNotFoundException{
		return doGetByUser(user.getUserID(), start, limit);
	}
	public static Records doGetByUser(UUID user_id, int start, int limit) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByUser(user_id,con,start, limit);
		} catch (SQLException e) {
			throw new OMException(lookupStrings[0], e);
		} finally {
			closeConnection(con);
		}
	}

	public static Records doGetByUser(UUID user_id,Connection con,int start, int limit)
			throws OMException, OMNotFoundException {

		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, user_id.getMostSignificantBits());
			ps.setLong(2, user_id.getLeastSignificantBits());
			return _doMultipleSelect(new UserHostPermissionsPeer(), ps,start, limit);
		} catch (SQLException e) {
			throw new OMException(lookupStrings[24], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	public static Records doGetByHost(Host host,int start, int limit)
		throws OMException, OMNotFoundException{
		return doGetByHost(host.getHostID(),start,limit);
	}
	
	public static Records doGetByHost(UUID host_id,int start, int limit)
		throws OMException, OMNotFoundException{
		Connection con = null;
		try{
			con = DataEngine.getEmbeddedConnection();
			return doGetByHost(host_id, con,start,limit);
		}catch(SQLException e){
			throw new OMException(lookupStrings[0],e);
		}
		finally{
			closeConnection(con);
		}
	}
	
	public static Records doGetByHost(UUID host_id,Connection con,int start, int limit)
		throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
			try{
				ps = prepareSelectStatement(con, SELECT_ALL_BY_HOST_ID_STATEMENT);
				ps.setLong(1, host_id.getMostSignificantBits());
				ps.setLong(2, host_id.getLeastSignificantBits());
				return _doMultipleSelect(new UserHostPermissionsPeer(), ps, start, limit);
			}catch(SQLException e){
				throw new OMException(lookupStrings[1],e);
			}
			finally{
				closePreparedStmt(ps);
			}
	}
	
	
	public static UserHostPermissions doGetByUserHost(User user,Host host)
			throws OMException, OMNotFoundException {
		return doGetByPK(user.getUserID(),host.getHostID());
	}
	
	public static UserHostPermissions doGetByPK(UUID user_id,UUID host_id) 
			throws OMException, OMNotFoundException{
		
		Connection con = null;
		try{
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK(user_id, host_id,con);
		}catch(SQLException e){
			throw new OMException(lookupStrings[0],e);
		}
		finally{
			closeConnection(con);
		}
	}

	public static UserHostPermissions doGetByPK(UUID user_id,UUID host_id,Connection con) 
			throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		UserHostPermissions retObj = null;
		try{
			if (logger.isDebugEnabled()){
				logger.debug(lookupStrings[3] + SELECT_PK_STATEMENT);
			}
			ps = prepareSelectStatement(con,SELECT_PK_STATEMENT);
			retObj = doGetByPKPS(user_id, host_id,ps);
		}catch(SQLException e){
			throw new OMException(lookupStrings[4], e);
		}
		finally{
			closePreparedStmt(ps);
		}
		return retObj;		
	}	
	
	private static UserHostPermissions doGetByPKPS(UUID user_id, UUID host_id, PreparedStatement ps) 
			throws OMException, OMNotFoundException{
		UserHostPermissions ret_obj = new UserHostPermissions(new User(user_id),new Host(host_id));
		if (logger.isDebugEnabled()){
			logger.debug(lookupStrings[21] + user_id.toString() + lookupStrings[20] + host_id.toString() + "");
			
		}
		try{
			ret_obj.getPeer().psSetPK(ret_obj, ps);
			_doSelect(ret_obj, ps);
		}catch(SQLException e){
			throw new OMException(lookupStrings[19],e);
		}
		return ret_obj;
	}	
	
	public static int doDeleteAllByHost(Host host) throws OMException{
		return doDeleteAllByHost(host.getHostID());
	}
	
	public static int doDeleteAllByHost(UUID host_id)
			throws OMException{
		Connection con = null;
		try{
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost(host_id,con);
		}catch(SQLException e){
			throw new OMException(lookupStrings[23],e);
		}
		finally{
			commitAndCloseConnection(con);
		}
	}
	
	public static int doDeleteAllByHost(UUID host_id,Connection con)
	throws OMException{
		PreparedStatement ps = null;
		int retObj = 0;
		try {
			ps = prepareSelectStatement(con, DELETE_ALL_BY_HOST_ID_STATEMENT);
			ps.setLong(1, host_id.getMostSignificantBits());
			ps.setLong(2, host_id.getLeastSignificantBits());
			retObj = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(lookupStrings[27], e);
		} finally {
			closePreparedStmt(ps);
		}
		return retObj;
	}
	
	public static int doDeleteAllByUser(User user) throws OMException{
		return doDeleteAllByUser(user.getUserID());
	}
	
	public static int doDeleteAllByUser(UUID user_id) throws OMException{
		Connection con = null;
		try{
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAllByUser(user_id,con);
		}catch(SQLException e){
			throw new OMException(lookupStrings[22],e);
		}
		finally{
			commitAndCloseConnection(con);
		}
	}
	
	public static int doDeleteAllByUser(UUID user_id,Connection con) throws OMException{
		PreparedStatement ps = null;
		int retObj = 0;
		try {
			ps = prepareSelectStatement(con, DELETE_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, user_id.getMostSignificantBits());
			ps.setLong(2, user_id.getLeastSignificantBits());
			retObj = ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(lookupStrings[2], e);
		} finally {
			closePreparedStmt(ps);
		}
		return retObj;
	}
	
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException {
		BaseUserHostPermissions bObj = (BaseUserHostPermissions)obj;
		int param = 1;
		ps.setInt(param++, bObj.getPermissions());
		ps.setLong(param++, bObj.getUser().getUserID().getMostSignificantBits());
		ps.setLong(param++, bObj.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(param++, bObj.getHost().getHostID().getMostSignificantBits());
		ps.setLong(param++, bObj.getHost().getHostID().getLeastSignificantBits());
		
		
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
			SQLException {
		BaseUserHostPermissions bObj = (BaseUserHostPermissions)obj;
		long longVal = 0;
		long leastVal = 0;
		User user = new User(new UUID());
		Host host = new Host(new UUID());
		UUID uuid = null;
		longVal = rs.getLong(USER_ID_MOST_COL);
		leastVal = rs.getLong(USER_ID_LEAST_COL);
		uuid = new UUID(longVal, leastVal);
		try{
			user = UserPeer.doGetByPK(uuid);
		}catch(OMNotFoundException e){
			throw new OMException(lookupStrings[5],e);
		}
		bObj.setUser(user);
		longVal = rs.getLong(HOST_ID_MOST_COL);
		leastVal = rs.getLong(HOST_ID_LEAST_COL);
		uuid = new UUID(longVal, leastVal);
		try{
			host = HostPeer.doGetByPKIncludeDeleted(uuid);
		}catch(OMNotFoundException e){
			throw new OMException(lookupStrings[6],e);
		}
		bObj.setHost(host);
		bObj.setPermissions(rs.getInt(PERMISSIONS_COL));
		markObjectSaved(obj);

		
	}

	@Override
	protected void psSetPK(BaseObject thisObject, PreparedStatement ps)
			throws SQLException {
		BaseUserHostPermissions thisHost = (BaseUserHostPermissions)thisObject;
		int param = 1;
		ps.setLong(param++, thisHost.getUser().getUserID().getMostSignificantBits());
		ps.setLong(param++, thisHost.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(param++, thisHost.getHost().getHostID().getMostSignificantBits());
		ps.setLong(param++, thisHost.getHost().getHostID().getLeastSignificantBits());
		
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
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
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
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

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException{
		BaseUserHostPermissions thisObj = (BaseUserHostPermissions)obj;
		try{
			obj2Statement(thisObj, ps);
			ps.executeUpdate();
		}catch(SQLException e){
			throw new OMException(lookupStrings[26],e);
		}
		markObjectSaved(obj);
	}
	
}
