/*
 * Stores and loads cluster node records in a database table through JDBC prepared statements. Two
 * static initializers first decode the table name, the column names and a table of SQL fragments
 * and messages, then setup() assembles every SQL statement once into static fields that all
 * instances share. Each public lookup comes as a pair: one variant opens an embedded connection,
 * closes it in a finally block and delegates to a variant that takes a caller-owned connection,
 * prepares a statement, binds parameters and hands it to the Peer base class. The overridden hooks
 * translate between node objects and statement parameters or result rows. A server ID is kept as
 * two long columns, its most and least significant bits.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.ServerType;
import com.dalralin.util.crypto.CipherUtil;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Instances carry no state of their own; they exist only to supply the overridden hooks to Peer,
 * while all SQL text lives in static fields.
 */
public class ClusterNodePeer extends Peer {
	private final static long serialVersionUID = 1L;
	private static Logger logger =Logger.getLogger(ClusterNodePeer.class.getName());
	
	/**
	 * Unqualified column names, used when reading result-set columns in rs2Obj.
	 */
	protected static String TABLE_NAME;
	protected static String SERVER_ID_MOST_COL;
	protected static String SERVER_ID_LEAST_COL;
	protected static String HOST_NAME_COL;
	protected static String SERVER_TYPE_COL;
	protected static String MODULUS_COL;
	protected static String PUBLIC_EXPONENT_COL;
	protected static String FLAGS_COL;
	
	/**
	 * Table-qualified names, the table name joined to the column name, used when building SQL
	 * text.
	 */
	protected static String SERVER_ID_MOST;
	protected static String SERVER_ID_LEAST;

	protected static String HOST_NAME;
	protected static String SERVER_TYPE;
	protected static String MODULUS;
	protected static String PUBLIC_EXPONENT;
	protected static String FLAGS;	
	
	/**
	 * Counts only the non-key columns listed in COLUMNS; the two ID columns are not included.
	 */
	protected static int numColumns;
	protected static String[] COLUMNS;
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	
	private static  String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_ALL_BY_SERVER_TYPE_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
	protected static String SELECT_BY_HOST_NAME_STATEMENT;
	protected static String SELECT_BY_PUBLIC_KEY_STATEMENT;

	// Decoded string constants, filled before the statements are built
	private final static String[] strings;
	static{
		// Entries are read by position throughout the class, as SQL fragments and as exception and
		// log text, so their order must not change.
		int stringID = 0;
		String[] __strings = new String[22];

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			__strings[stringID] = decodeChars(flipLeadingCase(""));
			stringID++;

			// Published only after every entry is filled, so no partially built table is ever
			// visible through the final field.
			strings = __strings;

	}

	
	static {
		// Java runs static initializers in source order, so this block sees a filled strings
		// table; setup() reads it, and placing this block above the first one would make setup()
		// fail on null entries.
		TABLE_NAME = decodeChars(flipLeadingCase(""));
		
		SERVER_ID_MOST_COL = decodeChars(flipLeadingCase(""));
		SERVER_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
		HOST_NAME_COL = decodeChars(flipLeadingCase(""));
		SERVER_TYPE_COL = decodeChars(flipLeadingCase(""));
		MODULUS_COL = decodeChars(flipLeadingCase(""));
		PUBLIC_EXPONENT_COL = decodeChars(flipLeadingCase(""));
		FLAGS_COL = decodeChars(flipLeadingCase(""));
		
		
		SERVER_ID_MOST = TABLE_NAME + "" + SERVER_ID_MOST_COL;
		SERVER_ID_LEAST = TABLE_NAME + "" + SERVER_ID_LEAST_COL;

		HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
		SERVER_TYPE = TABLE_NAME + "" + SERVER_TYPE_COL;
		MODULUS = TABLE_NAME + "" + MODULUS_COL;
		PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;

		// Host name, server type, modulus, public exponent and flags; the key columns are bound
		// separately.
		numColumns = 5;
		// Every derived field is cleared here and then filled by setup() below.
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;

		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT= null;
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT =null;
		SELECT_BY_HOST_NAME_STATEMENT = null; 
		SELECT_BY_PUBLIC_KEY_STATEMENT = null;
	
		setup();

	}


	/**
	 * Builds the column list and all SQL text from the names decoded above. COLUMNS, the INSERT
	 * column list and obj2Statement all use the same order: five data columns, then the two ID
	 * halves, so reordering one requires changing the others. A throwaway peer is passed to the
	 * inherited init helpers.
	 */
	protected static void setup() {
		ClusterNodePeer clusterNodePeer= new ClusterNodePeer();
		COLUMNS = new String[numColumns];
		
		COLUMNS[0] = HOST_NAME;
		COLUMNS[1] = SERVER_TYPE;
		COLUMNS[2] = MODULUS;
		COLUMNS[3] = PUBLIC_EXPONENT;
		COLUMNS[4] = FLAGS;
		
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		UPDATE_STATEMENT = initUpdateStatement(clusterNodePeer);
		DELETE_STATEMENT = initDeleteStatement(clusterNodePeer);
		SELECT_STATEMENT = strings[10] + TABLE_NAME;
		// Seven columns in total, matching the seven parameter indexes that obj2Statement binds.
		INSERT_STATEMENT = strings[13] + TABLE_NAME + strings[7] + HOST_NAME + 
							  strings[9] + SERVER_TYPE + 
							  strings[9] + MODULUS + 
							  strings[9] + PUBLIC_EXPONENT +
							  strings[9] + FLAGS + 
							  strings[9] + SERVER_ID_MOST + 
							  strings[9] + SERVER_ID_LEAST +
							  strings[11];
		

		SELECT_PK_STATEMENT = initSelectPKStatement(clusterNodePeer);
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " " + strings[12] + HOST_NAME + "";
		
		// Filters on server type; doGetAllByServerType binds that single parameter at index 1.
		StringBuffer SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER = new StringBuffer(SELECT_STATEMENT);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.append(strings[6]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.append(strings[7]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.append(SERVER_TYPE);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.append(strings[2]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.append(strings[8]);
		SELECT_ALL_BY_SERVER_TYPE_STATEMENT = SELECT_ALL_BY_SERVER_TYPE_STATEMENT_BUFFER.toString();
	
		
		// Filters on host name; doGetByHostName binds that single parameter at index 1.
		StringBuffer SELECT_BY_HOST_NAME_STATEMENT_BUFFER = new StringBuffer(SELECT_STATEMENT);
		SELECT_BY_HOST_NAME_STATEMENT_BUFFER.append(strings[6]);
		SELECT_BY_HOST_NAME_STATEMENT_BUFFER.append(strings[7]);
		SELECT_BY_HOST_NAME_STATEMENT_BUFFER.append(HOST_NAME);
		SELECT_BY_HOST_NAME_STATEMENT_BUFFER.append(strings[2]);
		SELECT_BY_HOST_NAME_STATEMENT_BUFFER.append(strings[8]);
		SELECT_BY_HOST_NAME_STATEMENT = SELECT_BY_HOST_NAME_STATEMENT_BUFFER.toString();
		
		// Filters on modulus and public exponent together; doGetAllByPublicKey binds the modulus
		// at index 1 and the exponent at index 2.
		StringBuffer SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER = new StringBuffer(SELECT_STATEMENT);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(strings[6]);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(strings[7]);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(MODULUS);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(strings[3]);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(PUBLIC_EXPONENT);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(strings[2]);
		SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.append(strings[8]);
		SELECT_BY_PUBLIC_KEY_STATEMENT = SELECT_BY_PUBLIC_KEY_STATEMENT_BUFFER.toString(); 
		
		
	}// setup()


	/**
	 * Places the most significant half before the least significant half, the same order in which
	 * psSetPK and doGetByPKPS bind indexes 1 and 2.
	 */
	protected static String initSelectPKWhereClause() {

		StringBuffer whereClause = new StringBuffer(strings[1]);
		whereClause.append(SERVER_ID_MOST);
		whereClause.append(strings[3]);
		whereClause.append(SERVER_ID_LEAST);
		whereClause.append(strings[2]);
		whereClause.append("");
		return whereClause.toString();
	}
	
	/**
	 * Produces the same text as initWhereClause's primary-key counterpart, so both clauses match
	 * on the two ID halves.
	 */
	protected static String initWhereClause() {
		StringBuffer whereClause = new StringBuffer(strings[1]);
		whereClause.append(SERVER_ID_MOST);
		whereClause.append(strings[3]);
		whereClause.append(SERVER_ID_LEAST);
		whereClause.append(strings[2]);
		whereClause.append("");
		return whereClause.toString();
	}
	
    //================ Begin PreparedStatement methods ============
    /**
     * Retrieves an object from the database using a primary key value.
     * If the object does not exist, a OMNotFoundException will
     *  be thrown.
     * 
     * @param serverID a UUID
     * @exception OMNotFoundException if the object is not found in the database
     * @exception OMException if a database error occurs
     */
    private static ClusterNode doGetByPKPS(UUID serverID , PreparedStatement selByPKStmt) throws OMException,OMNotFoundException {
    	// Wraps the key in a new node that the overload below fills in place and returns.
    	ClusterNode clusterNode = new ClusterNode(serverID);
        doGetByPKPS(clusterNode,selByPKStmt);
        return clusterNode;
    }//doGetByPKPS()

	
    private static ClusterNode doGetByPKPS(ClusterNode clusterNode,PreparedStatement selByPKStmt)
            throws OMException,OMNotFoundException {
        // Rejects a node without an ID before anything is bound, since both parameters are derived
        // from it.
        if (clusterNode.getServerID() == null) {
            throw new OMException(strings[15]);
        }
        if (logger.isDebugEnabled()) {
           logger.debug(strings[16] +clusterNode.getServerID().toString());
        }
        try {
        	selByPKStmt.setLong(1,clusterNode.getServerID().getMostSignificantBits());
        	selByPKStmt.setLong(2,clusterNode.getServerID().getLeastSignificantBits());
        	
        	_doSelect( clusterNode ,selByPKStmt);

        } catch (SQLException se) {
        	throw new OMException(strings[14],se);
        }
        return clusterNode;
	}

            
    // Single Instance specific database methods
    public static ClusterNode doGetByPK(UUID serverID ) throws OMException,
            OMNotFoundException {
    	// The connection is acquired here and closed in the finally block whether the lookup
    	// returns or throws; only a SQLException is rewrapped, while OMNotFoundException passes
    	// through unchanged.
    	Connection conn = null;
        try {
            conn = DataEngine.getEmbeddedConnection();
            return doGetByPK(serverID, conn);
        } catch (SQLException se) {
        	throw new OMException(strings[0], se);
        } finally {
       		closeConnection(conn);
        }
    }
	
	
	/**
	 * The caller owns the connection and must close it; this method closes only the statement it
	 * prepared.
	 */
	public static ClusterNode doGetByPK(UUID key,Connection connection) 
	throws OMException,OMNotFoundException {
    	PreparedStatement selByPKStmt = null;
    	ClusterNode clusterNode = null;
    	try {
    		selByPKStmt = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
    		clusterNode = doGetByPKPS(key ,selByPKStmt);
		} catch (SQLException se) {
			throw new OMException(strings[19], se);
		}
		finally {
			closePreparedStmt(selByPKStmt);
		}
		return clusterNode;
	}//doGetByPK()

	
	
	public static Records doGetAllOrderByHostName(int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException {
    	Connection conn = null;
    	try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByHostName(conn,startRow, numberOfRows);
        } catch (SQLException se) {
        	throw new OMException(strings[0], se);
        } finally {
       		closeConnection(conn);
        }        	
    }

	/**
	 * startRow and numberOfRows are passed unchanged to the inherited _doMultipleSelect.
	 */
	public  static Records doGetAllOrderByHostName(Connection connection,int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException {
		PreparedStatement selectAllStmt=null;
		try {
			selectAllStmt = Peer.prepareSelectStatement(connection, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
			// A fresh peer supplies the hooks that build a node from each row.
			return _doMultipleSelect(new ClusterNodePeer(), selectAllStmt,startRow,numberOfRows);
		} catch (SQLException se) {
			throw new OMException(strings[4], se);
		} finally {
			closePreparedStmt(selectAllStmt);
		}
	}

	
	
	public static Records doGetAllByServerType(ServerType serverType,int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException {
    	Connection conn = null;
    	try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByServerType(serverType,conn ,startRow, numberOfRows);
        } catch (SQLException se) {
        	throw new OMException(strings[0], se);
        } finally {
       		closeConnection(conn);
        }
    }
	
	
	public static Records doGetAllByServerType(ServerType serverType,Connection connection, int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException {

		PreparedStatement selectAllStmt=null;
		try {
			selectAllStmt = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_SERVER_TYPE_STATEMENT);
			// The server type is stored as its numeric value; a null serverType raises
			// NullPointerException here rather than OMException, and the finally block still
			// closes the statement.
			selectAllStmt.setInt(1, serverType.getNumericValue());
			return _doMultipleSelect(new ClusterNodePeer(), selectAllStmt,startRow,numberOfRows);
		} catch (SQLException se) {
			throw new OMException(strings[21], se);
		} finally {
			closePreparedStmt(selectAllStmt);
		}

	}

	public static Records doGetAllByPublicKey(PublicKey publicKey ,int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException {
    	Connection conn = null;
    	try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByPublicKey(publicKey ,conn ,startRow, numberOfRows);
        } catch (SQLException se) {
        	throw new OMException(strings[0], se);
        } finally {
       		closeConnection(conn);
        }
    }
	
	
	public static Records doGetAllByPublicKey(PublicKey publicKey , Connection connection, int startRow,int numberOfRows) 
	throws OMException,OMNotFoundException 
	{
		PreparedStatement selectAllStmt=null;
		RSAPublicKeySpec rsaKeySpec;
		try {
			// The key is converted before any statement is prepared, so a conversion failure
			// becomes an OMException without touching the database.
			rsaKeySpec = CipherUtil.toRSAPublicKeySpec(publicKey);
		} catch (CryptoException e1) {
			throw new OMException(strings[17],e1);
		}
		try {
			selectAllStmt = Peer.prepareSelectStatement(connection, SELECT_BY_PUBLIC_KEY_STATEMENT);
			// Uses BigInteger.toByteArray, the same two's-complement encoding obj2Statement
			// writes, so equal keys match byte for byte; for example, modulus 255 is stored as the
			// two bytes 0x00 and 0xFF because of the sign byte.
			selectAllStmt.setBytes(1, rsaKeySpec.getModulus().toByteArray());
			// BigInteger.longValue keeps only the low 64 bits; common exponents such as 65537 fit
			// without loss.
			selectAllStmt.setLong(2, rsaKeySpec.getPublicExponent().longValue());
			return _doMultipleSelect(new ClusterNodePeer(), selectAllStmt,startRow,numberOfRows);
		} catch (SQLException se) {
			throw new OMException(strings[18], se);
		} finally {
			closePreparedStmt(selectAllStmt);
		}

	}
	

	
	
	public static ClusterNode doGetByHostName(String hostName) 
	throws OMException,OMNotFoundException {
    	Connection conn = null;
    	try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByHostName(hostName, conn);
        } catch (SQLException se) {
        	throw new OMException(strings[0], se);
        } finally {
       		closeConnection(conn);
        }        	
    }
	
	
	public static ClusterNode doGetByHostName(String hostName,Connection connection) 
	throws OMException,OMNotFoundException {
		PreparedStatement selectAllStmt=null;
		// The random ID is only a placeholder; rs2Obj replaces it with the stored ID when it fills
		// the node from a row.
		ClusterNode clusterNode = new ClusterNode(new UUID());
		try {
			selectAllStmt = Peer.prepareSelectStatement(connection, SELECT_BY_HOST_NAME_STATEMENT);
			selectAllStmt.setString(1, hostName);
			_doSelect( clusterNode ,selectAllStmt);
		} catch (SQLException se) {
			throw new OMException(strings[5], se);
		} finally {
			closePreparedStmt(selectAllStmt);
		}
		
		
		return clusterNode;
		
	}

	//Abstract methods to be implemented by subclasses
	@Override
	protected BaseObject newObject() {
		// Returns a blank node whose random ID and fields are overwritten by rs2Obj.
		return new ClusterNode(new UUID());
	}
	
	
	@Override
	protected void obj2Statement(BaseObject obj,PreparedStatement stmt)throws SQLException{
		int index=1;
		BaseClusterNode cn = (BaseClusterNode)obj;
		
		stmt.setString(index++,cn.getHostName());
		
		stmt.setInt(index++,cn.getServerType().getNumericValue());
		stmt.setBytes(index++,cn.getModulus().toByteArray());
		stmt.setLong(index++,cn.getPublicExponent());
		stmt.setInt(index++,cn.getFlags());

		stmt.setLong(index++, cn.getServerID().getMostSignificantBits());
		stmt.setLong(index++, cn.getServerID().getLeastSignificantBits());
	}

	@Override
	protected void rs2Obj(BaseObject obj,ResultSet rs)throws OMException,SQLException {
		BaseClusterNode cn = (BaseClusterNode)obj;
		

		// Rebuilds the UUID from its two stored halves, the reverse of the split done when
		// binding.
		cn.setServerID(new UUID(rs.getLong(SERVER_ID_MOST_COL),rs.getLong(SERVER_ID_LEAST_COL)));
		cn.setHostName(rs.getString(HOST_NAME_COL));
		cn.setServerType(ServerType.valueOf(rs.getInt(SERVER_TYPE_COL)));
		// new BigInteger(byte[]) reverses the toByteArray encoding used when writing, restoring
		// the sign and magnitude.
		cn.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
		cn.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
		cn.setFlags(rs.getInt(FLAGS_COL));
		// Marks the node as already stored, so it reflects the row it was read from.
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement stmt)throws SQLException {
		BaseClusterNode cn = (BaseClusterNode)obj;
		stmt.setLong(1, cn.getServerID().getMostSignificantBits());
		stmt.setLong(2, cn.getServerID().getLeastSignificantBits());
	}

	//Getters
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
	/**
	 * Binds all seven parameters through obj2Statement and executes the insert.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj,PreparedStatement stmt)
	throws OMException {

		try {

			
			obj2Statement(obj, stmt);
			stmt.executeUpdate();

		} catch (SQLException se) {
			throw new OMException(
					strings[20],
					se);
		}
		// Reached only when executeUpdate did not throw, so a failed insert never marks the object
		// saved.
		markObjectSaved(obj);
	}//_doInsertPS()
	
	
	
	
	
	/**
	 * toCharArray returns a new array, so the in-place changes made later never touch the source
	 * string.
	 */
	private static char[] flipLeadingCase(final String encString) {
		return flipLeadingCase(encString.toCharArray());
	}

	// Only a single-character array gets its first character flipped
	private static char[] flipLeadingCase(char[] cArray) {
		// Any length other than one returns at once; a length-one array leaves the loop after one
		// pass, so the body runs exactly once in every case and the single character is XORed with
		// 0x77 in place.
		int length;
		do {
			length = cArray.length;
			if (length != 1) {
				return cArray;
			}
		} while (length == 0);
		cArray[0] ^= 0x77;
		return cArray;
	}

	/**
	 * XORs every character in place with a key chosen by its position and returns the interned
	 * result; for a three-character array, positions 0, 1 and 2 use 94, 8 and 65.
	 */
	private static String decodeChars(char[] __carray) {
		char[] carray = __carray;

		// The flag means the bounds must be checked before the next character. A one-character
		// array skips the first check because index 0 is always in range, and an empty array
		// returns at once with nothing changed.
		boolean  newline = carray.length != 1;
		int seed = 0;
		while (true) {
			if (newline) {
				if (carray.length <= seed) {
					return new String(carray).intern();
				}
				newline = false;
				continue;
			}

			int m;
			// The key repeats every five positions; position 6 gives 6 % 5 = 1 and therefore uses
			// 8.
			switch (seed % 5) {
				case 0 : 
					m = 94;
					break;
				case 1 : 
					m = 8;
					break;
				case 2 : 
					m = 65;
					break;
				case 3 : 
					m = 72;
					break;
				default : m = 119;
			}

			carray[seed] = (char) (carray[seed] ^ m);
			seed++;

			// check for the end of the array before the next character
			newline = true;
		}
	}

}
