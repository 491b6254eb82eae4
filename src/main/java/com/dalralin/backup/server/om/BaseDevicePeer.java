/*
 * Maps device rows to BaseDevice objects and back through JDBC, building its SQL texts once at
 * class load. The static initializer unmasks literals and column names, derives table-qualified
 * column names, then calls setup, which assembles where clauses and statements from them and from
 * HostPeer and VolumePeer names. Primary-key lookups bind device path and the two host ID halves,
 * pick Disk or Partition from the type column, and let that object's peer fill it from the row.
 * Public entry points either open an embedded connection themselves or work on one the caller
 * supplies.
 */
package com.dalralin.backup.server.om;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public abstract class BaseDevicePeer extends Peer
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger;
	/**
	 * Bare column names; DEVICE_TYPE_COL is read from result sets by name in newBaseDeviceForRS.
	 */
	protected static String TABLE_NAME;
	protected static String DEVICE_PATH_COL;
	protected static String DEVICE_MOUNT_POINT_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String DEVICE_FLAGS_COL;
	protected static String DEVICE_TYPE_COL;
	protected static String DEVICE_SIZE_COL;
	/**
	 * Table-qualified forms, each built as TABLE_NAME, a joining literal, then the matching bare
	 * column name; the where clauses use these.
	 */
	protected static String DEVICE_PATH;
	protected static String DEVICE_MOUNT_POINT;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String DEVICE_FLAGS;
	protected static String DEVICE_TYPE;
	protected static String DEVICE_SIZE;
	/**
	 * Nulled in the static block and then filled by setup, which the getters below read from.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;
	protected static String DELETE_WHERE_CLAUSE;
	protected static String DELETE_STATEMENT;
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String DELETE_ALL_HOST_ID_STATEMENT;
	/**
	 * Decoded literals addressed by fixed index, holding both SQL fragments and exception and
	 * debug messages.
	 */
	private static final String[] strings;
	
	static {
		// all literals are stored masked and unmasked once at class load
		String decoded[] = new String[18];
		decoded[0] = unmask( toMaskedChars( "" ) );
		decoded[1] = unmask( toMaskedChars( "" ) );
		decoded[2] = unmask( toMaskedChars( "" ) );
		decoded[3] = unmask( toMaskedChars( "" ) );
		decoded[4] = unmask( toMaskedChars( "" ) );
		decoded[5] = unmask( toMaskedChars( "" ) );
		decoded[6] = unmask( toMaskedChars( "" ) );
		decoded[7] = unmask( toMaskedChars( "" ) );
		decoded[8] = unmask( toMaskedChars( "" ) );
		decoded[9] = unmask( toMaskedChars( "" ) );
		decoded[10] = unmask( toMaskedChars( "" ) );
		decoded[11] = unmask( toMaskedChars( "" ) );
		decoded[12] = unmask( toMaskedChars( "" ) );
		decoded[13] = unmask( toMaskedChars( "" ) );
		decoded[14] = unmask( toMaskedChars( "" ) );
		decoded[15] = unmask( toMaskedChars( "" ) );
		decoded[16] = unmask( toMaskedChars( "" ) );
		decoded[17] = unmask( toMaskedChars( "" ) );
		// Must be assigned before setup runs, because setup and the init methods index into it.
		strings = decoded;
		logger = Logger.getLogger( BaseDevicePeer.class.getName() );
		// Column names are decoded before the qualified names below concatenate them.
		TABLE_NAME = unmask( toMaskedChars( "" ) );
		DEVICE_PATH_COL = unmask( toMaskedChars( "" ) );
		DEVICE_MOUNT_POINT_COL = unmask( toMaskedChars( "" ) );
		HOST_ID_MOST_COL = unmask( toMaskedChars( "" ) );
		HOST_ID_LEAST_COL = unmask( toMaskedChars( "" ) );
		DEVICE_FLAGS_COL = unmask( toMaskedChars( "" ) );
		DEVICE_TYPE_COL = unmask( toMaskedChars( "" ) );
		DEVICE_SIZE_COL = unmask( toMaskedChars( "" ) );
		DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
		DEVICE_MOUNT_POINT = TABLE_NAME + "" + DEVICE_MOUNT_POINT_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		DEVICE_FLAGS = TABLE_NAME + "" + DEVICE_FLAGS_COL;
		DEVICE_TYPE = TABLE_NAME + "" + DEVICE_TYPE_COL;
		DEVICE_SIZE = TABLE_NAME + "" + DEVICE_SIZE_COL;
		SELECT_PK_WHERE_CLAUSE = null;
		DELETE_WHERE_CLAUSE = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		DELETE_ALL_HOST_ID_STATEMENT = null;
		setup();
	}
	
	/**
	 * Order matters: SELECT_PK_STATEMENT copies SELECT_STATEMENT and SELECT_PK_WHERE_CLAUSE, and
	 * DELETE_STATEMENT appends DELETE_WHERE_CLAUSE, so both clauses and SELECT_STATEMENT are built
	 * before the statements that use them.
	 */
	protected static void setup() {
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		DELETE_WHERE_CLAUSE = initDeleteWhereClause();
		// Reading HostPeer and VolumePeer table names here forces those classes to initialize
		// first.
		SELECT_STATEMENT = strings[10] + TABLE_NAME + strings[8] + HostPeer.TABLE_NAME + strings[8] + VolumePeer.TABLE_NAME;
		DELETE_STATEMENT = initDeleteStatement();
		SELECT_PK_STATEMENT = initSelectPKStatement();
		// doDeleteAllHost binds parameters 1 and 2 of this text to the most and least significant
		// host ID bits.
		DELETE_ALL_HOST_ID_STATEMENT = strings[11] + TABLE_NAME + strings[7] + HOST_ID_MOST + strings[2] + HOST_ID_LEAST + strings[9] + "";
	}
	
	/**
	 * Result is SELECT_STATEMENT, one space, then the PK where clause.
	 */
	protected static String initSelectPKStatement() {
		StringBuffer selectPKStatementBuf = new StringBuffer(SELECT_STATEMENT);
		selectPKStatementBuf.append(' ');
		selectPKStatementBuf.append(SELECT_PK_WHERE_CLAUSE);
		return selectPKStatementBuf.toString();
	}
	
	protected static String initDeleteStatement() {
		StringBuffer deleteStatementBuf = new StringBuffer(strings[11]);
		deleteStatementBuf.append(TABLE_NAME);
		deleteStatementBuf.append(' ');
		deleteStatementBuf.append(DELETE_WHERE_CLAUSE);
		return deleteStatementBuf.toString();
	}
	
	/**
	 * Names device path, host ID most and host ID least first, the same order in which psSetPK and
	 * doGetBaseDeviceByPKPS bind parameters 1 to 3, then pairs this table's host ID halves with
	 * HostPeer's and VolumePeer's volume ID halves with HostPeer's, each pair joined by
	 * strings[3].
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer selectPKWhereClauseBuf = new StringBuffer(strings[4]);
		selectPKWhereClauseBuf.append(DEVICE_PATH);
		selectPKWhereClauseBuf.append(strings[2]);
		selectPKWhereClauseBuf.append(HOST_ID_MOST);
		selectPKWhereClauseBuf.append(strings[2]);
		selectPKWhereClauseBuf.append(HOST_ID_LEAST);
		selectPKWhereClauseBuf.append(strings[2]);
		selectPKWhereClauseBuf.append(HostPeer.HOST_ID_MOST);
		selectPKWhereClauseBuf.append(strings[3]);
		selectPKWhereClauseBuf.append(HOST_ID_MOST);
		selectPKWhereClauseBuf.append(strings[1]);
		selectPKWhereClauseBuf.append(HostPeer.HOST_ID_LEAST);
		selectPKWhereClauseBuf.append(strings[3]);
		selectPKWhereClauseBuf.append(HOST_ID_LEAST);
		selectPKWhereClauseBuf.append(strings[1]);
		selectPKWhereClauseBuf.append(VolumePeer.VOLUME_ID_MOST);
		selectPKWhereClauseBuf.append(strings[3]);
		selectPKWhereClauseBuf.append(HostPeer.VOLUME_ID_MOST);
		selectPKWhereClauseBuf.append(strings[1]);
		selectPKWhereClauseBuf.append(VolumePeer.VOLUME_ID_LEAST);
		selectPKWhereClauseBuf.append(strings[3]);
		selectPKWhereClauseBuf.append(HostPeer.VOLUME_ID_LEAST);
		selectPKWhereClauseBuf.append("");
		return selectPKWhereClauseBuf.toString();
	}
	
	/**
	 * Same three leading columns as the PK clause but without the HostPeer and VolumePeer
	 * pairings, so only this table's columns are named.
	 */
	protected static String initDeleteWhereClause() {
		StringBuffer deleteWhereClauseBuf = new StringBuffer(strings[4]);
		deleteWhereClauseBuf.append(DEVICE_PATH);
		deleteWhereClauseBuf.append(strings[2]);
		deleteWhereClauseBuf.append(HOST_ID_MOST);
		deleteWhereClauseBuf.append(strings[2]);
		deleteWhereClauseBuf.append(HOST_ID_LEAST);
		deleteWhereClauseBuf.append(strings[5]);
		deleteWhereClauseBuf.append("");
		return deleteWhereClauseBuf.toString();
	}
	
	@Override
	protected void psSetPK( BaseObject obj, PreparedStatement ps )throws SQLException {
		BaseDevice baseDevice = ( BaseDevice )obj;
		ps.setString( 1, baseDevice.getDevicePath() );
		ps.setLong( 2, baseDevice.getHost().getHostID().getMostSignificantBits() );
		ps.setLong( 3, baseDevice.getHost().getHostID().getLeastSignificantBits() );
	}
	
	@Override
	protected void _doInsertPS( BaseObject obj, PreparedStatement ps )throws OMException {
		try {
			obj2Statement( obj, ps );
			ps.executeUpdate();
		} catch ( SQLException sqle ) {
			throw new OMException( strings[12], sqle );
		}
		markObjectSaved( obj );
	}
	
	/**
	 * Opens its own embedded connection and closes it afterwards without committing, which is
	 * enough for a read.
	 */
	public static BaseDevice doGetBaseDeviceByPK( String devicePath, Host host )throws OMException, OMNotFoundException {
		Connection dbCon = null;
		try {
			dbCon = DataEngine.getEmbeddedConnection();
			return doGetBaseDeviceByPK( devicePath, host, dbCon );
		} catch ( SQLException sqle ) {
			throw new OMException( strings[13], sqle );
		} finally {
			closeConnection( dbCon );
		}
	}
	
	/**
	 * The caller owns dbCon; only the prepared statement is closed here.
	 */
	public static BaseDevice doGetBaseDeviceByPK( String devicePath, Host host, Connection dbCon )throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		BaseDevice result = null;
		try {
			ps = prepareSelectStatement( dbCon, SELECT_PK_STATEMENT );
			result = doGetBaseDeviceByPKPS( devicePath, host, ps );
		} catch ( SQLException sqle ) {
			throw new OMException( strings[0], sqle );
		} finally {
			closePreparedStmt( ps );
		}
		return result;
	}
	
	/**
	 * Returns exactly one device: zero rows raise the not-found exception from Peer.getOMNFE, and
	 * a second row raises OMException.
	 */
	private static BaseDevice doGetBaseDeviceByPKPS( String devicePath, Host host, PreparedStatement ps )throws OMException, OMNotFoundException {
		ResultSet rs = null;
		BaseDevice baseDevice = null;
		{
			// The guard avoids building the message, including the host ID string, when debug
			// logging is off.
			if ( logger.isDebugEnabled() ) logger.debug( strings[16] + devicePath + strings[8] + host.getHostID().toString() + "" );
			try {
				ps.setString( 1, devicePath );
				ps.setLong( 2, host.getHostID().getMostSignificantBits() );
				ps.setLong( 3, host.getHostID().getLeastSignificantBits() );
				rs = ps.executeQuery();
				if ( rs.next() ) {
					// The row's type picks the concrete class first, and that object's own peer
					// then copies the row into it.
					baseDevice = newBaseDeviceForRS( rs );
					baseDevice.getPeer().rs2Obj( baseDevice, rs );
				} else {
					throw Peer.getOMNFE();
				}
				if ( rs.next() ) {
					throw new OMException( strings[14] );
				}
			} catch ( SQLException sqle ) {
				throw new OMException( strings[15], sqle );
			} finally {
				closeResultSet( rs );
			}
		}
		return baseDevice;
	}
	
	/**
	 * Returns an empty object with a null device path; callers fill it afterwards, as
	 * doGetBaseDeviceByPKPS does through rs2Obj.
	 */
	public static BaseDevice newBaseDeviceForRS( ResultSet rs )throws OMException {
		BaseDevice baseDevice = null;
		int type;
		{
			try {
				type = rs.getInt( DEVICE_TYPE_COL );
			} catch ( SQLException sqle ) {
				throw new OMException( strings[17], sqle );
			}
		}
		// Any type that isValidDisk rejects, including unknown values, yields a Partition.
		if (BaseDevice.isValidDisk(type)) {
			baseDevice = new Disk( null );
		} else {
			baseDevice = new Partition( null );
		}
		return baseDevice;
	}
	
	/**
	 * Unlike the lookup, this variant commits before closing, so the deletes persist.
	 */
	public static int doDeleteAllHost( Host host )throws OMException {
		Connection dbCon = null;
		try {
			dbCon = DataEngine.getEmbeddedConnection();
			return doDeleteAllHost( host, dbCon );
		} catch ( SQLException sqle ) {
			throw new OMException( strings[13], sqle );
		} finally {
			commitAndCloseConnection( dbCon );
		}
	}
	
	/**
	 * Runs on the caller's connection and does not commit; the caller decides when to commit.
	 */
	public static int doDeleteAllHost( Host host, Connection dbCon )throws OMException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement( dbCon, DELETE_ALL_HOST_ID_STATEMENT );
			ps.setLong( 1, host.getHostID().getMostSignificantBits() );
			ps.setLong( 2, host.getHostID().getLeastSignificantBits() );
			// Returns the JDBC update count, so 0 means the host had no device rows.
			return ps.executeUpdate();
		} catch ( SQLException sqle ) {
			throw new OMException( strings[6], sqle );
		} finally {
			closePreparedStmt( ps );
		}
	}
	
	/**
	 * DATABASE_NAME and PRIMARYKEY come from the superclass, not from this class's static block.
	 */
	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}
	
	/**
	 * Returns the text setup built; it reads null if setup has not run.
	 */
	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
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
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}
	
	/**
	 * Turns a masked literal into characters; a single character gets an extra mask.
	 */
	private static char[] toMaskedChars( String masked ) {
		char[] chars = masked.toCharArray();
		// Strings of any length other than one pass through unchanged; a single character gets one
		// extra XOR with 0x76 before unmask.
		if ( chars.length != 1 ) {
			return chars;
		}
		chars[0] ^= 0x76;
		return chars;
	}
	
	/**
	 * Removes the rotating five-value mask from the characters.
	 */
	private static String unmask( char[] chars ) {
		for ( int i = 0; i < chars.length; i++ ) {
			int key;
			// The key cycles every five positions, so index 7 uses the same key as index 2 because
			// 7 % 5 == 2.
			switch ( i % 5 ) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 121;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 115;
					break;
				default:
					key = 118;
					break;
			}
			chars[i] = ( char )( chars[i] ^ key );
		}
		// Interning makes equal decoded literals share one String instance.
		return new String( chars ).intern();
	}
}
