/*
 * Maps backup host records between one relational table and Host/BaseHost objects, and runs the
 * host queries and updates the server needs. A static initializer first decodes a string table and
 * the column names, then setup() assembles the SQL text once into static fields, which the
 * instance overrides hand to the Peer base class for its generic insert, update, delete and select
 * work. Each host ID and volume ID is stored as two long columns holding the UUID's most and least
 * significant bits, always bound most first. Public operations usually come as a wrapper that
 * opens an embedded connection, delegates and closes it, plus an overload that uses the caller's
 * connection and closes only its own statement. Selects join the volume table so rs2Obj can
 * rebuild the host's Volume from the same row.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Peer for Host objects.
 */
public class HostPeer extends Peer
{
	private static final long serialVersionUID = 1L;
	private static Logger logger=Logger.getLogger(HostPeer.class.getName());
	
	/**
	 * Bare table name, decoded in the static initializer and combined with each bare column name
	 * to form the table-prefixed names further down.
	 */
	protected static String TABLE_NAME;
	
	/**
	 * Bare column names: rs2Obj reads result columns by these, and the UPDATE statements built in
	 * setup name them in their SET lists.
	 */
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;
	protected static String HOST_NAME_COL;
	protected static String LAST_SET_ID_COL;
	protected static String HOST_TYPE_COL;
	protected static String QUOTA_COL;
	protected static String DISK_USAGE_COL;
	protected static String MODULUS_COL;
	protected static String PUBLIC_EXPONENT_COL;
	protected static String FLAGS_COL;
	protected static String LAST_BACKUP_TASK_FINISH_TIME_COL;
	protected static String LAST_BACKUP_TASK_FINISH_STATE_COL;
	protected static String LAST_BACKUP_TASK_TASK_RUN_ID_COL;
	protected static String DESCRIPTION_COL;
	protected static String REMOTE_PORT_COL;
	protected static String TIMEOUT_COL;
	
	/**
	 * Column names prefixed with TABLE_NAME, used in statements that also touch the volume, set or
	 * user-permission tables, where a bare name could clash with a column of the same name there.
	 */
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;
	protected static String HOST_NAME;
	protected static String LAST_SET_ID;
	protected static String HOST_TYPE;
	protected static String QUOTA;
	protected static String DISK_USAGE;
	protected static String MODULUS;
	protected static String PUBLIC_EXPONENT;
	protected static String FLAGS;
	protected static String LAST_BACKUP_TASK_FINISH_TIME;
	protected static String LAST_BACKUP_TASK_FINISH_STATE;
	protected static String LAST_BACKUP_TASK_TASK_RUN_ID;
	protected static String DESCRIPTION;
	protected static String REMOTE_PORT;
	protected static String TIMEOUT;

	/**
	 * Length of COLUMNS: the 16 stored columns other than the two host ID halves.
	 */
	protected static int numColumns;

	/**
	 * Stored columns in the order obj2Statement binds parameters 1 to 16; reordering one without
	 * the other would write values into the wrong columns.
	 */
	protected static String[] COLUMNS;

	/**
	 * Host ID match plus a term on FLAGS carrying the value 8, the same value doSetHostIsDeleted
	 * writes; built by initWhereClause.
	 */
	protected static String WHERE_CLAUSE;
	/**
	 * Host ID match alone, so DELETE_STATEMENT needs only the two host ID parameters and ignores
	 * FLAGS.
	 */
	protected static String DELETE_PK_WHERE_CLAUSE;
	/**
	 * Matches the host ID and joins host to volume, with the same FLAGS term on value 8 as
	 * WHERE_CLAUSE.
	 */
	protected static String SELECT_PK_WHERE_CLAUSE;
	/**
	 * The same clause as SELECT_PK_WHERE_CLAUSE minus the FLAGS term, so the host row is matched
	 * whatever FLAGS holds.
	 */
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
	
	/**
	 * Lists the 16 COLUMNS followed by the two host ID halves, matching the 18 parameters
	 * obj2Statement binds.
	 */
	private static String INSERT_STATEMENT;
	
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	/**
	 * Base select joining TABLE_NAME with VolumePeer.TABLE_NAME; most other select statements
	 * start from this text and add conditions and ordering.
	 */
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT;
	protected static String SELECT_HOST_NAME_STATEMENT;
	protected static String SELECT_DESCRIPTION_STATEMENT;
	protected static String SELECT_BY_VOLUME_STATEMENT;
	protected static String SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT;
	protected static String SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT;
	protected static String SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT;
	protected static String SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT;
	/**
	 * Adds the user-host permission table to the join; parameters 1 and 2 are the user ID halves.
	 */
	protected static String SELECT_ALL_BY_USER_STATEMENT;
	/**
	 * Shared by doGetByFlags and doGetByNotFlags; both bind the flags value as parameter 1 and
	 * differ only in the second int.
	 */
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT;
	protected static String SET_DESCRIPTION_STATEMENT;
	protected static String SET_HOST_FLAGS_STATEMENT;
	protected static String UNSET_HOST_FLAGS_STATEMENT;	
	protected static String SELECT_COUNT_HOSTS_BY_TYPE;
	protected static String SELECT_COUNT_HOSTS_BY_VOLUME;
	protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE;
	protected static String SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS;
	/**
	 * Reads only the usage and quota columns of one host, with the host ID halves as parameters 1
	 * and 2.
	 */
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT;
	/**
	 * Parameter 1 is the usage change and parameters 2 and 3 the host ID halves; the new value is
	 * computed in SQL from the stored DISK_USAGE_COL.
	 */
	protected static String CHANGE_USAGE_STATEMENT;
	protected static String SET_PUBLIC_KEY_STATEMENT;
	protected static String SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT;
	/**
	 * Names a host ID in three places, so doSyncDiskUsageWithSets binds the same ID halves six
	 * times.
	 */
	protected static String SYNC_DISK_USAGE_WITH_SETS_STATEMENT;
	protected static String UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT;
	protected static String CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT;
	private static String UNSET_ALL_DELETED_FLAGS_STATMENT;
	/**
	 * These select only the host ID halves (the second also the volume name); doGetByHostsFilter
	 * appends tables, conditions and ordering, then loads each host by primary key.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
	protected static String OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT;
	
	/**
	 * Decoded fragments that the SQL text, error messages and debug messages are built from; only
	 * filled in the static initializer, and indexed by position throughout, so entries must keep
	 * their places.
	 */
	private static final String[] STRINGS;
	
	/**
	 * Runs once at class load in a fixed order: the string table, then the bare names, then the
	 * prefixed names, then setup(). setup and its helpers read all of these, so calling setup()
	 * earlier would build statements from fields that are still null.
	 */
	static
	{
		// masked string table, decoded once when the class is loaded
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		
		// Each entry passes through toChars and then decode, so single-character entries get the
		// extra step that toChars applies.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			STRINGS[i] = decode(toChars(encoded[i]));
		
		TABLE_NAME = decode(toChars(""));
		HOST_ID_MOST_COL = decode(toChars(""));
		HOST_ID_LEAST_COL = decode(toChars(""));
		VOLUME_ID_MOST_COL = decode(toChars(""));
		VOLUME_ID_LEAST_COL = decode(toChars(""));
		HOST_NAME_COL = decode(toChars(""));
		LAST_SET_ID_COL = decode(toChars(""));
		HOST_TYPE_COL = decode(toChars(""));
		QUOTA_COL = decode(toChars(""));
		DISK_USAGE_COL = decode(toChars(""));
		MODULUS_COL = decode(toChars(""));
		PUBLIC_EXPONENT_COL = decode(toChars(""));
		FLAGS_COL = decode(toChars(""));
		LAST_BACKUP_TASK_FINISH_TIME_COL = decode(toChars(""));
		LAST_BACKUP_TASK_FINISH_STATE_COL = decode(toChars(""));
		LAST_BACKUP_TASK_TASK_RUN_ID_COL = decode(toChars(""));
		DESCRIPTION_COL = decode(toChars(""));
		REMOTE_PORT_COL = decode(toChars(""));
		TIMEOUT_COL = decode(toChars(""));
		
		// Each prefixed name is TABLE_NAME, a literal and the bare name, so a prefixed and a bare
		// field always name the same column; results are still read by the bare _COL names.
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
		HOST_NAME = TABLE_NAME + "" + HOST_NAME_COL;
		LAST_SET_ID = TABLE_NAME + "" + LAST_SET_ID_COL;
		HOST_TYPE = TABLE_NAME + "" + HOST_TYPE_COL;
		QUOTA = TABLE_NAME + "" + QUOTA_COL;
		DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
		MODULUS = TABLE_NAME + "" + MODULUS_COL;
		PUBLIC_EXPONENT = TABLE_NAME + "" + PUBLIC_EXPONENT_COL;
		FLAGS = TABLE_NAME + "" + FLAGS_COL;
		LAST_BACKUP_TASK_FINISH_TIME = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_TIME_COL;
		LAST_BACKUP_TASK_FINISH_STATE = TABLE_NAME + "" + LAST_BACKUP_TASK_FINISH_STATE_COL;
		LAST_BACKUP_TASK_TASK_RUN_ID = TABLE_NAME + "" + LAST_BACKUP_TASK_TASK_RUN_ID_COL;
		DESCRIPTION = TABLE_NAME + "" + DESCRIPTION_COL;
		REMOTE_PORT = TABLE_NAME + "" + REMOTE_PORT_COL;
		TIMEOUT = TABLE_NAME + "" + TIMEOUT_COL;
		
		// Must equal the number of COLUMNS entries: setup sizes the array from it and fills
		// indices 0 to 15.
		numColumns = 16;
		
		// Called last because it reads every name assigned above, as well as VolumePeer, SetPeer
		// and UserHostPermissionsPeer names, which load those classes on first use.
		setup();
	}
	
	/**
	 * Appends the host ID halves, a connector and the FLAGS term in that order, so a statement
	 * using this clause takes host ID most then least as its first two placeholders from here.
	 */
	protected static String initWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[16]);
		buffer.append(STRINGS[42]);
		// The value 8 is concatenated into the SQL text rather than bound, so the FLAGS term adds
		// no parameter; it is the same value doSetHostIsDeleted and doUnsetAllDeletedFlags use.
		buffer.append(STRINGS[72] + FLAGS + STRINGS[86] + 8 + STRINGS[90]);
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Holds only the host ID halves, so DELETE_STATEMENT takes exactly two parameters, the ones
	 * psSetPK binds.
	 */
	protected static String initDeletePKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[16]);
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Here the FLAGS term comes first and needs no binding, so the host ID halves are still the
	 * first two placeholders that doGetByPKPS binds as parameters 1 and 2.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		
		buffer.append(STRINGS[72] + FLAGS + STRINGS[86] + 8 + STRINGS[90]);
		buffer.append(STRINGS[42]);
		
		// hosts init
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		
		// volumes init
		buffer.append(STRINGS[17]);
		// Ties the host's volume ID columns to the volume table's, so each returned row also
		// carries the volume columns rs2Obj hands to the volume peer.
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_MOST);
		buffer.append(STRINGS[42]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_LEAST);
		
		buffer.append("");
		return buffer.toString();
	}
	
	/**
	 * Same host ID match and volume join as initSelectPKWhereClause, without the FLAGS term on
	 * value 8.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause()
	{
		StringBuffer buffer = new StringBuffer(STRINGS[18]);
		
		// hosts init
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(HOST_ID_LEAST);
		
		// volume init
		buffer.append(STRINGS[17]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_MOST);
		buffer.append(STRINGS[42]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_LEAST);
		buffer.append("");
		
		return buffer.toString();
	}

	/**
	 * Builds the SQL strings once from the decoded names; for each statement the order of its
	 * placeholders must match the order of the set calls in the method that runs it.
	 */
	protected static void setup()
	{
		//COLUMNS
		HostPeer peer = new HostPeer();
		
		// The peer created above is made while this class is still initializing, which Java allows
		// on the same thread; it is passed to the inherited builders for UPDATE_STATEMENT and
		// SELECT_PK_STATEMENT.
		COLUMNS = new String[numColumns];

		// Index i holds the column bound as parameter i+1 by obj2Statement: COLUMNS[9] is FLAGS
		// and obj2Statement binds the flags at 10.
		COLUMNS[0] = VOLUME_ID_MOST;
		COLUMNS[1] = VOLUME_ID_LEAST;
		COLUMNS[2] = HOST_NAME;
		COLUMNS[3] = LAST_SET_ID;
		COLUMNS[4] = HOST_TYPE;
		COLUMNS[5] = QUOTA;
		COLUMNS[6] = DISK_USAGE;
		COLUMNS[7] = MODULUS;
		COLUMNS[8] = PUBLIC_EXPONENT;
		COLUMNS[9] = FLAGS;
		COLUMNS[10] = LAST_BACKUP_TASK_FINISH_TIME;
		COLUMNS[11] = LAST_BACKUP_TASK_FINISH_STATE;
		COLUMNS[12] = LAST_BACKUP_TASK_TASK_RUN_ID;
		COLUMNS[13] = DESCRIPTION;
		COLUMNS[14] = REMOTE_PORT;
		COLUMNS[15] = TIMEOUT;

		// WHERE_CLAUSE
		WHERE_CLAUSE = initWhereClause();

		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		
		// UPDATE_STATEMENT comes from an inherited builder given the peer; COLUMNS, WHERE_CLAUSE
		// and SELECT_PK_WHERE_CLAUSE are already set when it runs.
		UPDATE_STATEMENT = initUpdateStatement(peer);

		//SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
		
		// DELETE_PK_WHERE_CLAUSE
		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		
		// DELETE_STATEMENT
		DELETE_STATEMENT = STRINGS[68] + TABLE_NAME + " "
				+ DELETE_PK_WHERE_CLAUSE;

		// SELECT_STATEMENT
		SELECT_STATEMENT = STRINGS[66] + TABLE_NAME
				+ STRINGS[86] + VolumePeer.TABLE_NAME;

		// The column list is COLUMNS[0..15] then HOST_ID_MOST and HOST_ID_LEAST, which is why
		// obj2Statement binds the host ID at 17 and 18. Adding a column means changing this list,
		// COLUMNS, numColumns, obj2Statement and rs2Obj together.
		INSERT_STATEMENT = STRINGS[63] + TABLE_NAME
				+ STRINGS[79] + VOLUME_ID_MOST
				+ STRINGS[86] + VOLUME_ID_LEAST
				+ STRINGS[86] + HOST_NAME
				+ STRINGS[86] + LAST_SET_ID
				+ STRINGS[86] + HOST_TYPE
				+ STRINGS[86] + QUOTA
				+ STRINGS[86] + DISK_USAGE
				+ STRINGS[86] + MODULUS
				+ STRINGS[86] + PUBLIC_EXPONENT
				+ STRINGS[86] + FLAGS
				+ STRINGS[86]
				+ LAST_BACKUP_TASK_FINISH_TIME
				+ STRINGS[86]
				+ LAST_BACKUP_TASK_FINISH_STATE
				+ STRINGS[86]
				+ LAST_BACKUP_TASK_TASK_RUN_ID
				+ STRINGS[86] + DESCRIPTION
				+ STRINGS[86] + REMOTE_PORT
				+ STRINGS[86] + TIMEOUT
				+ STRINGS[86] + HOST_ID_MOST
				+ STRINGS[86] + HOST_ID_LEAST + " "
				+ STRINGS[47];
		
		// SELECT_PK_STATEMENT
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		
		// SELECT_PK_INCLUDE_DELETED_STATEMENT
		SELECT_PK_INCLUDE_DELETED_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE;
		
		// SELECT_DESCRIPTION_STATEMENT
		SELECT_DESCRIPTION_STATEMENT = SELECT_STATEMENT
				+ STRINGS[37] + STRINGS[57] + DESCRIPTION
				+ STRINGS[69] + VolumePeer.VOLUME_ID_MOST
				+ STRINGS[40] + VOLUME_ID_MOST
				+ STRINGS[42] + VolumePeer.VOLUME_ID_LEAST
				+ STRINGS[40] + VOLUME_ID_LEAST
				+ STRINGS[76] + DESCRIPTION
				+ "";
		
		// SELECT_HOST_NAME_STATEMENT
		SELECT_HOST_NAME_STATEMENT = SELECT_STATEMENT
				+ STRINGS[81] + STRINGS[57] + HOST_NAME
				+ STRINGS[69] + VolumePeer.VOLUME_ID_MOST
				+ STRINGS[40] + VOLUME_ID_MOST
				+ STRINGS[42] + VolumePeer.VOLUME_ID_LEAST
				+ STRINGS[40] + VOLUME_ID_LEAST
				+ STRINGS[76] + HOST_NAME
				+ "";
				
		// SELECT_BY_VOLUME_STATEMENT
		SELECT_BY_VOLUME_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[18] + STRINGS[72] + FLAGS
				+ STRINGS[86]
				+ 8 + STRINGS[54]
				+ VOLUME_ID_MOST + STRINGS[17]
				+ VOLUME_ID_LEAST
				+ STRINGS[17] + VolumePeer.VOLUME_ID_MOST
				+ STRINGS[40] + VOLUME_ID_MOST
				+ STRINGS[42] + VolumePeer.VOLUME_ID_LEAST
				+ STRINGS[40] + VOLUME_ID_LEAST
				+ STRINGS[76] + VolumePeer.VOLUME_NAME + "";

		// SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT
		SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[18] + STRINGS[72] + FLAGS
				+ STRINGS[86]
				+ 8 + STRINGS[54]
				+ MODULUS + STRINGS[17] + PUBLIC_EXPONENT
				+ STRINGS[17] + VolumePeer.VOLUME_ID_MOST
				+ STRINGS[40] + VOLUME_ID_MOST
				+ STRINGS[42] + VolumePeer.VOLUME_ID_LEAST
				+ STRINGS[40] + VOLUME_ID_LEAST
				+ STRINGS[76] + MODULUS + "";

		// SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT
		SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[37] + HOST_NAME
				+ STRINGS[83] + HOST_ID_MOST
				+ STRINGS[84] + HOST_ID_LEAST
				+ STRINGS[56]
				+ VolumePeer.VOLUME_ID_MOST + STRINGS[40]
				+ VOLUME_ID_MOST + STRINGS[42]
				+ VolumePeer.VOLUME_ID_LEAST + STRINGS[40]
				+ VOLUME_ID_LEAST + STRINGS[76] + MODULUS
				+ "";
		
		// SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT
		SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[37] + DESCRIPTION
				+ STRINGS[83] + HOST_ID_MOST
				+ STRINGS[84] + HOST_ID_LEAST
				+ STRINGS[56]
				+ VolumePeer.VOLUME_ID_MOST + STRINGS[40]
				+ VOLUME_ID_MOST + STRINGS[42]
				+ VolumePeer.VOLUME_ID_LEAST + STRINGS[40]
				+ VOLUME_ID_LEAST + STRINGS[76] + MODULUS
				+ "";

		// Filters with the FLAGS term on value 8, joins the volume and orders by HOST_NAME; the
		// text has no placeholder for its caller to bind.
		SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[18] + STRINGS[72] + FLAGS
				+ STRINGS[86]
				+ 8 + STRINGS[54]
				+ VolumePeer.VOLUME_ID_MOST + STRINGS[40]
				+ VOLUME_ID_MOST + STRINGS[42]
				+ VolumePeer.VOLUME_ID_LEAST + STRINGS[40]
				+ VOLUME_ID_LEAST + STRINGS[76] + HOST_NAME
				+ "";

		// Same filter and join as the host-name listing, ordered by DESCRIPTION instead.
		SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT = SELECT_STATEMENT + " "
				+ STRINGS[18] + STRINGS[72] + FLAGS
				+ STRINGS[86]
				+ 8 + STRINGS[54]
				+ VolumePeer.VOLUME_ID_MOST + STRINGS[40]
				+ VOLUME_ID_MOST + STRINGS[42]
				+ VolumePeer.VOLUME_ID_LEAST + STRINGS[40]
				+ VOLUME_ID_LEAST + STRINGS[76] + DESCRIPTION
				+ "";

		// Adds the permission table to the base join; the user ID halves are parameters 1 and 2,
		// followed by the permission-to-host and host-to-volume join conditions, the FLAGS term on
		// value 8 and ordering by HOST_NAME.
		StringBuffer buffer = new StringBuffer(SELECT_STATEMENT);
		buffer.append(STRINGS[48]);
		buffer.append(UserHostPermissionsPeer.TABLE_NAME);
		buffer.append(" ");
		buffer.append(STRINGS[18]);
		buffer.append(UserHostPermissionsPeer.USER_ID_MOST);
		buffer.append(STRINGS[17]);
		buffer.append(UserHostPermissionsPeer.USER_ID_LEAST);
		buffer.append(STRINGS[17]);
		buffer.append(UserHostPermissionsPeer.HOST_ID_MOST);
		buffer.append(STRINGS[40]);
		buffer.append(HOST_ID_MOST);
		buffer.append(STRINGS[42]);
		buffer.append(UserHostPermissionsPeer.HOST_ID_LEAST);
		buffer.append(STRINGS[40]);
		buffer.append(HOST_ID_LEAST);
		buffer.append(STRINGS[42]);
		buffer.append(VolumePeer.VOLUME_ID_MOST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_MOST);
		buffer.append(STRINGS[42]);
		buffer.append(VolumePeer.VOLUME_ID_LEAST);
		buffer.append(STRINGS[40]);
		buffer.append(VOLUME_ID_LEAST);
		buffer.append(STRINGS[42]);
		buffer.append(STRINGS[72] + FLAGS
				+ STRINGS[86] + 8
				+ STRINGS[87]);
		buffer.append(STRINGS[76] + HOST_NAME + "");
		SELECT_ALL_BY_USER_STATEMENT = buffer.toString();

		// SELECT_ALL_BY_FLAGS_STATEMENT
		StringBuffer allByFlags = new StringBuffer(SELECT_STATEMENT);
		// The FLAGS expression appended next holds the two int placeholders; it comes before the
		// column-to-column volume join, so the flags values are parameters 1 and 2.
		allByFlags.append(" ");
		allByFlags.append(STRINGS[18]);
		allByFlags.append(STRINGS[55] + FLAGS
				+ STRINGS[71]);
		allByFlags.append(STRINGS[52]);
		allByFlags.append(STRINGS[42]);
		allByFlags.append(VolumePeer.VOLUME_ID_MOST);
		allByFlags.append(STRINGS[40]);
		allByFlags.append(VOLUME_ID_MOST);
		allByFlags.append(STRINGS[42]);
		allByFlags.append(VolumePeer.VOLUME_ID_LEAST);
		allByFlags.append(STRINGS[40]);
		allByFlags.append(VOLUME_ID_LEAST);
		allByFlags.append(STRINGS[43]);
		SELECT_ALL_BY_FLAGS_STATEMENT = allByFlags.toString();

		// Counts hosts by the same FLAGS expression, then the volume ID halves: the caller binds
		// flags, flags, volume most, volume least in that order.
		StringBuffer countByFlags = new StringBuffer(STRINGS[77]);
		countByFlags.append(HOST_NAME);
		countByFlags.append(STRINGS[43]);
		countByFlags.append(STRINGS[85]);
		countByFlags.append(TABLE_NAME);
		countByFlags.append(" ");
		countByFlags.append(STRINGS[18]);
		countByFlags.append(STRINGS[55] + FLAGS
				+ STRINGS[71]);
		countByFlags.append(STRINGS[52]);
		countByFlags.append(STRINGS[42]);
		countByFlags.append(VOLUME_ID_MOST);
		countByFlags.append(STRINGS[52]);
		countByFlags.append(STRINGS[42]);
		countByFlags.append(VOLUME_ID_LEAST);
		countByFlags.append(STRINGS[52]);
		countByFlags.append(STRINGS[43]);
		SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS = countByFlags.toString();

		// SET_DESCRIPTION_STATEMENT
		StringBuffer setDescriptionStatement = new StringBuffer(
				STRINGS[65]);
		// Parameter 1 is the new description, then the host ID halves; the SET list names the bare
		// DESCRIPTION_COL.
		setDescriptionStatement.append(TABLE_NAME);
		setDescriptionStatement
				.append(STRINGS[67]);
		setDescriptionStatement.append(DESCRIPTION_COL);
		setDescriptionStatement.append(STRINGS[52]);
		setDescriptionStatement.append(STRINGS[81]);
		setDescriptionStatement.append(HOST_ID_MOST);
		setDescriptionStatement.append(STRINGS[17]);
		setDescriptionStatement.append(HOST_ID_LEAST);
		setDescriptionStatement
				.append(STRINGS[59]);
		SET_DESCRIPTION_STATEMENT = setDescriptionStatement.toString();

		// SET_HOST_FLAGS_STATEMENT
		StringBuffer setHostFlagsStatement = new StringBuffer(
				STRINGS[65]);
		setHostFlagsStatement.append(TABLE_NAME);
		setHostFlagsStatement
				.append(STRINGS[67]);
		// Parameter 1 is the flags value combined with the current FLAGS_COL in the SQL
		// expression; the host ID halves follow as 2 and 3.
		setHostFlagsStatement.append(FLAGS_COL);
		setHostFlagsStatement.append(STRINGS[53]
				+ FLAGS_COL + STRINGS[71]);
		setHostFlagsStatement.append(STRINGS[81]);
		setHostFlagsStatement.append(HOST_ID_MOST);
		setHostFlagsStatement.append(STRINGS[17]);
		setHostFlagsStatement.append(HOST_ID_LEAST);
		setHostFlagsStatement.append(STRINGS[59]);
		SET_HOST_FLAGS_STATEMENT = setHostFlagsStatement.toString();

		// UNSET_HOST_FLAGS_STATEMENT
		StringBuffer unsetFlagsStatement = new StringBuffer(
				STRINGS[65]);
		unsetFlagsStatement.append(TABLE_NAME);
		unsetFlagsStatement
				.append(STRINGS[67]);
		// Same shape and parameters as SET_HOST_FLAGS_STATEMENT with a different expression around
		// FLAGS_COL; doSetHostFlags picks one of the two by its set argument.
		unsetFlagsStatement.append(FLAGS_COL);
		unsetFlagsStatement
				.append(STRINGS[70] + FLAGS_COL
						+ STRINGS[46]);
		unsetFlagsStatement.append(STRINGS[81]);
		unsetFlagsStatement.append(HOST_ID_MOST);
		unsetFlagsStatement.append(STRINGS[17]);
		unsetFlagsStatement.append(HOST_ID_LEAST);
		unsetFlagsStatement
				.append(STRINGS[59]);
		UNSET_HOST_FLAGS_STATEMENT = unsetFlagsStatement.toString();

		// Counts by HOST_TYPE with one parameter, the type; no FLAGS term is appended, so every
		// row of that type is counted.
		StringBuffer selectCountByType = new StringBuffer(
				STRINGS[77]);
		selectCountByType.append(HOST_NAME);
		selectCountByType.append(STRINGS[43]);
		selectCountByType.append(STRINGS[85]);
		selectCountByType.append(TABLE_NAME);
		selectCountByType.append(STRINGS[37]);
		selectCountByType.append(HOST_TYPE);
		selectCountByType.append(STRINGS[49]);
		SELECT_COUNT_HOSTS_BY_TYPE = selectCountByType.toString();

		// Parameters are the volume ID halves; no FLAGS term is appended, so rows carrying the
		// value 8 are counted too.
		StringBuffer selectCountByVolume = new StringBuffer(
				STRINGS[77]);
		selectCountByVolume.append(HOST_NAME);
		selectCountByVolume.append(STRINGS[43]);
		selectCountByVolume.append(STRINGS[85]);
		selectCountByVolume.append(TABLE_NAME);
		selectCountByVolume
				.append(STRINGS[37]);
		selectCountByVolume.append(VOLUME_ID_MOST);
		selectCountByVolume.append(STRINGS[17]);
		selectCountByVolume.append(VOLUME_ID_LEAST);
		selectCountByVolume.append(STRINGS[16]);
		selectCountByVolume.append("");
		SELECT_COUNT_HOSTS_BY_VOLUME = selectCountByVolume.toString();

		//SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE
		StringBuffer selectCountHostByVolumeAndType = new StringBuffer(
				STRINGS[77]);
		// Adds HOST_TYPE after the volume ID halves: the parameters are volume most, volume least,
		// then type.
		selectCountHostByVolumeAndType.append(HOST_NAME);
		selectCountHostByVolumeAndType.append(STRINGS[43]);
		selectCountHostByVolumeAndType.append(STRINGS[85]);
		selectCountHostByVolumeAndType.append(TABLE_NAME);
		selectCountHostByVolumeAndType
				.append(STRINGS[37]);
		selectCountHostByVolumeAndType.append(VOLUME_ID_MOST);
		selectCountHostByVolumeAndType.append(STRINGS[17]);
		selectCountHostByVolumeAndType.append(VOLUME_ID_LEAST);
		selectCountHostByVolumeAndType.append(STRINGS[16]);
		selectCountHostByVolumeAndType.append(STRINGS[42]);
		selectCountHostByVolumeAndType.append(HOST_TYPE);
		selectCountHostByVolumeAndType.append(STRINGS[16]);
		selectCountHostByVolumeAndType.append("");
		SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE = selectCountHostByVolumeAndType.toString();
		
		// Selects the bare usage and quota columns, the names doLoadUsageAndQuota reads them back
		// by.
		StringBuffer selectLoadUsageAndQuotaStatement = new StringBuffer(
				STRINGS[61]);
		selectLoadUsageAndQuotaStatement.append(DISK_USAGE_COL);
		selectLoadUsageAndQuotaStatement.append(STRINGS[86]);
		selectLoadUsageAndQuotaStatement.append(QUOTA_COL);
		selectLoadUsageAndQuotaStatement.append(STRINGS[58]);
		selectLoadUsageAndQuotaStatement.append(TABLE_NAME);
		selectLoadUsageAndQuotaStatement
				.append(STRINGS[37]);
		selectLoadUsageAndQuotaStatement.append(HOST_ID_MOST);
		selectLoadUsageAndQuotaStatement.append(STRINGS[17]);
		selectLoadUsageAndQuotaStatement.append(HOST_ID_LEAST);
		selectLoadUsageAndQuotaStatement.append(STRINGS[59]);
		LOAD_USAGE_AND_QUOTA_STATEMENT = selectLoadUsageAndQuotaStatement
				.toString();

		StringBuffer updateChangeUsageStatement = new StringBuffer(
				STRINGS[65]);
		updateChangeUsageStatement.append(TABLE_NAME);
		updateChangeUsageStatement
				.append(STRINGS[67]);
		// The SET expression reads DISK_USAGE_COL itself, so the change is applied to the stored
		// value in one statement instead of a read followed by a separate write.
		updateChangeUsageStatement.append(DISK_USAGE_COL);
		updateChangeUsageStatement.append(STRINGS[40]);
		updateChangeUsageStatement.append(DISK_USAGE_COL);
		updateChangeUsageStatement.append(STRINGS[62]);
		updateChangeUsageStatement.append(STRINGS[81]);
		updateChangeUsageStatement.append(HOST_ID_MOST);
		updateChangeUsageStatement.append(STRINGS[17]);
		updateChangeUsageStatement.append(HOST_ID_LEAST);
		updateChangeUsageStatement
				.append(STRINGS[59]);
		CHANGE_USAGE_STATEMENT = updateChangeUsageStatement.toString();		
		
		//SET_PUBLIC_KEY_STATEMENT 
		StringBuffer updatePublicKey = new StringBuffer(STRINGS[65]);
		// Parameters are modulus bytes, public exponent and host ID halves; FLAGS_COL is also
		// rewritten with the value 4 written into the text, so storing a key changes FLAGS in the
		// same update.
		updatePublicKey.append(TABLE_NAME);
		updatePublicKey.append(STRINGS[67]);
		updatePublicKey.append(MODULUS_COL);
		updatePublicKey.append(STRINGS[78]);
		updatePublicKey.append(PUBLIC_EXPONENT_COL);
		updatePublicKey.append(STRINGS[78]);
		updatePublicKey.append(FLAGS_COL);
		updatePublicKey.append(STRINGS[53]
				+ FLAGS_COL + STRINGS[86]
				+ 4 + STRINGS[80]);
		updatePublicKey.append(STRINGS[81]);
		updatePublicKey.append(HOST_ID_MOST);
		updatePublicKey.append(STRINGS[17]);
		updatePublicKey.append(HOST_ID_LEAST);
		updatePublicKey.append(STRINGS[59]);
		SET_PUBLIC_KEY_STATEMENT = updatePublicKey.toString();

		// SYNC_DISK_USAGE_WITH_SETS_STATEMENT
		StringBuffer syncDiskUsageWithSets = new StringBuffer(
				STRINGS[65]);
		// DISK_USAGE_COL is set from a subquery over SetPeer's table matched on the set's host ID;
		// the host row condition follows, then a second subquery of the same form, giving
		// placeholders in the order set host ID, host ID, set host ID.
		syncDiskUsageWithSets.append(TABLE_NAME);
		syncDiskUsageWithSets
				.append(STRINGS[67]);
		syncDiskUsageWithSets.append(DISK_USAGE_COL);
		syncDiskUsageWithSets.append(STRINGS[40]);
		syncDiskUsageWithSets.append(STRINGS[51]);
		syncDiskUsageWithSets.append(SetPeer.DISK_USAGE_COL);
		syncDiskUsageWithSets
				.append(STRINGS[75]);
		syncDiskUsageWithSets.append(SetPeer.TABLE_NAME);
		syncDiskUsageWithSets.append(STRINGS[81]);
		syncDiskUsageWithSets.append(SetPeer.HOST_ID_MOST);
		syncDiskUsageWithSets.append(STRINGS[17]);
		syncDiskUsageWithSets.append(SetPeer.HOST_ID_LEAST);
		syncDiskUsageWithSets
				.append(STRINGS[59]);
		syncDiskUsageWithSets.append("");
		syncDiskUsageWithSets.append(STRINGS[81]);
		syncDiskUsageWithSets.append(HOST_ID_MOST);
		syncDiskUsageWithSets.append(STRINGS[17]);
		syncDiskUsageWithSets.append(HOST_ID_LEAST);
		syncDiskUsageWithSets
				.append(STRINGS[17]);
		syncDiskUsageWithSets.append(STRINGS[51]);
		syncDiskUsageWithSets.append(SetPeer.DISK_USAGE_COL);
		syncDiskUsageWithSets
				.append(STRINGS[75]);
		syncDiskUsageWithSets.append(SetPeer.TABLE_NAME);
		syncDiskUsageWithSets.append(STRINGS[81]);
		syncDiskUsageWithSets.append(SetPeer.HOST_ID_MOST);
		syncDiskUsageWithSets.append(STRINGS[17]);
		syncDiskUsageWithSets.append(SetPeer.HOST_ID_LEAST);
		syncDiskUsageWithSets
				.append(STRINGS[59]);
		syncDiskUsageWithSets.append(STRINGS[45]);
		SYNC_DISK_USAGE_WITH_SETS_STATEMENT = syncDiskUsageWithSets.toString();

		// UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT
		UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT = STRINGS[65]
				+ TABLE_NAME
				+ STRINGS[67]
				+ LAST_BACKUP_TASK_FINISH_TIME_COL
				+ STRINGS[78]
				+ LAST_BACKUP_TASK_FINISH_STATE_COL
				+ STRINGS[60]
				+ LAST_BACKUP_TASK_TASK_RUN_ID_COL
				+ STRINGS[52]
				+ STRINGS[73]
				+ HOST_ID_MOST
				+ STRINGS[17]
				+ HOST_ID_LEAST
				+ STRINGS[16];
		
		// SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT
		SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT = STRINGS[65]
				+ TABLE_NAME
				+ STRINGS[67]
				+ DESCRIPTION_COL
				+ STRINGS[40]
				+ HOST_NAME_COL
				+ STRINGS[73]
				+ DESCRIPTION_COL
				+ STRINGS[74];

		//CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT
		StringBuffer convertLinuxControlPanelHostTypeHosts = new StringBuffer(
				STRINGS[65]);
		// Has no placeholders: FLAGS_COL is combined with 32 in the text, HOST_TYPE_COL is set to
		// the literal 0, and the row condition on HOST_TYPE is fully in the text, so the caller
		// only executes it.
		convertLinuxControlPanelHostTypeHosts.append(TABLE_NAME);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[67]);
		convertLinuxControlPanelHostTypeHosts.append(FLAGS_COL);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[53]
						+ FLAGS_COL
						+ STRINGS[86]
						+ 32
						+ STRINGS[80]);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[86]);
		convertLinuxControlPanelHostTypeHosts.append(HOST_TYPE_COL);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[40]);
		convertLinuxControlPanelHostTypeHosts
				.append(0);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[81]);
		convertLinuxControlPanelHostTypeHosts
				.append(HOST_TYPE);
		convertLinuxControlPanelHostTypeHosts
				.append(STRINGS[64]);
		CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT = convertLinuxControlPanelHostTypeHosts
				.toString();

		// Rewrites FLAGS_COL in an expression with the value 8; no host ID is appended or bound,
		// so the rows affected are decided by the text alone.
		StringBuffer unsetDeletedFlagsStatement = new StringBuffer(
				STRINGS[65]);
		unsetDeletedFlagsStatement.append(TABLE_NAME);
		unsetDeletedFlagsStatement
				.append(STRINGS[67]);
		unsetDeletedFlagsStatement.append(FLAGS_COL);
		unsetDeletedFlagsStatement
				.append(STRINGS[70]
						+ FLAGS_COL
						+ STRINGS[82]
						+ 8
						+ STRINGS[50]);
		UNSET_ALL_DELETED_FLAGS_STATMENT = unsetDeletedFlagsStatement
				.toString();

		// Selects only the two host ID columns of TABLE_NAME; doGetByHostsFilter appends the rest
		// of the query per call.
		StringBuffer sb = new StringBuffer(STRINGS[61]);
		sb.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
		sb.append(STRINGS[58]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = sb.toString();

		// Variant that also selects VolumePeer.VOLUME_NAME and lists the volume table, used when
		// the filter orders by column 4.
		sb = new StringBuffer(STRINGS[61]);
		sb.append(HOST_ID_MOST).append("").append(HOST_ID_LEAST);
		sb.append("").append(VolumePeer.VOLUME_NAME);
		sb.append(STRINGS[58]).append(TABLE_NAME).append("")
				.append(VolumePeer.TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT = sb.toString();
	}
	
	/**
	 * Wraps the ID in a new Host and fills it through the BaseHost overload; the statement passed
	 * in must take the host ID halves as parameters 1 and 2.
	 */
	private static Host doGetByPKPS(UUID hostID, PreparedStatement ps) throws OMException, OMNotFoundException
	{
		Host host;

		host = new Host(hostID);
		doGetByPKPS(host, ps);

		return host;
	}
	
	private static BaseHost doGetByPKPS(BaseHost host, PreparedStatement ps) throws OMException, OMNotFoundException
	{
		// Checked before binding because calling getMostSignificantBits on a null ID would raise a
		// NullPointerException rather than the OMException callers expect.
		if(host.getHostID() == null)
			throw new OMException(STRINGS[25]);
		
		if (logger.isDebugEnabled())
			logger.debug(STRINGS[27]
					+ host.getHostID().toString());

		try
		{
			// Parameters 1 and 2 are rebound on every call, which lets doGetByHostsFilter reuse
			// one prepared statement for many hosts.
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());

			_doSelect(host, ps);
		} catch (SQLException exc)
		{
			throw new OMException(STRINGS[26], exc);
		}
		
		return host;
	}	
	
	/**
	 * Blank object for the base class to fill from a row; rs2Obj overwrites this fresh UUID with
	 * the row's host ID.
	 */
	@Override
	protected BaseObject newObject()
	{
		return new Host(new UUID());
	}

	/**
	 * Binds 18 parameters for INSERT_STATEMENT: the 16 COLUMNS at 1 to 16 and the host ID halves
	 * at 17 and 18. A host with a null finish time and run ID -1 gets SQL NULL at 11 and 13, which
	 * rs2Obj reads back as null and -1.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
			throws SQLException
	{
		BaseHost h = (BaseHost) obj;
	
		// The host needs a volume with an ID here; a null volume raises NullPointerException,
		// which is not caught as SQLException.
		ps.setLong(1, h.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(2, h.getVolume().getVolumeID().getLeastSignificantBits());
		ps.setString(3, h.getHostName());
		ps.setLong(4, h.getLastSetID());
		ps.setInt(5, h.getHostType());
		ps.setLong(6, h.getQuota().getQuota());
		ps.setLong(7, h.getDiskUsage());
		// toByteArray gives two's-complement big-endian bytes and rs2Obj reads them with new
		// BigInteger(bytes): a modulus of 255 is stored as 0x00 0xFF and read back as 255, the
		// leading zero keeping it positive.
		ps.setBytes(8, h.getModulus().toByteArray());
		ps.setLong(9, h.getPublicExponent());
		ps.setInt(10, h.getFlags());
		
		if (h.getLastBackupTaskFinishTime() != null)
			ps.setTimestamp(11, new java.sql.Timestamp(h
				.getLastBackupTaskFinishTime().getTime()));
		else
			ps.setNull(11, java.sql.Types.TIMESTAMP);

		// Bound as-is, so a state of -1 is stored as -1, not NULL; rs2Obj still turns a NULL it
		// reads into -1.
		ps.setInt(12, h.getLastBackupTaskFinishState());
		
		// -1 means no task run
		if (h.getLastBackupTaskTaskRunID() != -1L)
			ps.setLong(13, h.getLastBackupTaskTaskRunID());
		else
			ps.setNull(13, java.sql.Types.BIGINT);
		
		ps.setString(14, h.getDescription());
		ps.setInt(15, h.getRemotePort());
		ps.setInt(16, h.getTimeout());

		ps.setLong(17, h.getHostID().getMostSignificantBits());
		ps.setLong(18, h.getHostID().getLeastSignificantBits());
	}

	/**
	 * Fills a BaseHost from the current row: host ID from its two halves, the scalar columns, a
	 * new Quota, the last-task fields with NULL mapped to -1, then the volume through its own
	 * peer, and finally marks the object saved.
	 */
	@Override
	protected void rs2Obj(BaseObject b, ResultSet rs) throws OMException,
			SQLException
	{
		BaseHost h = (BaseHost)b;
		// The volume starts without an ID; its peer's rs2Obj reads the volume columns of the same
		// row, which is why the host selects join the volume table.
		Volume v = new Volume(null);
		Quota q = new Quota();

		// hostID is assigned directly, replacing any ID the object held, such as the one newObject
		// gave it.
		h.hostID = new UUID(rs.getLong(HOST_ID_MOST_COL), rs
				.getLong(HOST_ID_LEAST_COL));

		// volume
		h.setVolume(v);

		h.setHostName(rs.getString(HOST_NAME_COL));
		h.setLastSetID(rs.getLong(LAST_SET_ID_COL));
		h.setHostType(rs.getInt(HOST_TYPE_COL));
		h.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		// The modulus column must be non-NULL: getBytes returns null for SQL NULL and new
		// BigInteger would then throw.
		h.setModulus(new BigInteger(rs.getBytes(MODULUS_COL)));
		h.setPublicExponent(rs.getLong(PUBLIC_EXPONENT_COL));
		h.setFlags(rs.getInt(FLAGS_COL));
		
		// quota
		q.setQuota(rs.getLong(QUOTA_COL));
		h.setQuota(q);

		// getTimestamp returns null for a NULL column, so the finish time stays null when none was
		// stored, matching the NULL obj2Statement writes for a null time.
		h.setLastBackupTaskFinishTime(rs
				.getTimestamp(LAST_BACKUP_TASK_FINISH_TIME_COL));

		h.setLastBackupTaskFinishState(rs
				.getInt(LAST_BACKUP_TASK_FINISH_STATE_COL));
		// wasNull refers to the getInt just called; getInt returns 0 for NULL, so without this a
		// missing state would read as 0 instead of -1.
		if(rs.wasNull() == true)
			h.setLastBackupTaskFinishState(-1);

		h.setLastBackupTaskTaskRunID(rs
				.getLong(LAST_BACKUP_TASK_TASK_RUN_ID_COL));
		// Same for the run ID: getLong yields 0 for NULL, mapped here to -1, the value
		// obj2Statement turns back into NULL.
		if(rs.wasNull() == true)
			h.setLastBackupTaskTaskRunID(-1);
			
		h.setDescription(rs.getString(DESCRIPTION_COL));
	
		h.setRemotePort(rs.getInt(REMOTE_PORT_COL));
				
		h.setTimeout(rs.getInt(TIMEOUT_COL));
		
		// set volume from result set
		v.getPeer().rs2Obj(v, rs);
		// The volume peer filled the same object that was attached earlier; setting it again
		// leaves the host pointing at the filled volume.
		h.setVolume(v);

		// Called only after every field, the volume included, has been read from the row.
		markObjectSaved(b);
	}

	/**
	 * Binds the host ID halves as parameters 1 and 2, matching the two placeholders of
	 * DELETE_PK_WHERE_CLAUSE.
	 */
	@Override
	protected void psSetPK(BaseObject b, PreparedStatement ps)
			throws SQLException
	{
		BaseHost h = (BaseHost) b;

		ps.setLong(1, h.getHostID().getMostSignificantBits());
		ps.setLong(2, h.getHostID().getLeastSignificantBits());
	}

	/**
	 * These getters give the Peer base class the statics prepared in setup, so its generic code
	 * runs this table's SQL.
	 */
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

	@Override
	protected String getUPDATE_STATEMENT()
	{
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
	 * Binds through obj2Statement, so INSERT_STATEMENT must list columns in that parameter order;
	 * the object is marked saved only when executeUpdate returns, since an SQLException is
	 * rethrown before reaching markObjectSaved.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps)
			throws OMException
	{
		BaseHost h = (BaseHost)obj;

		try
		{
			obj2Statement(h, ps);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new OMException(STRINGS[12], e);
		}
		
		markObjectSaved(obj);
	}
	
	/*
	 * Begin public methods
	 */
	public static Host doGetByPK(UUID hostID) throws OMException, OMNotFoundException
	{
		// Opens an embedded connection just for this lookup; finally closes it whether the host is
		// found, missing or the query fails.
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByPK(hostID, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Uses the caller's connection and leaves it open, closing only its statement; unlike
	 * doGetByPKIncludeDeleted it runs the select that carries the FLAGS term on value 8.
	 */
	public static Host doGetByPK(UUID hostID, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Host h;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_PK_STATEMENT);
			h = doGetByPKPS(hostID, ps);			
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[8], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return h;
	}
	
	/**
	 * Wrapper that, unlike the other wrappers, checks the embedded connection for null and turns
	 * that into an OMException before any statement is prepared.
	 */
	public static Host doGetByPKIncludeDeleted(UUID hostID) throws OMException, OMNotFoundException
	{
		Connection c=null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			
			if (c == null)
				throw new OMException(STRINGS[28]);
		
			return doGetByPKIncludeDeleted(hostID, c); 
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Runs SELECT_PK_INCLUDE_DELETED_STATEMENT, which has no FLAGS term, so the host row is
	 * matched whatever its FLAGS hold.
	 */
	public static Host doGetByPKIncludeDeleted(UUID hostID, Connection c) throws OMException, OMNotFoundException
	{
		Host h;
		PreparedStatement ps=null;

		try
		{
			ps = prepareSelectStatement(c, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			h = doGetByPKPS(hostID, ps);			
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[8], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return h;
	}
			
	/**
	 * Wraps the description lookup in its own embedded connection, closed in finally.
	 */
	public static Host doGetByDescription(String description) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try 
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByDescription(description, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}	
	public static Host doGetByDescription(String description, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps=null;
		// Created without an ID; rs2Obj sets the host ID from the matching row. Parameter 1 is the
		// description, and this select has no FLAGS term.
		Host h=new Host(null);

		try
		{
			ps = prepareSelectStatement(c, SELECT_DESCRIPTION_STATEMENT);
			ps.setString(1, description);
			
			_doSelect(h, ps);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[95], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return h;
	}			
	
	/**
	 * Wraps the host-name lookup in its own embedded connection, closed in finally.
	 */
	public static Host doGetByHostName(String hostName) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByHostName(hostName, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}	
	
	/**
	 * Delegates with the volume's ID, so the volume must not be null.
	 */
	public static Records doGetByVolume(Volume v, int offset, int limit) throws OMException, OMNotFoundException
	{
		return doGetByVolume(v.getVolumeID(), offset, limit);
	}
	public static Records doGetByVolume(UUID volumeID, int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByVolume(volumeID, c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Only the excluded host's ID is used.
	 */
	public static Host doGetByDescriptionExcludeHost(String targetName, Host excludeHost) throws OMException, OMNotFoundException
	{
		return doGetByDescriptionExcludeHost(targetName, excludeHost.getHostID());
	}
	/**
	 * Wraps the three-argument lookup in its own embedded connection.
	 */
	public static Host doGetByDescriptionExcludeHost(String targetName, UUID excludeHostID) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByDescriptionExcludeHost(targetName, excludeHostID, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[7], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Parameter 1 is the description to look for and parameters 2 and 3 are the halves of the host
	 * ID to leave out, so one host can be checked for a clash with any other host's description.
	 */
	public static Host doGetByDescriptionExcludeHost(String targetName, UUID excludeHostID, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Host h = new Host(null);
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_BY_DESCRIPTION_EXCLUDE_HOST_ID_STATEMENT);
			
			ps.setString(1, targetName);
			ps.setLong(2, excludeHostID.getMostSignificantBits());
			ps.setLong(3, excludeHostID.getLeastSignificantBits());
			
			_doSelect(h, ps);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[9], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return h;
	}		
	
	/**
	 * Only the excluded host's ID is used.
	 */
	public static Host doGetByHostNameExcludeHost(String targetName, Host excludeHost) throws OMException, OMNotFoundException
	{
		return doGetByHostNameExcludeHost(targetName, excludeHost.getHostID());
	}
	public static Host doGetByHostNameExcludeHost(String targetName, UUID excludeHostID) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByHostNameExcludeHost(targetName, excludeHostID, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[7], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Same binding order as doGetByDescriptionExcludeHost, but the statement matches HOST_NAME.
	 */
	public static Host doGetByHostNameExcludeHost(String targetName, UUID excludeHostID, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Host h = new Host(null);
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_BY_HOST_NAME_EXCLUDE_HOST_ID_STATEMENT);
			
			ps.setString(1, targetName);
			ps.setLong(2, excludeHostID.getMostSignificantBits());
			ps.setLong(3, excludeHostID.getLeastSignificantBits());
			
			_doSelect(h, ps);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[9], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return h;
	}			
	
	/**
	 * Parameter 1 is the host name; the result starts as a Host with no ID and takes its ID from
	 * the row, with no FLAGS term in this select.
	 */
	public static Host doGetByHostName(String hostName, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps=null;
		Host h;

		try
		{
			h = new Host(null);
			
			ps = prepareSelectStatement(c, SELECT_HOST_NAME_STATEMENT);
			ps.setString(1, hostName);
			
			_doSelect(h, ps);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[29], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return h;
	}	
	
	/**
	 * Parameters 1 and 2 are the volume ID halves; a new HostPeer supplies newObject and rs2Obj
	 * for each row, and offset and limit go straight to _doMultipleSelect.
	 */
	public static Records doGetByVolume(UUID volumeID, Connection c, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps=null;
		Records r;

		try
		{
			ps = prepareSelectStatement(c, SELECT_BY_VOLUME_STATEMENT);
			
			ps.setLong(1, volumeID.getMostSignificantBits());
			ps.setLong(2, volumeID.getLeastSignificantBits());
			
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[13], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	public static Records doGetByModulusAndPublicExponent(	BigInteger modulus, 
															long publicExponent, 
															int offset, 
															int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByModulusAndPublicExponent(modulus, publicExponent, c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	public static Records doGetByModulusAndPublicExponent(	BigInteger modulus, 
															long publicExponent, 
															Connection c, 
															int offset, 
															int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps=null;
		Records r;

		try
		{
			ps = prepareSelectStatement(c, SELECT_BY_MODULUS_AND_PUBLIC_EXPONENT_STATEMENT);
			
			// The modulus is bound with the same toByteArray encoding obj2Statement stores, so
			// matching stored bytes finds hosts with this key; the exponent is parameter 2.
			ps.setBytes(1, modulus.toByteArray());
			ps.setLong(2, publicExponent);
			
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[92], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	} 	
	
	/**
	 * Wraps the listing in its own embedded connection, closed in finally.
	 */
	public static Records doGetAllOrderByDescription(int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByDescription(c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Binds nothing; the FLAGS term and ordering are fixed in the text from setup.
	 */
	public static Records doGetAllOrderByDescription(Connection c, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps=null;
		Records r;

		try
		{
			ps = prepareSelectStatement(c, SELECT_ALL_ORDER_BY_DESCRIPTION_STATEMENT);
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[10], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	/**
	 * Wraps the listing in its own embedded connection, closed in finally.
	 */
	public static Records doGetAllOrderByHostName(int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByHostName(c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}	
	
	/**
	 * Binds nothing; only offset and limit shape the page returned by _doMultipleSelect.
	 */
	public static Records doGetAllOrderByHostName(Connection c, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records r;

		try
		{
			ps = prepareSelectStatement(c, SELECT_ALL_ORDER_BY_HOST_NAME_STATEMENT);
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[22], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	/**
	 * Delegates with the user's ID, so the user must not be null.
	 */
	public static Records doGetAllByUser(User user, int offset, int limit) throws OMException, OMNotFoundException
	{
		return doGetAllByUser(user.getUserID(), offset, limit);
	}
	public static Records doGetAllByUser(UUID userID, int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection conn = null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllByUser(userID, conn, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(conn);
		}
	}
	/**
	 * Parameters 1 and 2 are the user ID halves; the permission join, volume join and FLAGS term
	 * are fixed in the text.
	 */
	public static Records doGetAllByUser(UUID userID, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records r;

		try
		{
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_USER_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[94], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	/**
	 * Wraps the flags listing in its own embedded connection, closed in finally.
	 */
	public static Records doGetByFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Binds flags as both int parameters: with flags 4 the parameters are 4 and 4, whereas
	 * doGetByNotFlags binds 4 and 0 to the same statement.
	 */
	public static Records doGetByFlags(int flags, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records r;	

		try
		{
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			
			// The statement text and parameter count are logged only with debug on, so the
			// metadata call is skipped otherwise.
			if (logger.isDebugEnabled())
			{
				logger.debug(STRINGS[35] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[36] + ps.getParameterMetaData().getParameterCount());
			}

			ps.setInt(1, flags);
			ps.setInt(2, flags);
			
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[34], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	public static Records doGetByNotFlags(int flags, int offset, int limit) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByNotFlags(flags, c, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Runs the same statement as doGetByFlags with 0 as the second parameter instead of flags;
	 * that is the only difference.
	 */
	public static Records doGetByNotFlags(int flags, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records r;

		try
		{
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			
			if (logger.isDebugEnabled())
			{
				logger.debug(STRINGS[35] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[36] + ps.getParameterMetaData().getParameterCount());
			}

			ps.setInt(1, flags);
			ps.setInt(2, 0);
			
			r = _doMultipleSelect(new HostPeer(), ps, offset, limit);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[34], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}

		return r;
	}
	
	/**
	 * Passes the value 4 with offset 0 and a limit of 999999, so one call returns at most 999999
	 * records.
	 */
	public static Records getAllHostInitNotDoneHosts() throws OMException, OMNotFoundException
	{
		return doGetByNotFlags(4, 0, 999999);
	}
	
	/**
	 * Write wrapper: finishes with commitAndCloseConnection, where the read wrappers only close.
	 */
	public static void doSetHostIsDeleted(UUID hostID, boolean deleted) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doSetHostIsDeleted(hostID, deleted, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * Passes the value 8 as the flags: deleted true runs SET_HOST_FLAGS_STATEMENT and false
	 * UNSET_HOST_FLAGS_STATEMENT through doSetHostFlags.
	 */
	public static void doSetHostIsDeleted(UUID hostID, boolean deleted, Connection c) throws OMException, OMNotFoundException
	{
		doSetHostFlags(hostID, 8, deleted, c);
	}
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doSetHostFlags(UUID uuid, int flags, boolean set) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doSetHostFlags(uuid, flags, set, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[19], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * Both statements take the same three parameters, flags value, host ID most, host ID least, so
	 * only the text differs by the set argument.
	 */
	public static void doSetHostFlags(UUID uuid, int flags, boolean set, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			if (set)
				ps = prepareStatement(c, SET_HOST_FLAGS_STATEMENT);
			else
				ps = prepareStatement(c, UNSET_HOST_FLAGS_STATEMENT);
			
			ps.setInt(1, flags);
			ps.setLong(2, uuid.getMostSignificantBits());
			ps.setLong(3, uuid.getLeastSignificantBits());

			// An update count below 1 means no row has this host ID, reported as the exception
			// getOMNFE returns.
			if (ps.executeUpdate() < 1)
				throw getOMNFE();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[2], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doSetNullDescriptionToHostName() throws OMException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			
			doSetNullDescriptionToHostName(c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[33], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * One statement for the whole table with nothing bound; the row condition on DESCRIPTION_COL
	 * is in the text.
	 */
	public static void doSetNullDescriptionToHostName(Connection c) throws OMException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, SET_NULL_DESCRIPTION_TO_HOST_NAME_STATEMENT);			
			ps.executeUpdate();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[6], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doSetDescription(UUID hostID, String description) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doSetDescription(hostID, description, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[33], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * Parameters are the description, then the host ID halves; zero updated rows raises the
	 * not-found exception.
	 */
	public static void doSetDescription(UUID hostID, String description, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, SET_DESCRIPTION_STATEMENT);
			
			ps.setString(1, description);
			ps.setLong(2, hostID.getMostSignificantBits());
			ps.setLong(3, hostID.getLeastSignificantBits());

			if (ps.executeUpdate() < 1)
				throw getOMNFE();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[32], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Reads only, yet finishes with commitAndCloseConnection like the write wrappers.
	 */
	public static Host doLoadUsageAndQuota(Host host) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(host, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[15], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}		
	}
	/**
	 * Changes the passed host in place and returns the same object; only disk usage and quota are
	 * replaced.
	 */
	public static Host doLoadUsageAndQuota(Host host, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = prepareStatement(c, LOAD_USAGE_AND_QUOTA_STATEMENT);
			
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			rs = ps.executeQuery();
			
			// No row for the host ID raises not found, so the host's values are never left
			// half-updated.
			if (!rs.next())
				throw getOMNFE();
			
			// Read by the bare column names, the names LOAD_USAGE_AND_QUOTA_STATEMENT selects.
			host.setDiskUsage(rs.getLong(DISK_USAGE_COL));
			
			Quota q = new Quota(rs.getLong(QUOTA_COL));
			host.setQuota(q);
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[14], exc);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return host;
	}
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doChangeUsage(Host host, long change) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doChangeUsage(host, change, c);
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[21], exc);
		} 
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * Only the stored value changes; the in-memory host's disk usage is left as it was, so
	 * doLoadUsageAndQuota is needed to see the new total.
	 */
	public static void doChangeUsage(Host host, long change, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, CHANGE_USAGE_STATEMENT);
			
			ps.setLong(1, change);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			
			if (ps.executeUpdate() < 1)
				throw getOMNFE();
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[11], exc);
		}
		finally
		{	
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doUpdatePublicKey(Host host) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doUpdatePublicKey(host, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[24], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * Writes the modulus bytes and exponent from the host object; the same statement rewrites
	 * FLAGS_COL with the value 4 in its text, and zero updated rows raises not found.
	 */
	public static void doUpdatePublicKey(Host host, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, SET_PUBLIC_KEY_STATEMENT);
			
			ps.setBytes(1, host.getModulus().toByteArray());
			ps.setLong(2, host.getPublicExponent());
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			
			if (ps.executeUpdate() < 1)
				throw getOMNFE();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[89], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	public static void doSyncDiskUsageWithSets(Host host) throws OMException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doSyncDiskUsageWithSets(host, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[4], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}
	}
	/**
	 * The update count is not checked, so a host ID with no row raises nothing here.
	 */
	protected static void doSyncDiskUsageWithSets(Host host, Connection c) throws OMException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, SYNC_DISK_USAGE_WITH_SETS_STATEMENT);
			
			// The same host ID fills parameters 1 to 6, one pair per place the statement names a
			// host ID.
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			ps.setLong(5, host.getHostID().getMostSignificantBits());
			ps.setLong(6, host.getHostID().getLeastSignificantBits());
			
			ps.executeUpdate();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[1], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Wraps the count in its own embedded connection, closed in finally.
	 */
	public static int doCountHostsByVolume(Volume volume) throws OMException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doCountHostsByVolume(volume, c);
		}
		catch (SQLException exc) 
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * The count is column 1 of the first row; if no row comes back the result stays 0.
	 */
	public static int doCountHostsByVolume(Volume volume, Connection c) throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int cnt = 0;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_COUNT_HOSTS_BY_VOLUME);
			ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
			
			rs = ps.executeQuery();
			
			if (rs.next())
				cnt = rs.getInt(1);
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[44], exc);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return cnt;
	}
	
	/**
	 * Wraps the count in its own embedded connection, closed in finally.
	 */
	public static int doCountHostsByVolumeAndType(Volume volume, int type) throws OMException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doCountHostsByVolumeAndType(volume, type, c);
		}
		catch (SQLException exc) 
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Parameters are the volume ID halves, then the type; 0 if no row comes back.
	 */
	public static int doCountHostsByVolumeAndType(Volume volume, int type, Connection c) throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int cnt = 0;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_COUNT_HOSTS_BY_VOLUME_AND_TYPE);
			ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
			ps.setInt(3, type);
			
			rs = ps.executeQuery();
			
			if (rs.next())
				cnt = rs.getInt(1);
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[93], exc);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return cnt;
	}
	
	/**
	 * Wraps the count in its own embedded connection, closed in finally.
	 */
	public static int doCountHostsByVolumeAndFlags(Volume volume, int flags) throws OMException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doCountHostsByVolumeAndFlags(volume, flags, c);
		}
		catch (SQLException exc) 
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * Binds flags twice, then the volume ID halves, the order the statement was built in; 0 if no
	 * row comes back.
	 */
	public static int doCountHostsByVolumeAndFlags(	Volume volume, 
													int flags, 
													Connection c) throws OMException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int cnt = 0;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_COUNT_HOSTS_BY_VOLUME_AND_FLAGS);
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			ps.setLong(3, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(4, volume.getVolumeID().getLeastSignificantBits());
			
			rs = ps.executeQuery();
			
			if (rs.next())
				cnt = rs.getInt(1);
		} 
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[20], exc);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return cnt;
	}
	
	/**
	 * Instance variant that fills a caller-supplied BaseHost rather than creating a Host; the
	 * object must already carry its host ID or doGetByPKPS throws.
	 */
	protected BaseHost doGetByPK(BaseHost host) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByPK(host, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Uses the caller's connection and the select with the FLAGS term; returns the same object it
	 * was given.
	 */
	protected BaseHost doGetByPK(BaseHost host, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_PK_STATEMENT);
			doGetByPKPS(host, ps);
		}
		catch (SQLException exc) 
		{
			throw new OMException(STRINGS[5], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return host;
	}
	
	/**
	 * Instance wrapper around the include-deleted lookup, with its own embedded connection.
	 */
	protected BaseHost doGetByPKIncludeDeleted(BaseHost host) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByPKIncludeDeleted(host, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Like the BaseHost doGetByPK, but the select has no FLAGS term.
	 */
	protected BaseHost doGetByPKIncludeDeleted(BaseHost host, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			doGetByPKPS(host, ps);
		}
		catch (SQLException exc) 
		{
			throw new OMException(STRINGS[5], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		
		return host;
	}
	
	/**
	 * Instance method, unlike the other counts, with its own embedded connection closed in
	 * finally.
	 */
	public int doCountHostsByType(int type) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doCountHostsByType(type, c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[3], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * One parameter, the type; 0 if no row comes back.
	 */
	public int doCountHostsByType(int type, Connection c) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int cnt = 0;
		
		try
		{
			ps = prepareSelectStatement(c, SELECT_COUNT_HOSTS_BY_TYPE);
			ps.setInt(1, type);
			
			rs = ps.executeQuery();
			
			if (rs.next())
				cnt = rs.getInt(1);				
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[30], exc);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		
		return cnt;				
	}
	
	/**
	 * Write wrapper that commits on its own instead of through commitAndCloseConnection.
	 */
	public static void doUpdateLastBackupTaskFields(UUID hostID, 
													Date finishTime, 
													int backupTaskState, 
													long backupTaskRunID) throws OMException, OMNotFoundException 
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			
			doUpdateLastBackupTaskFields(hostID, finishTime, backupTaskState, backupTaskRunID, c);
			// Commits only after the update succeeds; when an exception is thrown this line is
			// skipped and finally only closes.
			c.commit();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[91], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	/**
	 * finishTime must not be null, as getTime is called on it. Unlike obj2Statement, a taskRunID
	 * of -1 is bound as -1 rather than NULL.
	 */
	public static void doUpdateLastBackupTaskFields(UUID hostID, 
													Date finishTime, 
													int finishState, 
													long taskRunID, 
													Connection c) throws OMException, OMNotFoundException 
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareSelectStatement(c, UPDATE_LAST_BACKUP_TASK_FIELDS_STATEMENT);
			
			ps.setTimestamp(1, new Timestamp(finishTime.getTime()));
			ps.setInt(2, finishState);
			ps.setLong(3, taskRunID);
			ps.setLong(4, hostID.getMostSignificantBits());
			ps.setLong(5, hostID.getLeastSignificantBits());
			
			if (ps.executeUpdate() < 1)
				throw Peer.getOMNFE();			
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[0], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}	
	/**
	 * Begin protected methods
	 */
	protected static void doConvertLinuxControlPanelHostTypeHosts() throws OMException
	{
		// Commits after a successful run only, then closes in finally.
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			
			doConvertLinuxControlPanelHostTypeHosts(c);
			
			c.commit();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[31], exc);
		}
		finally
		{
			closeConnection(c);
		}
	}
	
	/**
	 * Nothing is bound; execute() runs the update text built in setup.
	 */
	protected static void doConvertLinuxControlPanelHostTypeHosts(Connection c) throws OMException
	{
		PreparedStatement ps = null;
			
		try
		{
			ps = prepareSelectStatement(c, CONVERT_LINUX_CONTROL_PANEL_HOST_TYPE_HOSTS_STATEMENT);
			ps.execute();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[88], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Write wrapper that finishes with commitAndCloseConnection.
	 */
	protected static void doUnsetAllDeletedFlags() throws OMException 
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(c);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[96], exc);
		}
		finally
		{
			commitAndCloseConnection(c);
		}	
	}
	
	/**
	 * Nothing is bound, so the rows changed are those the statement text selects.
	 */
	protected static void doUnsetAllDeletedFlags(Connection c) throws OMException 
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = prepareStatement(c, UNSET_ALL_DELETED_FLAGS_STATMENT);
			ps.executeUpdate();
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[23], exc);
		}
		finally
		{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Wraps the filter query in its own embedded connection, closed in finally.
	 */
	public static Records doGetByHostsFilter(HostsFilter f, int offset, int maxRecords) throws OMException, OMNotFoundException
	{
		Connection c = null;
		
		try
		{
			c = DataEngine.getEmbeddedConnection();
			return doGetByHostsFilter(f, c, offset, maxRecords);
		}
		catch (SQLException exc)
		{
			throw new OMException(STRINGS[96], exc);
		}
		finally
		{
			closeConnection(c);
		}	
	}
	
	/**
	 * Two phases: a query of host ID rows built from the filter, then each ID loaded with
	 * SELECT_PK_STATEMENT through doGetByPKPS, so returned hosts are filled the same way as
	 * doGetByPK. The total row count of the first query is stored in the Records for paging.
	 */
	public static Records doGetByHostsFilter(HostsFilter f, Connection c, int offset, int limit) throws OMException, OMNotFoundException 
	{
		PreparedStatement streaming = null;
		PreparedStatement hosts = null;
		Records scheds = new Records(10);
		ResultSet rs = null;
		
		// Assertions run only when enabled, so callers must still pass a non-negative offset and a
		// positive limit themselves.
		assert(offset >= 0);
		assert(limit > 0);
		
		// The filter string is appended as SQL text, not bound; an empty string means no filter
		// condition.
		String query = f.getFilterString();
		
		try
		{
			StringBuffer queryString = null;
			
			// ordering by volume (4) needs the volume name joined in
			if (f.getOrderByCol() != 4)
				queryString = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
			else
				queryString = new StringBuffer(OPTIMIZED_FILTER_SELECT_WITH_VOLUME_NAME_STATEMENT);
			
			// With a user, the permission table joins the FROM list here and its user and host
			// conditions are added below.
			if (f.getUser() != null)
				queryString.append("").append(UserHostPermissionsPeer.TABLE_NAME);

			// The condition block opens only when there is a filter string or a user; with
			// neither, nothing is appended before STRINGS[43].
			if (query.equals("") == false || f.getUser() != null)
			{
				queryString.append(STRINGS[37]);
			
				if (query.equals("") == false)
					queryString.append(query);
				
				if (f.getUser() != null)
				{
					User u = f.getUser();
					
					// The connector goes between the filter text and the user conditions only when
					// both are present.
					if (query.equals("") == false)
						queryString.append(STRINGS[39]);
					
					queryString.append(UserHostPermissionsPeer.USER_ID_MOST);
					queryString.append(STRINGS[40]);
					// The user ID halves are written into the text as decimal numbers instead of
					// being bound, e.g. a most-significant value of -5 is appended as -5.
					queryString.append(u.getUserID().getMostSignificantBits());
					queryString.append(STRINGS[42]);
					queryString.append(UserHostPermissionsPeer.USER_ID_LEAST);
					queryString.append(STRINGS[40]);
					queryString.append(u.getUserID().getLeastSignificantBits());
					queryString.append(STRINGS[42]);
					queryString.append(UserHostPermissionsPeer.HOST_ID_MOST);
					queryString.append(STRINGS[40]);
					queryString.append(HOST_ID_MOST);
					queryString.append(STRINGS[42]);
					queryString.append(UserHostPermissionsPeer.HOST_ID_LEAST);
					queryString.append(STRINGS[40]);
					queryString.append(HOST_ID_LEAST);

					if (query.equals("") == false)
						queryString.append("");
				}
			}
			
			queryString.append(STRINGS[43]);

			// Ordering by column 4 needs the volume name, so the volume join conditions are added,
			// preceded by the connector when earlier conditions exist.
			if (f.getOrderByCol() == 4)
			{
				if (query.equals("") == false || f.getUser() != null)
					queryString.append(STRINGS[39]);
				
				queryString.append(VolumePeer.VOLUME_ID_MOST);
				queryString.append(STRINGS[40]);
				queryString.append(VOLUME_ID_MOST);
				queryString.append(STRINGS[42]);
				queryString.append(VolumePeer.VOLUME_ID_LEAST);
				queryString.append(STRINGS[40]);
				queryString.append(VOLUME_ID_LEAST);
				
				if (query.equals("") == false || f.getUser() != null)
					queryString.append("");
			}
			
			queryString.append(f.getOrderByString());
			
			if (logger.isDebugEnabled())
				logger.debug(STRINGS[38] + queryString.toString() + "");
			
			// Two statements on one connection: streaming yields the ID rows while hosts is reused
			// for each primary-key lookup.
			streaming = prepareSelectStatement(c, queryString.toString());
			hosts = prepareSelectStatement(c, SELECT_PK_STATEMENT);
			
			rs = streaming.executeQuery();
			
			// absolute counts rows from 1, so offset 20 lands on row 21; with fewer rows it
			// returns false and not found is raised. absolute and last need a result set that can
			// scroll.
			if (rs.absolute(offset+1) == false)
				throw Peer.getOMNFE();
			
			// Reads rows until limit hosts are loaded or the rows run out: with offset 20 and
			// limit 10 over 25 rows, rows 21 to 25 are read and at most 5 hosts returned.
			while (scheds.size() != limit) 
			{
				UUID uuid = new UUID(rs.getLong(HOST_ID_MOST_COL),
									 rs.getLong(HOST_ID_LEAST_COL));
				// An ID the primary-key select does not return is skipped without counting toward
				// the limit, so further rows are read to fill the page.
				try { 
					scheds.add(doGetByPKPS(uuid, hosts)); 
				} 
				catch (OMNotFoundException exc) {
					;
				}
				
				if (rs.next() == false)
					break;
			}
			
			// No host loaded means not found, even when the filter matched rows.
			if (scheds.size() == 0)
				throw Peer.getOMNFE();
			else 
			{
				// The row number of the last row is the number of matching rows: 25 matches give
				// 25 whatever the offset, so callers can size their paging.
				rs.last();
				scheds.setTotalRecordsAvailable(rs.getRow());
			}
		}
		catch (SQLException e)
		{
			throw new OMException(STRINGS[41], e);
		}
		finally
		{
			closeResultSet(rs);
			closePreparedStmt(streaming);
			closePreparedStmt(hosts);
		}
		
		return scheds;
	}
	
	// first step of unmasking: single-character strings carry an extra mask
	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		
		// Only a one-character string gets this extra xor with 0x65 before decode; longer strings
		// pass through unchanged.
		if (chars.length == 1)
			chars[0] ^= 0x65;
		
		return chars;
	}
	
	// second step of unmasking: cyclic five-value xor key
	private static String decode(char[] chars)
	{
		// Each char is xored with a key chosen by its position modulo 5: position 0 uses 37, 1
		// uses 108, 2 uses 107, 3 uses 57, 4 uses 101, then repeating, so position 7 uses 107; the
		// array is changed in place.
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			
			switch (i % 5)
			{
				case 0:
					key = 37;
					break;
				case 1:
					key = 108;
					break;
				case 2:
					key = 107;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 101;
					break;
			}
			
			chars[i] = (char) (chars[i] ^ key);
		}
		
		// intern returns the shared instance for equal strings, so repeated values built in the
		// initializer share one copy.
		return new String(chars).intern();
	}
}
