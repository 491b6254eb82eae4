/*
 * Maps storage-disk rows to BaseStorageDisk and StorageDisk objects and back for the Peer
 * persistence base. Every UUID (disk, storage pool, cluster node) is stored as a pair of long
 * columns, one for the most significant bits and one for the least. Class loading decodes the text
 * fragments in peerStrings and the table and column names, then setup composes all statement
 * strings from them, so every query relies on that static sequence having finished. The hooks
 * obj2Statement, rs2Obj and psSetPK, and the get* accessors, bind and read values in the positions
 * those statements fix. Each public static query has an overload that runs on a caller's
 * Connection and one that takes an embedded connection from DataEngine, delegates to it and closes
 * it in a finally block; the two usage methods commit before closing.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Holds no instance state; instances are created only so setup can pass one to the init* builders
 * and so the query methods can hand one to _doMultipleSelect.
 */
public class StorageDiskPeer extends Peer{
	private static final long serialVersionUID = 1L;
	//~ Static Fields	
	private static Logger	logger		= Logger.getLogger(StorageDiskPeer.class.getName());
	   
	//~ Constant Fields
    protected static	String	TABLE_NAME;
    /**
     * Unqualified column names, used as result-set labels in rs2Obj and doLoadUsageAndQuota and
     * inside the two usage statements.
     */
    protected static	String	STORAGE_DISK_ID_MOST_COL;
    protected static	String	STORAGE_DISK_ID_LEAST_COL;
    protected static	String	PATH_COL;
    protected static	String	STORAGE_POOL_ID_MOST_COL;
    protected static	String	STORAGE_POOL_ID_LEAST_COL;
    protected static	String	LIMIT_COL;
    protected static	String	DISK_USAGE_COL;
    protected static	String	CLUSTER_NODE_ID_MOST_COL;
    protected static String	CLUSTER_NODE_ID_LEAST_COL;
    /**
     * Table-qualified forms, each combining TABLE_NAME with the matching _COL name; COLUMNS and
     * most statement builders use these rather than the bare names.
     */
    protected static String STORAGE_DISK_ID_MOST;
    protected static String STORAGE_DISK_ID_LEAST;
    protected static String PATH;
    protected static String STORAGE_POOL_ID_MOST;
    protected static String STORAGE_POOL_ID_LEAST;
    protected static String LIMIT;
    protected static String DISK_USAGE;
    protected static String CLUSTER_NODE_ID_MOST;
    protected static String CLUSTER_NODE_ID_LEAST;
    
    /**
     * Must equal the number of entries setup writes into COLUMNS, seven, which is also the count
     * of non-key parameters obj2Statement binds; a smaller value makes setup overrun the array and
     * class loading fail.
     */
    protected static int numColumns;
    protected static String [] COLUMNS;
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE; 	
	/**
	 * Lists PATH through CLUSTER_NODE_ID_LEAST and then the two disk ID columns, the same order
	 * obj2Statement uses for parameters 1 through 9.
	 */
	private static String INSERT_STATEMENT;
    protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT;
	protected static String SELECT_ALL_UNASSIGNED_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_PATH_STATEMENT;
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SELECT_ALL_BY_PATH_STATEMENT;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT;

/**
 * Forty-three fragments decoded once at class load; setup joins them into statements and the query
 * methods use them as exception and debug messages, so any index used must stay within 0 to 42.
 */
private static final String[] peerStrings;	
	static{
	
	    // Filled before setup runs, because setup reads these entries while composing statements;
	    // an unfilled slot would be appended by StringBuffer as the text null.
	    peerStrings = new String[43];    		
		    peerStrings[0] = unscramble(unmask(""));
		    peerStrings[1] = unscramble(unmask(""));
		    peerStrings[2] = unscramble(unmask(""));
		    peerStrings[3] = unscramble(unmask(""));
		    peerStrings[4] = unscramble(unmask(""));
		    peerStrings[5] = unscramble(unmask(""));
		    peerStrings[6] = unscramble(unmask(""));
		    peerStrings[7] = unscramble(unmask(""));
		    peerStrings[8] = unscramble(unmask(""));
		    peerStrings[9] = unscramble(unmask(""));
		    peerStrings[10] = unscramble(unmask(""));
		    peerStrings[11] = unscramble(unmask(""));
		    peerStrings[12] = unscramble(unmask(""));
		    peerStrings[13] = unscramble(unmask(""));
		    peerStrings[14] = unscramble(unmask(""));
		    peerStrings[15] = unscramble(unmask(""));
		    peerStrings[16] = unscramble(unmask(""));
		    peerStrings[17] = unscramble(unmask(""));
		    peerStrings[18] = unscramble(unmask(""));
		    peerStrings[19] = unscramble(unmask(""));
		    peerStrings[20] = unscramble(unmask(""));
		    peerStrings[21] = unscramble(unmask(""));
		    peerStrings[22] = unscramble(unmask(""));
		    peerStrings[23] = unscramble(unmask(""));
		    peerStrings[24] = unscramble(unmask(""));
		    peerStrings[25] = unscramble(unmask(""));
		    peerStrings[26] = unscramble(unmask(""));
		    peerStrings[27] = unscramble(unmask(""));
		    peerStrings[28] = unscramble(unmask(""));
		    peerStrings[29] = unscramble(unmask(""));
		    peerStrings[30] = unscramble(unmask(""));
		    peerStrings[31] = unscramble(unmask(""));
		    peerStrings[32] = unscramble(unmask(""));
		    peerStrings[33] = unscramble(unmask(""));
		    peerStrings[34] = unscramble(unmask(""));
		    peerStrings[35] = unscramble(unmask(""));
		    peerStrings[36] = unscramble(unmask(""));
		    peerStrings[37] = unscramble(unmask(""));
		    peerStrings[38] = unscramble(unmask(""));
		    peerStrings[39] = unscramble(unmask(""));
		    peerStrings[40] = unscramble(unmask(""));
		    peerStrings[41] = unscramble(unmask(""));
		    peerStrings[42] = unscramble(unmask(""));
		// Each name goes through the same two stages as the fragments, unmask first and then
		// unscramble.
		TABLE_NAME = unscramble(unmask(""));
		STORAGE_DISK_ID_MOST_COL = unscramble(unmask(""));
		STORAGE_DISK_ID_LEAST_COL = unscramble(unmask(""));
		PATH_COL = unscramble(unmask(""));
		STORAGE_POOL_ID_MOST_COL = unscramble(unmask(""));
		STORAGE_POOL_ID_LEAST_COL = unscramble(unmask(""));
		LIMIT_COL = unscramble(unmask(""));
		DISK_USAGE_COL = unscramble(unmask(""));
		CLUSTER_NODE_ID_MOST_COL = unscramble(unmask(""));
		CLUSTER_NODE_ID_LEAST_COL = unscramble(unmask(""));
		STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
		STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;
		PATH = TABLE_NAME + "" + PATH_COL;
		STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
		STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
		LIMIT = TABLE_NAME + "" + LIMIT_COL;
		DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
		CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
		CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
		// Set before setup is called, since setup sizes COLUMNS from it.
		numColumns = 7;
			setup();
	}
	/**
	 * Composes every statement string from the decoded fragments and names. COLUMNS, WHERE_CLAUSE
	 * and SELECT_PK_WHERE_CLAUSE are assigned before the init* builders receive the peer instance,
	 * and SELECT_STATEMENT is assigned before each buffer that starts from it.
	 */
	protected static void setup() {
		 StorageDiskPeer peer = null;
		peer = new StorageDiskPeer();
		int columnPos = 0;
		COLUMNS = new String[numColumns];
		// This order fixes obj2Statement parameters 1 to 7: path, limit, usage, then the two pool
		// ID halves and the two node ID halves.
		COLUMNS[columnPos++] = PATH;
		COLUMNS[columnPos++] = LIMIT;
		COLUMNS[columnPos++] = DISK_USAGE;
		COLUMNS[columnPos++] = STORAGE_POOL_ID_MOST;
		COLUMNS[columnPos++] = STORAGE_POOL_ID_LEAST;
		COLUMNS[columnPos++] = CLUSTER_NODE_ID_MOST;
		COLUMNS[columnPos++] = CLUSTER_NODE_ID_LEAST;
			WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = peerStrings[40] + TABLE_NAME + "";
	       // The disk ID columns come last here, matching parameters 8 and 9 in obj2Statement.
	       INSERT_STATEMENT = 
		   	peerStrings[34] + TABLE_NAME + 
			peerStrings[38] + PATH + 
			peerStrings[17] + LIMIT + peerStrings[17] + DISK_USAGE + peerStrings[17] + STORAGE_POOL_ID_MOST + peerStrings[17] + STORAGE_POOL_ID_LEAST + peerStrings[17] + CLUSTER_NODE_ID_MOST + peerStrings[17] + CLUSTER_NODE_ID_LEAST + peerStrings[17] + STORAGE_DISK_ID_MOST + peerStrings[17] + STORAGE_DISK_ID_LEAST +
		peerStrings[23];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		StringBuffer buf;
		// Statement for doGetByStoragePool: it starts from SELECT_STATEMENT and names
		// StoragePoolPeer's table and ID fields next to this table's pool ID columns and PATH; the
		// caller binds the pool ID halves as parameters 1 and 2.
		buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(peerStrings[21]);
		buf.append(StoragePoolPeer.TABLE_NAME);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(STORAGE_POOL_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(STORAGE_POOL_ID_LEAST);
		buf.append(peerStrings[32]);
		buf.append(peerStrings[24]);
		buf.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
		buf.append(peerStrings[33]);
		buf.append(STORAGE_POOL_ID_MOST);
		buf.append(peerStrings[24]);
		buf.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
		buf.append(peerStrings[33]);
		buf.append(STORAGE_POOL_ID_LEAST);
		buf.append(peerStrings[29]);
		buf.append(PATH);
		buf.append(peerStrings[27]);
	    SELECT_ALL_STORAGE_POOL_ID_STATEMENT = buf.toString();
				// Used by doGetAllUnassigned, which binds no parameters, so this text has to
				// execute without any.
				buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(STORAGE_POOL_ID_MOST);
		buf.append(peerStrings[22]);
		buf.append(STORAGE_POOL_ID_LEAST);
		buf.append(peerStrings[35]);
		buf.append(peerStrings[29]);
		buf.append(PATH);
		buf.append(peerStrings[27]);
	    SELECT_ALL_UNASSIGNED_STATEMENT = buf.toString();
	    // Used by doGetAllOrderByPath, which likewise binds nothing.
	    SELECT_ALL_ORDER_BY_PATH_STATEMENT = SELECT_STATEMENT + " " + peerStrings[39] + PATH + "";
				// Built from the unqualified DISK_USAGE_COL and LIMIT_COL, the same labels
				// doLoadUsageAndQuota reads back; parameters 1 and 2 are the disk ID halves.
				buf = new StringBuffer(peerStrings[18]);
		buf.append(DISK_USAGE_COL);
		buf.append(peerStrings[17]);
		buf.append(LIMIT_COL);
		buf.append(peerStrings[30]);
		buf.append(TABLE_NAME);
		buf.append(peerStrings[28]);
		buf.append(STORAGE_DISK_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(STORAGE_DISK_ID_LEAST);
		buf.append(peerStrings[37]);
	    LOAD_USAGE_AND_QUOTA_STATEMENT = buf.toString();
				// Names DISK_USAGE_COL twice before the disk ID condition; doChangeUsage binds the
				// amount as parameter 1 and the ID halves as 2 and 3, so the amount's placeholder
				// must come before the ID ones.
				buf = new StringBuffer(peerStrings[25]);
		buf.append(TABLE_NAME);
		buf.append(peerStrings[31]);
		buf.append(DISK_USAGE_COL);
		buf.append(peerStrings[33]);
		buf.append(DISK_USAGE_COL);
		buf.append(peerStrings[36]);
		buf.append(peerStrings[28]);
		buf.append(STORAGE_DISK_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(STORAGE_DISK_ID_LEAST);
		buf.append(peerStrings[37]);
	    CHANGE_USAGE_STATEMENT = buf.toString();
				// Used by doGetAllByPath, which binds the path string as its only parameter.
				buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(PATH);
		buf.append(peerStrings[32]);
		buf.append(peerStrings[26]);
	    SELECT_ALL_BY_PATH_STATEMENT = buf.toString();
				// doGetAllUnassignedByClusterNode binds the node ID halves as parameters 1 and 2.
				buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(CLUSTER_NODE_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(CLUSTER_NODE_ID_LEAST);
		buf.append(peerStrings[19]);
		buf.append(STORAGE_POOL_ID_MOST);
		buf.append(peerStrings[22]);
		buf.append(STORAGE_POOL_ID_LEAST);
		buf.append(peerStrings[35]);
		buf.append(peerStrings[29]);
		buf.append(PATH);
		buf.append(peerStrings[27]);
	    SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT = buf.toString();
				// doGetAllByPathByClusterNode binds the node ID halves as 1 and 2 and the path as
				// 3, matching the order the names are appended here.
				buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(CLUSTER_NODE_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(CLUSTER_NODE_ID_LEAST);
		buf.append(peerStrings[19]);
		buf.append(PATH);
		buf.append(peerStrings[32]);
		buf.append(peerStrings[26]);
	    SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT = buf.toString();
				// doGetAllByClusterNode binds the node ID halves as parameters 1 and 2.
				buf = new StringBuffer(SELECT_STATEMENT);
		buf.append(" ");
		buf.append(peerStrings[20]);
		buf.append(CLUSTER_NODE_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(CLUSTER_NODE_ID_LEAST);
		buf.append(peerStrings[32]);
		buf.append(peerStrings[29]);
		buf.append(PATH);
		buf.append(peerStrings[27]);
	    SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = buf.toString();
				
	}
    /**
     * Yields the same text as initWhereClause; it names the disk ID columns most half first, the
     * order psSetPK and doGetByPKPS bind them.
     */
    protected static String initSelectPKWhereClause(){
	StringBuffer buf;
		buf = new StringBuffer(peerStrings[20]);
		buf.append(STORAGE_DISK_ID_MOST);
		buf.append(peerStrings[19]);
		buf.append(STORAGE_DISK_ID_LEAST);
		buf.append(peerStrings[37]);
	buf.append("");
		return buf.toString();
    }
    /**
     * Refers to the two disk ID columns, most half then least half.
     */
    protected static String initWhereClause(){
	StringBuffer buf;
		buf = new StringBuffer(peerStrings[20]);
	buf.append(STORAGE_DISK_ID_MOST);
	buf.append(peerStrings[19]);
	buf.append(STORAGE_DISK_ID_LEAST);
	buf.append(peerStrings[37]);
	buf.append("");
	return buf.toString();
    }
	/**
	 * The ID is left null here; rs2Obj is where a row's disk ID is set.
	 */
	protected	BaseObject	newObject()
	{
		return	new	StorageDisk((UUID) null);
	}
	/**
	 * Precondition: getLimit() and getStorageDiskID() must be non-null, since their values are
	 * read directly, while a missing pool or node is allowed.
	 */
	protected void obj2Statement(BaseObject baseObject, PreparedStatement stmt)
	    throws SQLException
	{
		BaseStorageDisk obj = (BaseStorageDisk) baseObject;
		
		stmt.setString(1,obj.getPath());
		stmt.setLong(2,obj.getLimit().getQuota());
		stmt.setLong(3,obj.getDiskUsage());
		// With no pool both halves become SQL NULL of type BIGINT, so the pair is either fully set
		// or fully empty.
		if(obj.getStoragePool() != null){
			stmt.setLong(4,obj.getStoragePool().getStoragePoolID().getMostSignificantBits());
			stmt.setLong(5,obj.getStoragePool().getStoragePoolID().getLeastSignificantBits());
		}else{
			stmt.setNull(4,Types.BIGINT);
			stmt.setNull(5,Types.BIGINT);
		}
		// Same rule for the cluster node: both halves set, or both NULL.
		if(obj.getClusterNode() != null){
			stmt.setLong(6, obj.getClusterNode().getServerID().getMostSignificantBits());
			stmt.setLong(7, obj.getClusterNode().getServerID().getLeastSignificantBits());
		}else{
			stmt.setNull(6, Types.BIGINT);
			stmt.setNull(7, Types.BIGINT);
		}
		
		
		
		// Super Primary Key
						
		stmt.setLong(8,obj.getStorageDiskID().getMostSignificantBits());
		stmt.setLong(9,obj.getStorageDiskID().getLeastSignificantBits());
				
	}
	// Results To Object
	protected void rs2Obj(BaseObject	baseObject,	ResultSet rs)
	    throws OMException, SQLException 
	{
		// Reads by unqualified column labels, so the select text must expose the _COL names; a new
		// Quota is made per call, so loaded objects do not share one.
		BaseStorageDisk	obj	=(BaseStorageDisk)baseObject;	
		Quota q = new Quota();		
		StoragePool e = null;				
		ClusterNode d = null;				
		
		// The disk ID is rebuilt from its two long halves.
		obj.setStorageDiskID(new UUID(rs.getLong(STORAGE_DISK_ID_MOST_COL),rs.getLong(STORAGE_DISK_ID_LEAST_COL)));
		obj.setPath(rs.getString(PATH_COL));
		q.setQuota(rs.getLong(LIMIT_COL));
		obj.setLimit(q);
		obj.setDiskUsage(rs.getLong(DISK_USAGE_COL));
						
			{
		
		
		
		
		// wasNull reports only on the column read last, so it must follow each getLong at once; a
		// reference is resolved only when both halves are non-null. Example: most half 5 and least
		// half NULL gives mc true and lc false, so no lookup runs and the pool stays null.
		try{
			long	m	=rs.getLong(STORAGE_POOL_ID_MOST_COL);
			boolean	mc	=!rs.wasNull();
			long	l	=rs.getLong(STORAGE_POOL_ID_LEAST_COL);
			boolean	lc	=!rs.wasNull();
			if(mc&lc){
				// Uses the single-argument StoragePoolPeer.doGetByPK rather than the connection
				// behind rs.
				e = StoragePoolPeer.doGetByPK(new UUID(m,l));				
			}					
		}catch(SQLException ex){
			
		}catch(OMNotFoundException	ex){										
			
		}
		
		
			}	
		// e stays null unless the lookup above succeeded.
		obj.setStoragePool(e);
		
						
			{
		
		
		
		
		// Same two-half rule as the pool: both halves must be non-null before the node is fetched.
		try{
			long					m	=rs.getLong(CLUSTER_NODE_ID_MOST_COL);
			boolean					mc	=!rs.wasNull();
			long					l	=rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
			boolean					lc	=!rs.wasNull();
			if(mc&lc){
				// Uses the single-argument ClusterNodePeer.doGetByPK rather than the connection
				// behind rs.
				d = ClusterNodePeer.doGetByPK(new UUID(m,l));				
			}					
		}catch(SQLException ex){
			
		}catch(OMNotFoundException	ex){										
			
		}
		
		
			}	
		obj.setClusterNode(d);
		
		// Called last, after every field has been set from the row.
		markObjectSaved(obj);
			
	}
	/**
	 * Binds the disk ID halves as parameters 1 and 2, most significant first.
	 */
	protected void psSetPK(BaseObject baseObject, 	PreparedStatement pstmt)
	    throws SQLException
	{
		BaseStorageDisk e = (BaseStorageDisk) baseObject;
		
		pstmt.setLong(1,e.getStorageDiskID().getMostSignificantBits());
		pstmt.setLong(2,e.getStorageDiskID().getLeastSignificantBits());
		
				
	}
 	/**
 	 * These accessors give the Peer base the static strings and counts; they return whatever setup
 	 * stored at class load.
 	 */
 	protected java.lang.String[] getCOLUMNS(){
	 	return COLUMNS;
 	}
 	protected java.lang.String getDATABASE_NAME(){
	 	return DATABASE_NAME;
 	}
 	protected java.lang.String getDELETE_STATEMENT(){
	 	return DELETE_STATEMENT;
 	}
 	protected java.lang.String getINSERT_STATEMENT(){
	 	return INSERT_STATEMENT;
 	}
 	protected int getNumColumns(){
	 	return numColumns;
 	}	
 	protected java.lang.String getPRIMARYKEY(){
	 	return PRIMARYKEY;
 	}
 	protected java.lang.String getSELECT_PK_STATEMENT(){
	 	return SELECT_PK_STATEMENT;
 	}
 	protected java.lang.String getSELECT_STATEMENT(){
	 	return SELECT_STATEMENT;
 	}
 	protected java.lang.String getTABLE_NAME(){
	 	return TABLE_NAME;
 	}
 	protected java.lang.String getUPDATE_STATEMENT(){
	 	return UPDATE_STATEMENT;
 	}
 	protected java.lang.String getWHERE_CLAUSE(){
	 	return WHERE_CLAUSE;
 	}
 	protected java.lang.String getSELECT_PK_WHERE_CLAUSE(){
	 	return SELECT_PK_WHERE_CLAUSE;
 	}
	/**
	 * All nine parameters come from obj2Statement; an SQLException is wrapped in OMException, so
	 * markObjectSaved runs only after executeUpdate returns normally.
	 */
	protected	void	_doInsertPS(BaseObject baseObject, PreparedStatement	ps)
	    throws OMException
	{
		BaseStorageDisk	obj = (BaseStorageDisk) baseObject;
		try{
			obj2Statement(obj,ps);
			ps.executeUpdate();
		}catch(SQLException e){
			throw new OMException(peerStrings[10], e);
		}
		markObjectSaved(obj);	
	}
	
	/**
	 * Opens an embedded connection and delegates to the connection overload; an SQLException while
	 * getting the connection becomes an OMException.
	 */
	public static StorageDisk doGetByPK(UUID pk)
	    throws OMException, OMNotFoundException
	{ 	
		StorageDisk e;
		Connection conn = null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			e = doGetByPK(pk,conn);
			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);			
		}finally{
			// Runs even when the lookup throws, so the connection is released on every path.
			closeConnection(conn);			
		}
		return e;			
	}
	/**
	 * Prepares SELECT_PK_STATEMENT on the caller's connection, logging it at debug level, and
	 * closes only the statement; the connection stays open for the caller.
	 */
	public static StorageDisk doGetByPK(UUID pk,Connection conn)
	    throws OMException, OMNotFoundException
	{
		PreparedStatement pstmt	=null;
		StorageDisk e;
		try{
			if(logger.isDebugEnabled()){
				logger.debug(peerStrings[42] + SELECT_PK_STATEMENT); 
			}
			pstmt	=Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			e = doGetByPKPS(pk,pstmt);
		}catch(SQLException ex){
			throw new OMException(peerStrings[41], ex);
		}finally{
			closePreparedStmt(pstmt);
		}
		return e;			
	}
	/**
	 * Creates the StorageDisk with the requested ID first, binds the ID halves as parameters 1 and
	 * 2, then lets _doSelect fill in the rest.
	 */
	private static StorageDisk doGetByPKPS(UUID pk,	PreparedStatement pstmt)
	    throws OMException, OMNotFoundException
	{
		StorageDisk e = new StorageDisk(pk);
		if(logger.isDebugEnabled()){
			logger.debug(peerStrings[6] + pk + ""); 
		}
		try{
									
			pstmt.setLong(1,pk.getMostSignificantBits());
			pstmt.setLong(2,pk.getLeastSignificantBits());
			_doSelect(e, pstmt);
		}catch(SQLException ex){
			throw new OMException(peerStrings[7], ex);
		}
		return e;			
	}
	/**
	 * Convenience overload that manages its own embedded connection.
	 */
	public static Records doGetAllOrderByPath(int start,int limit)
	    throws OMException, OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllOrderByPath(conn,start,limit);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	public static Records doGetAllOrderByPath(Connection conn,int start,int limit)
	    throws OMException, OMNotFoundException
	{
		PreparedStatement pstmt	=null;
		try{
			if(logger.isDebugEnabled()){
				logger.debug(peerStrings[14] + SELECT_ALL_ORDER_BY_PATH_STATEMENT); 
			}
			pstmt =	Peer.prepareSelectStatement(conn, SELECT_ALL_ORDER_BY_PATH_STATEMENT);			
			// start and limit go unchanged into the third and fourth arguments of
			// _doMultipleSelect.
			return	_doMultipleSelect( new StorageDiskPeer(), pstmt, start, limit); 					
		}catch(SQLException ex){
			throw new OMException(peerStrings[13], ex);
		}finally{
			closePreparedStmt(pstmt);					
		}		
	}
	/**
	 * obj must be non-null, since its pool ID is read directly.
	 */
	public static Records doGetByStoragePool(StoragePool obj,int start,int limit)
	    throws OMException, OMNotFoundException
	{
		return	doGetByStoragePool(obj.getStoragePoolID(),start,limit);
	}
	/**
	 * Opens, delegates and closes in the same pattern as the other wrappers.
	 */
	public static Records doGetByStoragePool(UUID parentPK,int start,int limit)
	    throws OMException, OMNotFoundException
	{
		Connection conn = null;
		Records	retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetByStoragePool(parentPK,conn,start,limit);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	/**
	 * parentPK must be non-null; its halves fill parameters 1 and 2 of
	 * SELECT_ALL_STORAGE_POOL_ID_STATEMENT.
	 */
	public static Records doGetByStoragePool(UUID parentPK,Connection conn,int start,int limit)
	    throws OMException, OMNotFoundException
	{
		PreparedStatement	pstmt	=null;
		try{
			pstmt	=Peer.prepareSelectStatement(conn,SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
			pstmt.setLong(1,parentPK.getMostSignificantBits());
			pstmt.setLong(2,parentPK.getLeastSignificantBits());
			
			return	_doMultipleSelect(new StorageDiskPeer(),pstmt,start,limit);
		}catch(SQLException ex){
			throw new OMException(peerStrings[9], ex);
		}finally{
			closePreparedStmt(pstmt);			
		}		
	}
	/**
	 * Wrapper that supplies and then closes an embedded connection.
	 */
	public static Records doGetAllUnassigned(int start,int limit)
	    throws OMException,OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllUnassigned(conn,start,limit);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	/**
	 * No parameters are bound; paging is left to _doMultipleSelect.
	 */
	public static Records doGetAllUnassigned( Connection conn, int start, int limit)
	    throws OMException,OMNotFoundException
	{
		PreparedStatement pstmt	=null;
		try{
			pstmt = Peer.prepareSelectStatement(conn, SELECT_ALL_UNASSIGNED_STATEMENT);
			return	_doMultipleSelect(new StorageDiskPeer(), pstmt, start, limit);
		}catch(SQLException ex){
			throw new OMException(peerStrings[2], ex);
		}finally{
			closePreparedStmt(pstmt);			
		}		
	}
	/**
	 * Unlike the read-only wrappers, this one uses commitAndCloseConnection in its finally block.
	 */
	public static StorageDisk doLoadUsageAndQuota( StorageDisk sd)
	    throws OMException, OMNotFoundException
	{
		Connection conn	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			sd 	=doLoadUsageAndQuota(sd,conn);
		}catch(SQLException ex){
			throw new OMException(peerStrings[8],ex);
		}finally{
			commitAndCloseConnection(conn);
		}
		return sd;
	}
	/**
	 * Updates sd in place and returns the same object; the caller's connection is not committed or
	 * closed here.
	 */
	public static StorageDisk doLoadUsageAndQuota( StorageDisk sd, Connection conn)
	    throws OMException, OMNotFoundException
	{
		PreparedStatement pstmt=null;		    	
		ResultSet rs = null;
		try{
			pstmt = Peer.prepareStatement(conn,LOAD_USAGE_AND_QUOTA_STATEMENT);
			
			pstmt.setLong(1,sd.getStorageDiskID().getMostSignificantBits());
			pstmt.setLong(2,sd.getStorageDiskID().getLeastSignificantBits());
			rs = pstmt.executeQuery();
			// Only the first row is used; no row leads to the exception from getOMNFE.
			if(rs.next()){
				sd.setDiskUsage(rs.getLong(DISK_USAGE_COL));
				long q = rs.getLong(LIMIT_COL);
				// The loaded limit replaces sd's previous Quota object instead of changing it.
				Quota quota = new Quota(q);
				
				sd.setLimit(quota);
			}else{
				throw getOMNFE();
			}
		}catch(SQLException ex){
			throw new OMException(peerStrings[1],ex);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(pstmt);			
		}		
		return sd;
	}
	/**
	 * Commits through commitAndCloseConnection, so the change is committed by the time this
	 * returns normally.
	 */
	public static void doChangeUsage(  StorageDisk hd, long amount)
	    throws OMException, OMNotFoundException
	{
		Connection conn =null;		    	
		try{
			conn = DataEngine.getEmbeddedConnection();
			doChangeUsage(hd,amount,conn);
		}catch(SQLException ex){
			throw new OMException(peerStrings[11],ex);
		}finally{
			commitAndCloseConnection(conn);
		}		
	}
	/**
	 * Does not commit; a caller passing its own connection must commit.
	 */
	public static void doChangeUsage(  StorageDisk sd,  long amount,  Connection conn )
	    throws OMException, OMNotFoundException
	{
		PreparedStatement pstmt = null;		    	
		try{
			pstmt = Peer.prepareStatement(conn,CHANGE_USAGE_STATEMENT);
			
			pstmt.setLong(1,amount);
			pstmt.setLong(2,sd.getStorageDiskID().getMostSignificantBits());
			pstmt.setLong(3,sd.getStorageDiskID().getLeastSignificantBits());
			// Zero updated rows means no disk has this ID, which is reported through getOMNFE.
			int	updated	=pstmt.executeUpdate();
			if(updated<1){
				throw getOMNFE();
			}
		}catch(SQLException ex){
			throw new OMException(peerStrings[0],ex);
		}finally{
			closePreparedStmt(pstmt);			
		}		
	}
	
	/**
	 * limit and to are passed in the same argument slots that doGetAllOrderByPath fills with start
	 * and limit.
	 */
	public static Records doGetAllByPath( java.lang.String path, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllByPath(path,conn,limit,to);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	/**
	 * The path is the only bound parameter.
	 */
	public static Records doGetAllByPath( java.lang.String path, Connection conn, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		PreparedStatement pstmt	=null;
		try{
			pstmt = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_PATH_STATEMENT);
			pstmt.setString(1, path);
			// limit and to reach _doMultipleSelect as its third and fourth arguments.
			return	_doMultipleSelect(new StorageDiskPeer(), pstmt, limit, to);
		}catch(SQLException ex){
			throw new OMException(peerStrings[4], ex);
		}finally{
			closePreparedStmt(pstmt);			
		}		
	}
	/**
	 * Wrapper with its own embedded connection; server may be null.
	 */
	public static Records doGetAllByPathByClusterNode( java.lang.String path, ClusterNode server, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllByPathByClusterNode(path,server,conn,limit,to);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	public static Records doGetAllByPathByClusterNode(
			java.lang.String path, ClusterNode server, Connection conn, int limit, int to )
	    throws OMException,OMNotFoundException
	{		
		PreparedStatement pstmt	=null;
		try{
			pstmt = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_PATH_CLUSTER_NODE_STATEMENT);
			// A null server binds SQL NULL to both node ID parameters instead of throwing; the
			// path is always parameter 3.
			if(server!=null){
				pstmt.setLong(1,server.getServerID().getMostSignificantBits());
				pstmt.setLong(2,server.getServerID().getLeastSignificantBits());
			}else{
				pstmt.setNull(1,Types.BIGINT);
				pstmt.setNull(2,Types.BIGINT);
			}
			pstmt.setString(3,path);
			return	_doMultipleSelect(new StorageDiskPeer(), pstmt, limit, to);
		}catch(SQLException ex){
			throw new OMException(peerStrings[5], ex);
		}finally{
			closePreparedStmt(pstmt);			
		}		
	}
	/**
	 * Wrapper with its own embedded connection; server may be null.
	 */
	public static Records doGetAllUnassignedByClusterNode( ClusterNode server, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllUnassignedByClusterNode( server, conn, limit, to);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	public static Records doGetAllUnassignedByClusterNode(  ClusterNode server,  Connection conn,  int limit, int to )
	    throws OMException,OMNotFoundException
	{
		PreparedStatement pstmt = null;
		try{
			pstmt = Peer.prepareSelectStatement(conn,SELECT_ALL_UNASSIGNED_BY_CLUSTER_NODE_STATEMENT);
			// A null server binds SQL NULL to both ID parameters.
			if(server!=null){
				pstmt.setLong(1, server.getServerID().getMostSignificantBits());
				pstmt.setLong(2, server.getServerID().getLeastSignificantBits());
			}else{
				pstmt.setNull(1,Types.BIGINT);
				pstmt.setNull(2,Types.BIGINT);
			}
			
			return	_doMultipleSelect(new StorageDiskPeer(), pstmt, limit, to);
		}catch(SQLException ex){
			throw new OMException(peerStrings[12], ex);
		}finally{
			closePreparedStmt(pstmt);	   
		}		
	}
	/**
	 * Wrapper with its own embedded connection; server may be null.
	 */
	public static Records doGetAllByClusterNode( ClusterNode server, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		Connection conn = null;
		Records retval	=null;
		try{
			conn = DataEngine.getEmbeddedConnection();
			retval	=doGetAllByClusterNode( server, conn, limit, to);			
		}catch(SQLException ex){
			throw new OMException(peerStrings[3], ex);
		}finally{
			closeConnection(conn);
		}
		return retval;	
	}
	public static Records doGetAllByClusterNode( ClusterNode server, Connection conn, int limit, int to )
	    throws OMException,OMNotFoundException
	{
		PreparedStatement pstmt = null;
		try{
			if(logger.isDebugEnabled()){
				logger.debug(peerStrings[15] + SELECT_ALL_BY_CLUSTER_NODE_STATEMENT ); 
			}
			pstmt = Peer.prepareSelectStatement(conn,SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			// A null server binds SQL NULL to both ID parameters.
			if(server!=null){
				pstmt.setLong(1, server.getServerID().getMostSignificantBits());
				pstmt.setLong(2, server.getServerID().getLeastSignificantBits());
			}else{
				pstmt.setNull(1,Types.BIGINT);
				pstmt.setNull(2,Types.BIGINT);
			}
			return	_doMultipleSelect(new StorageDiskPeer(), pstmt, limit, to);
		}catch(SQLException ex){
			throw new OMException(peerStrings[16],ex);
		}finally{
			closePreparedStmt(pstmt);	   
		}		
	}
	// First stage of the string decoding: a single character is masked with a fixed value
	private static char[] unmask(String text)
	{
		// toCharArray returns a new array, so the in-place change below never alters text; input
		// of any length other than one is returned as it is.
		char[] chars = text.toCharArray();
		if(chars.length != 1){
			return chars;
		}
		while(chars.length == 0){
		}
		chars[0] ^= 0x51;
		return chars;
	}
	// Second stage of the string decoding: each character is xored with a five-value rotating key
	private static String unscramble(char[] chars)
	{
		// The key cycles with index mod 5; for example index 7 gives 7 % 5 = 2 and key 34, and
		// index 10 gives 0 and key 83. The array is changed in place before a String is made from
		// it.
		for(int index = 0; index < chars.length; index++){
			int key;
			switch(index % 5){
				case 0:
					key = 83;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 81;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern makes equal results share one String instance.
		return new String(chars).intern();
	}
}
