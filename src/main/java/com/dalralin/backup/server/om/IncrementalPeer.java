/*
 * Maps rows of one database table of incrementals to Incremental objects and back. Each row is
 * keyed by incremental id, set id, device path and the two 64-bit halves of a host UUID. The
 * static initializer decodes a table of lookup strings, then the table and column names, derives
 * table-qualified names and finally calls setup(). setup() concatenates these pieces into the SQL
 * texts that the rest of the class shares as class-wide state. Most lookups come in pairs: one
 * overload opens an embedded DataEngine connection, delegates and closes it, and the other
 * prepares a prebuilt text, binds values in the order that text expects and hands the statement to
 * the inherited Peer select helpers. rs2Obj rebuilds the joined Set and device from the same row
 * and runs a second count query for each incremental it maps.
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
 * A Peer subclass whose fields are all static: its instance methods only read those fields or map
 * one row. That is why a bare new IncrementalPeer() can be handed to the inherited select helpers
 * as the row mapper without any preparation of its own.
 */
public class IncrementalPeer extends Peer
{
	/*
	 * Serialize and Deserialize constants.
	 */
	private static final long serialVersionUID = 1L;
	
	/*
	 * Class logger used for debugging information.
	 */
	private static Logger logger = Logger.getLogger(IncrementalPeer.class.getName());
	
	/**
	 * Bare column names. rs2Obj reads result columns by these names, and the flag and
	 * scheduled-task updates write through them. The second decoding loop of the static
	 * initializer fills TABLE_NAME and then these ten, in the order they are declared here.
	 */
	protected static String TABLE_NAME;
	protected static String INCREMENTAL_ID_COL;
	protected static String SET_ID_COL;
	protected static String DEVICE_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String TIME_INCREMENTAL_CREATED_COL;
	protected static String FLAGS_COL;
	protected static String DIRTY_BYTES_COL;
	protected static String SCHEDULED_TASK_ID_MOST_COL;
	protected static String SCHEDULED_TASK_ID_LEAST_COL;
	
	/**
	 * Table-qualified forms of the columns above, each built in the static initializer as
	 * TABLE_NAME followed directly by the matching *_COL name. The select, insert and where texts
	 * use these forms, while the flag updates use the bare FLAGS_COL.
	 */
	protected static String INCREMENTAL_ID;
	protected static String SET_ID;
	protected static String DEVICE;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String TIME_INCREMENTAL_CREATED;
	protected static String FLAGS;
	protected static String DIRTY_BYTES;
	protected static String SCHEDULED_TASK_ID_MOST;
	protected static String SCHEDULED_TASK_ID_LEAST;
	
	/**
	 * Must equal the length of COLUMNS and the number of non-key values obj2Statement binds as
	 * markers 1 to 5. The static initializer sets it to 5 again just before setup() sizes the
	 * array from it.
	 */
	protected static int numColumns                                          = 5;
	protected static String COLUMNS[]                                        = null;
	
	/**
	 * The four clause fields differ in two ways: whether they carry the term that pairs FLAGS with
	 * the literal 8, and whether they join the Host, Volume, Set and Partition tables.
	 * WHERE_CLAUSE and DELETE_PK_WHERE_CLAUSE stay on this table's five key columns, and of the
	 * two only WHERE_CLAUSE has the FLAGS term.
	 */
	protected static String WHERE_CLAUSE                                     = null;
	protected static String SELECT_PK_WHERE_CLAUSE                           = null;
	protected static String SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE           = null;
	protected static String DELETE_PK_WHERE_CLAUSE                           = null;
	
	/**
	 * Private, unlike the protected statement fields around it; code outside this class reaches
	 * the insert text only through getINSERT_STATEMENT().
	 */
	private static String INSERT_STATEMENT                                   = null;
	protected static String UPDATE_STATEMENT                                 = null;
	protected static String DELETE_STATEMENT                                 = null;
	/**
	 * Each of these fields holds a finished SQL text that setup() assembles once and every call
	 * then shares. The query methods only bind values, so any change to a text here must keep its
	 * markers in the same order as the set... calls in the method that prepares it.
	 */
	protected static String SELECT_STATEMENT                                 = null;
	protected static String SELECT_STATMENT_COUNT                            = null;
	protected static String SELECT_PK_STATEMENT                              = null;
	protected static String SELECT_PK_INCLUDE_DELETED_STATEMENT              = null;
	protected static String SELECT_ALL_PARTITION_SET_ID_STATEMENT            = null;
	protected static String SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT= null;
	protected static String SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = null;
	protected static String SELECT_ALL_BY_PARTITION_STATEMENT                = null;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT              = null;
	protected static String SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;
	protected static String SELECT_ALL_BY_SET_ID_STATEMENT                   = null;
	protected static String DELETE_ALL_SET_STATEMENT                         = null;
	protected static String SELECT_LAST_PARTITION_SET_ID_STATEMENT           = null;
	protected static String SELECT_LAST_SET_ID_STATEMENT                     = null;
	protected static String SELECT_GROUP_STATEMENT                           = null;
	protected static String SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT  = null;
	protected static String SELECT_FIRST_PARTITION_SET_ID_STATEMENT          = null;
	protected static String SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT= null;
	protected static String SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;
	protected static String SET_INCREMENTAL_FLAGS_STATEMENT                  = null;
	protected static String UNSET_INCREMENTAL_FLAGS_STATEMENT                = null;
	protected static String SET_SCHEDULED_TASK_ID_NULL_STATEMENT             = null;
	
	/**
	 * Passed as the row limit when getIncrementalGroup fetches a group. A group collects the rows
	 * that share one incremental id within a set and host, and because the device path is part of
	 * the key, those rows differ by device.
	 */
	protected static int MAX_SUPPORTED_PARTITIONS                            = 64;
	
	/**
	 * Used only by doUnsetAllDeletedFlags(Connection), and not among the fields the static
	 * initializer resets before calling setup().
	 */
	private static String UNSET_ALL_DELETED_FLAGS_STATMENT                   = null;

	/**
	 * Builds every SQL text from the decoded lookup strings and the qualified column names. It
	 * must run after both decoding loops, since each statement concatenates lookupStrings entries
	 * with the column fields. A column field still null at that point would be appended as the
	 * four letters null by StringBuffer.append and by string concatenation.
	 */
	protected static void setup()
	{
		// Handed to the inherited builders initUpdateStatement and initSelectPKStatement; its
		// overridden getters return this class's static fields, so those builders can see the
		// values assigned above them.
		IncrementalPeer peer = new IncrementalPeer();
		
		// Non-key columns in the exact order obj2Statement binds them as markers 1 to 5. The five
		// key columns are left out of this array; obj2Statement binds them after these, as markers
		// 6 to 10.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = TIME_INCREMENTAL_CREATED;
		COLUMNS[1] = FLAGS;
		COLUMNS[2] = DIRTY_BYTES;
		COLUMNS[3] = SCHEDULED_TASK_ID_MOST;
		COLUMNS[4] = SCHEDULED_TASK_ID_LEAST;
		
		// The three clauses are filled before UPDATE_STATEMENT and SELECT_PK_STATEMENT are built,
		// so any getter those builders call on peer already returns a value.
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = initSelectPKIncludeDeletedWhereClause();
		
		// Built by the inherited initUpdateStatement; getUPDATE_STATEMENT later returns it to the
		// Peer code.
		UPDATE_STATEMENT = initUpdateStatement(peer);
		
		// Five key columns with no FLAGS term, so the row is matched whatever its FLAGS value.
		// psSetPK binds the same five values in the same order: incremental id, set id, device
		// path, host high bits, host low bits.
		DELETE_PK_WHERE_CLAUSE = initDeletePKWhereClause();
		// Uses the same opening entry, lookupStrings[44], that DELETE_ALL_SET_STATEMENT starts
		// with, followed by the table name, a space and the key clause.
		DELETE_STATEMENT = lookupStrings[44] + TABLE_NAME +" "+ DELETE_PK_WHERE_CLAUSE;
	
		// Lists this table first, then the Host, Volume, Set and Partition tables, each separated
		// by lookupStrings[5]. Every row-returning text below starts from this prefix and adds
		// conditions that link the tables. That is how rs2Obj can read set and device columns from
		// the same row it reads the incremental from.
		SELECT_STATEMENT = lookupStrings[29]+TABLE_NAME
											+lookupStrings[5]
											+HostPeer.TABLE_NAME
											+lookupStrings[5]
											+VolumePeer.TABLE_NAME
											+lookupStrings[5]
											+SetPeer.TABLE_NAME
											+lookupStrings[5]
											+PartitionPeer.TABLE_NAME;
		
		// Names the five COLUMNS entries, then the key columns INCREMENTAL_ID, SET_ID, DEVICE,
		// HOST_ID_MOST and HOST_ID_LEAST. obj2Statement binds markers 1 to 10 in exactly this
		// order; for example, marker 6 is the incremental id and marker 8 the device path.
		// Reordering either side misplaces values without any error at prepare time.
		INSERT_STATEMENT = lookupStrings[25]+TABLE_NAME
											+lookupStrings[20]
											+TIME_INCREMENTAL_CREATED
											+lookupStrings[5]
											+FLAGS
											+lookupStrings[5]
											+DIRTY_BYTES
											+lookupStrings[5]
											+SCHEDULED_TASK_ID_MOST
											+lookupStrings[5]
											+SCHEDULED_TASK_ID_LEAST
											+lookupStrings[5]
											+INCREMENTAL_ID
											+lookupStrings[5]
											+SET_ID
											+lookupStrings[5]
											+DEVICE
											+lookupStrings[5]
											+HOST_ID_MOST
											+lookupStrings[5]
											+HOST_ID_LEAST
											+lookupStrings[30];
		
		// Built by the inherited initSelectPKStatement from the peer instance. Both doGetByPK
		// connection overloads prepare it and bind the five key values through doGetByPKPSByIDS.
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// The include-deleted lookup is SELECT_STATEMENT plus a space plus the clause built
		// without the term that pairs FLAGS with 8. The literal 8 there is the bit that
		// doSetIncrementalIsDeleted passes as its flag bits.
		StringBuffer stm = new StringBuffer(SELECT_STATEMENT);
		stm.append(" ");
		stm.append(SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE);
		SELECT_PK_INCLUDE_DELETED_STATEMENT = stm.toString();
		
		// Rows of one set across all its devices, read by doGetAllSet with three markers: set id,
		// host high bits, host low bits. The text opens with the FLAGS and 8 term, then the three
		// bound key columns, then the conditions linking the five tables, then the INCREMENTAL_ID
		// tail.
		StringBuffer selectAllInSetSQL = new StringBuffer(SELECT_STATEMENT);
		selectAllInSetSQL.append(" ");
		selectAllInSetSQL.append(lookupStrings[10]);
		// Pairs FLAGS with the literal 8 through lookupStrings[7], [5] and [6]. The same
		// expression opens the per-set, per-device, by-key and scheduled-task lists, WHERE_CLAUSE
		// and SELECT_PK_WHERE_CLAUSE.
		selectAllInSetSQL.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		selectAllInSetSQL.append(lookupStrings[4]);
		// Here each of the three bound columns, SET_ID, HOST_ID_MOST and HOST_ID_LEAST, is
		// followed by lookupStrings[9], matching the three values doGetAllSet binds in that order.
		selectAllInSetSQL.append(SET_ID);
		selectAllInSetSQL.append(lookupStrings[9]);
		selectAllInSetSQL.append(HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[9]);
		selectAllInSetSQL.append(HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[9]);
		// From here to lookupStrings[35], each pair links a column of another table to one of this
		// table's keys or to a Host column. The pairs are: host id to this host id, volume id to
		// the host's volume id, set id and set host to this row, and partition device path and
		// host to this device and host. The same block recurs in every joined list and single-row
		// text below.
		selectAllInSetSQL.append(HostPeer.HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(HostPeer.HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HostPeer.VOLUME_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(SET_ID);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(SetPeer.SET_ID);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(SetPeer.HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(SetPeer.HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(DEVICE);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(PartitionPeer.DEVICE_PATH);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(PartitionPeer.HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_MOST);
		selectAllInSetSQL.append(lookupStrings[4]);
		selectAllInSetSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectAllInSetSQL.append(lookupStrings[8]);
		selectAllInSetSQL.append(HOST_ID_LEAST);
		// Same closing tail, INCREMENTAL_ID between lookupStrings[35] and [33], as every other
		// joined statement setup() builds from SELECT_STATEMENT except the group text.
		selectAllInSetSQL.append(lookupStrings[35]);
		selectAllInSetSQL.append(INCREMENTAL_ID);
		selectAllInSetSQL.append(lookupStrings[33]);
		
		SELECT_ALL_BY_SET_ID_STATEMENT = selectAllInSetSQL.toString();
		
		// Rows of one set on one device, read by doGetAllSetBaseDevice with four markers: set id,
		// device path, host high bits, host low bits. It is identical to the per-set text above
		// except that DEVICE is added as the second bound column.
		StringBuffer selectAllSetBaseDeviceSQL = new StringBuffer(SELECT_STATEMENT);
		selectAllSetBaseDeviceSQL.append(" ");
		selectAllSetBaseDeviceSQL.append(lookupStrings[10]);
		selectAllSetBaseDeviceSQL.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(SET_ID);
		selectAllSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllSetBaseDeviceSQL.append(DEVICE);
		selectAllSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllSetBaseDeviceSQL.append(HostPeer.HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(HostPeer.HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HostPeer.VOLUME_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(SET_ID);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(SetPeer.SET_ID);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(SetPeer.HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(SetPeer.HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(DEVICE);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(PartitionPeer.DEVICE_PATH);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(PartitionPeer.HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllSetBaseDeviceSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllSetBaseDeviceSQL.append(lookupStrings[35]);
		selectAllSetBaseDeviceSQL.append(INCREMENTAL_ID);
		selectAllSetBaseDeviceSQL.append(lookupStrings[33]);
		
		SELECT_ALL_PARTITION_SET_ID_STATEMENT = selectAllSetBaseDeviceSQL.toString();
		
		// One incremental by its full key with the FLAGS term included. It has five markers, bound
		// by doGetBySetBaseDeviceIncrementalID as incremental id, set id, device path, host high
		// bits and host low bits, the same order doGetByPKPSByIDS uses.
		StringBuffer selectAllIncrementalPartitionSetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectAllIncrementalPartitionSetIDSQL.append(" ");
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[10]);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectAllIncrementalPartitionSetIDSQL.append(SET_ID);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectAllIncrementalPartitionSetIDSQL.append(DEVICE);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectAllIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(SET_ID);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(SetPeer.SET_ID);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(DEVICE);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectAllIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectAllIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[35]);
		selectAllIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectAllIncrementalPartitionSetIDSQL.append(lookupStrings[33]);
		
		SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectAllIncrementalPartitionSetIDSQL.toString();
		
		// The per-set-and-device text with two more bound columns, the scheduled task halves.
		// doGetAllSetBaseDeviceScheduledTask binds six values: set id, device path, host high,
		// host low, task high, task low.
		StringBuffer selectAllIncrementalSetBaseDeviceSQL = new StringBuffer(SELECT_STATEMENT);
		selectAllIncrementalSetBaseDeviceSQL.append(" ");
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[10]);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(SET_ID);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllIncrementalSetBaseDeviceSQL.append(DEVICE);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		// The task halves come after the host halves, as markers 5 and 6, in the same
		// most-then-least order obj2Statement writes them.
		selectAllIncrementalSetBaseDeviceSQL.append(SCHEDULED_TASK_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllIncrementalSetBaseDeviceSQL.append(SCHEDULED_TASK_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[9]);
		selectAllIncrementalSetBaseDeviceSQL.append(HostPeer.HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(HostPeer.HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HostPeer.VOLUME_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(SET_ID);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(SetPeer.SET_ID);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(SetPeer.HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(SetPeer.HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(DEVICE);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(PartitionPeer.DEVICE_PATH);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(PartitionPeer.HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[4]);
		selectAllIncrementalSetBaseDeviceSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[8]);
		selectAllIncrementalSetBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[35]);
		selectAllIncrementalSetBaseDeviceSQL.append(INCREMENTAL_ID);
		selectAllIncrementalSetBaseDeviceSQL.append(lookupStrings[33]);
		
		SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = selectAllIncrementalSetBaseDeviceSQL.toString();
		
		// Rows for one device of one host in any set, read by doGetAllByBaseDevice with three
		// markers: device path and the two host id halves. Unlike the per-set lists above, this
		// clause has no FLAGS term.
		StringBuffer selectAllByBaseDeviceSQL = new StringBuffer(SELECT_STATEMENT);
		selectAllByBaseDeviceSQL.append(" ");
		selectAllByBaseDeviceSQL.append(lookupStrings[10]);
		// DEVICE leads here, so the device path is marker 1 rather than marker 2 as in the
		// per-set-and-device texts.
		selectAllByBaseDeviceSQL.append(DEVICE);
		selectAllByBaseDeviceSQL.append(lookupStrings[9]);
		selectAllByBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[9]);
		selectAllByBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[9]);
		selectAllByBaseDeviceSQL.append(HostPeer.HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(HostPeer.HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HostPeer.VOLUME_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(SET_ID);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(SetPeer.SET_ID);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(SetPeer.HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(SetPeer.HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(DEVICE);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(PartitionPeer.DEVICE_PATH);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(PartitionPeer.HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_MOST);
		selectAllByBaseDeviceSQL.append(lookupStrings[4]);
		selectAllByBaseDeviceSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[8]);
		selectAllByBaseDeviceSQL.append(HOST_ID_LEAST);
		selectAllByBaseDeviceSQL.append(lookupStrings[35]);
		selectAllByBaseDeviceSQL.append(INCREMENTAL_ID);
		selectAllByBaseDeviceSQL.append(lookupStrings[33]);
		
		SELECT_ALL_BY_PARTITION_STATEMENT = selectAllByBaseDeviceSQL.toString();
		
		// Count text over this table alone. It starts at lookupStrings[38] with INCREMENTAL_ID and
		// has four markers: set id, device path, host high, host low. doCountAllSetBaseDevice
		// reads the first column of the first row as a long.
		StringBuffer selectPartitionCountSQL = new StringBuffer(lookupStrings[38]);
		selectPartitionCountSQL.append(INCREMENTAL_ID);
		selectPartitionCountSQL.append(lookupStrings[41]);
		selectPartitionCountSQL.append(lookupStrings[46]);
		selectPartitionCountSQL.append(TABLE_NAME);
		selectPartitionCountSQL.append(lookupStrings[42]);
		selectPartitionCountSQL.append(SET_ID);
		selectPartitionCountSQL.append(lookupStrings[9]);
		selectPartitionCountSQL.append(DEVICE);
		selectPartitionCountSQL.append(lookupStrings[9]);
		selectPartitionCountSQL.append(HOST_ID_MOST);
		selectPartitionCountSQL.append(lookupStrings[9]);
		selectPartitionCountSQL.append(HOST_ID_LEAST);
		selectPartitionCountSQL.append(lookupStrings[39]);
		
		SELECT_COUNT_BY_PARTITION_STATEMENT = selectPartitionCountSQL.toString();
		
		// The same count with a fifth marker on INCREMENTAL_ID. rs2Obj reaches it through
		// doCountAllSetBaseDeviceByIncremental for every row it maps, binding that row's own
		// incremental id last.
		StringBuffer selectPartitionCountByIncrementalSQL = new StringBuffer(lookupStrings[38]);
		selectPartitionCountByIncrementalSQL.append(INCREMENTAL_ID);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[41]);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[46]);
		selectPartitionCountByIncrementalSQL.append(TABLE_NAME);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[42]);
		selectPartitionCountByIncrementalSQL.append(SET_ID);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[9]);
		selectPartitionCountByIncrementalSQL.append(DEVICE);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[9]);
		selectPartitionCountByIncrementalSQL.append(HOST_ID_MOST);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[9]);
		selectPartitionCountByIncrementalSQL.append(HOST_ID_LEAST);
		selectPartitionCountByIncrementalSQL.append(lookupStrings[9]);
		selectPartitionCountByIncrementalSQL.append(INCREMENTAL_ID);
		// lookupStrings[22] closes the text after the fifth marker, where the four-marker count
		// closes with [39].
		selectPartitionCountByIncrementalSQL.append(lookupStrings[22]);
		
		SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = selectPartitionCountByIncrementalSQL.toString();
		
		// Text for every row of one set on one host, bound by doDeleteAllBySet with three markers:
		// set id, host high, host low. It has no FLAGS term, so the FLAGS value does not limit
		// which rows it reaches.
		StringBuffer deleteAllSetSQL = new StringBuffer(lookupStrings[44]);
		deleteAllSetSQL.append(TABLE_NAME);
		deleteAllSetSQL.append(" ");
		deleteAllSetSQL.append(lookupStrings[10]);
		deleteAllSetSQL.append(SET_ID);
		deleteAllSetSQL.append(lookupStrings[9]);
		deleteAllSetSQL.append(HOST_ID_MOST);
		deleteAllSetSQL.append(lookupStrings[9]);
		deleteAllSetSQL.append(HOST_ID_LEAST);
		// lookupStrings[51] closes this text; SELECT_GROUP_STATEMENT uses the same token after its
		// fourth marker.
		deleteAllSetSQL.append(lookupStrings[51]);

		DELETE_ALL_SET_STATEMENT = deleteAllSetSQL.toString();
		
		// A single row chosen by comparing INCREMENTAL_ID, through lookupStrings[18], against a
		// nested query on this table alone. The nested part and the outer part each filter on set
		// id, device path and both host halves. doGetLastSetBaseDevice therefore binds those four
		// values twice: markers 1 to 4 for the nested copy and 5 to 8 for the outer one.
		StringBuffer selectLastPartitionsetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectLastPartitionsetIDSQL.append(" ");
		selectLastPartitionsetIDSQL.append(lookupStrings[10]);
		selectLastPartitionsetIDSQL.append(INCREMENTAL_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[18]);
		selectLastPartitionsetIDSQL.append(INCREMENTAL_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[34]);
		selectLastPartitionsetIDSQL.append(TABLE_NAME);
		selectLastPartitionsetIDSQL.append(lookupStrings[28]);
		selectLastPartitionsetIDSQL.append(SET_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(DEVICE);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(HOST_ID_LEAST);
		// lookupStrings[21] closes the nested part; the outer key columns follow, continuing the
		// marker count at 5.
		selectLastPartitionsetIDSQL.append(lookupStrings[21]);
		selectLastPartitionsetIDSQL.append(SET_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(DEVICE);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[9]);
		selectLastPartitionsetIDSQL.append(HostPeer.HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(HostPeer.HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HostPeer.VOLUME_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(SET_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(SetPeer.SET_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(SetPeer.HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(SetPeer.HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(DEVICE);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_MOST);
		selectLastPartitionsetIDSQL.append(lookupStrings[4]);
		selectLastPartitionsetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[8]);
		selectLastPartitionsetIDSQL.append(HOST_ID_LEAST);
		selectLastPartitionsetIDSQL.append(lookupStrings[35]);
		selectLastPartitionsetIDSQL.append(INCREMENTAL_ID);
		selectLastPartitionsetIDSQL.append(lookupStrings[33]);
		
		SELECT_LAST_PARTITION_SET_ID_STATEMENT = selectLastPartitionsetIDSQL.toString();
		
		// Reads one value from this table for a set and host: lookupStrings[31] and [34] surround
		// INCREMENTAL_ID, then three markers (set id, host high, host low) closed by [12].
		// doGetLastSet reads column 1 as a long and treats a NULL there, or no row at all, as not
		// found.
		StringBuffer selectLastSetIDSQL = new StringBuffer(lookupStrings[31]);
		selectLastSetIDSQL.append(INCREMENTAL_ID);
		selectLastSetIDSQL.append(lookupStrings[34]);
		selectLastSetIDSQL.append(TABLE_NAME);
		selectLastSetIDSQL.append(lookupStrings[28]);
		selectLastSetIDSQL.append(SET_ID);
		selectLastSetIDSQL.append(lookupStrings[9]);
		selectLastSetIDSQL.append(HOST_ID_MOST);
		selectLastSetIDSQL.append(lookupStrings[9]);
		selectLastSetIDSQL.append(HOST_ID_LEAST);
		selectLastSetIDSQL.append(lookupStrings[12]);
		
		SELECT_LAST_SET_ID_STATEMENT = selectLastSetIDSQL.toString();
		
		// Rows of one incremental group. SET_ID, INCREMENTAL_ID and the two host halves are bound
		// in that order, so the group id given to doGetGroupSetByID is matched against the
		// incremental id column. The conditions after [51] pair DEVICE and the host halves with
		// the Partition table's columns.
		StringBuffer selectGroupSetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectGroupSetIDSQL.append(" ");
		selectGroupSetIDSQL.append(lookupStrings[10]);
		selectGroupSetIDSQL.append(SET_ID);
		selectGroupSetIDSQL.append(lookupStrings[9]);
		selectGroupSetIDSQL.append(INCREMENTAL_ID);
		selectGroupSetIDSQL.append(lookupStrings[9]);
		selectGroupSetIDSQL.append(HOST_ID_MOST);
		selectGroupSetIDSQL.append(lookupStrings[9]);
		selectGroupSetIDSQL.append(HOST_ID_LEAST);
		// lookupStrings[51] follows the fourth marker here just as it ends
		// DELETE_ALL_SET_STATEMENT, and [4] then joins the Partition conditions onto it.
		selectGroupSetIDSQL.append(lookupStrings[51]);
		selectGroupSetIDSQL.append(lookupStrings[4]);
		selectGroupSetIDSQL.append(DEVICE);
		selectGroupSetIDSQL.append(lookupStrings[8]);
		selectGroupSetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectGroupSetIDSQL.append(lookupStrings[4]);
		selectGroupSetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectGroupSetIDSQL.append(lookupStrings[8]);
		selectGroupSetIDSQL.append(HOST_ID_MOST);
		selectGroupSetIDSQL.append(lookupStrings[4]);
		selectGroupSetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectGroupSetIDSQL.append(lookupStrings[8]);
		selectGroupSetIDSQL.append(HOST_ID_LEAST);
	
		SELECT_GROUP_STATEMENT = selectGroupSetIDSQL.toString();
		
		// Mirrors the last-row text, with lookupStrings[52] in place of [18] before the nested
		// query. doGetFirstSetBaseDevice binds the same eight values as doGetLastSetBaseDevice,
		// the nested copy first.
		StringBuffer selectFistPartitionSetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectFistPartitionSetIDSQL.append(" ");
		selectFistPartitionSetIDSQL.append(lookupStrings[10]);
		selectFistPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[52]);
		selectFistPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[34]);
		selectFistPartitionSetIDSQL.append(TABLE_NAME);
		selectFistPartitionSetIDSQL.append(lookupStrings[28]);
		selectFistPartitionSetIDSQL.append(SET_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(DEVICE);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[21]);
		selectFistPartitionSetIDSQL.append(SET_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(DEVICE);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[9]);
		selectFistPartitionSetIDSQL.append(HostPeer.HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(HostPeer.HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HostPeer.VOLUME_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(SET_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(SetPeer.SET_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(SetPeer.HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(SetPeer.HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(DEVICE);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_MOST);
		selectFistPartitionSetIDSQL.append(lookupStrings[4]);
		selectFistPartitionSetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[8]);
		selectFistPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectFistPartitionSetIDSQL.append(lookupStrings[35]);
		selectFistPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectFistPartitionSetIDSQL.append(lookupStrings[33]);
		
		SELECT_FIRST_PARTITION_SET_ID_STATEMENT = selectFistPartitionSetIDSQL.toString();
		
		// Like the first-row text, but the nested query also compares INCREMENTAL_ID, through
		// lookupStrings[23], against a marker that becomes marker 1.
		// doGetNextIncrementalSetBaseDevice binds the given incremental's id, then set id, device
		// path and host halves for the nested part (markers 2 to 5) and again for the outer part
		// (6 to 9).
		StringBuffer selectNextIncrementalPartitionSetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectNextIncrementalPartitionSetIDSQL.append(" ");
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[10]);
		selectNextIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[52]);
		selectNextIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[34]);
		selectNextIncrementalPartitionSetIDSQL.append(TABLE_NAME);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[28]);
		selectNextIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		// The reference incremental id is the only marker placed ahead of the nested set, device
		// and host filters.
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[23]);
		selectNextIncrementalPartitionSetIDSQL.append(SET_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(DEVICE);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[21]);
		selectNextIncrementalPartitionSetIDSQL.append(SET_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(DEVICE);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectNextIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(SET_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(SetPeer.SET_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(DEVICE);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectNextIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectNextIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[35]);
		selectNextIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectNextIncrementalPartitionSetIDSQL.append(lookupStrings[33]);
		
		SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectNextIncrementalPartitionSetIDSQL.toString();
		
		// Like the last-row text, with an extra INCREMENTAL_ID comparison inside the nested query.
		// It uses the same nine-value bind layout as the next-incremental text, with the given id
		// first.
		StringBuffer selectPreviousIncrementalPartitionSetIDSQL = new StringBuffer(SELECT_STATEMENT);
		selectPreviousIncrementalPartitionSetIDSQL.append(" ");
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[10]);
		selectPreviousIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[18]);
		selectPreviousIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[34]);
		selectPreviousIncrementalPartitionSetIDSQL.append(TABLE_NAME);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[28]);
		selectPreviousIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		// lookupStrings[43] plays the part that [23] plays in the next-incremental text; the rest
		// of the nested filter is the same.
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[43]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SET_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(DEVICE);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[21]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SET_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(DEVICE);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[9]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HostPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SET_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SetPeer.SET_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(SetPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(DEVICE);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(PartitionPeer.DEVICE_PATH);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_MOST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[4]);
		selectPreviousIncrementalPartitionSetIDSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[8]);
		selectPreviousIncrementalPartitionSetIDSQL.append(HOST_ID_LEAST);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[35]);
		selectPreviousIncrementalPartitionSetIDSQL.append(INCREMENTAL_ID);
		selectPreviousIncrementalPartitionSetIDSQL.append(lookupStrings[33]);
		
		SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = selectPreviousIncrementalPartitionSetIDSQL.toString();
		
		// Last-row text whose nested query also carries a FLAGS term.
		// doGetLastFinishedSetBaseDevice binds the same eight values as doGetLastSetBaseDevice,
		// since the FLAGS term here adds no marker.
		StringBuffer selectLastFinishedSQL = new StringBuffer(SELECT_STATEMENT);
		selectLastFinishedSQL.append(" ");
		selectLastFinishedSQL.append(lookupStrings[10]);
		selectLastFinishedSQL.append(INCREMENTAL_ID);
		selectLastFinishedSQL.append(lookupStrings[18]);
		selectLastFinishedSQL.append(INCREMENTAL_ID);
		selectLastFinishedSQL.append(lookupStrings[34]);
		selectLastFinishedSQL.append(TABLE_NAME);
		selectLastFinishedSQL.append(lookupStrings[28]);
		// This term embeds the literal 1 and closes with lookupStrings[53], where the other FLAGS
		// terms in setup() embed 8 and close with [6].
		selectLastFinishedSQL.append(lookupStrings[7]+FLAGS+lookupStrings[5]+1+lookupStrings[53]);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(SET_ID);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(DEVICE);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[21]);
		selectLastFinishedSQL.append(SET_ID);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(DEVICE);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[9]);
		selectLastFinishedSQL.append(HostPeer.HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(HostPeer.HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(VolumePeer.VOLUME_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HostPeer.VOLUME_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(VolumePeer.VOLUME_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HostPeer.VOLUME_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(SET_ID);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(SetPeer.SET_ID);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(SetPeer.HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(SetPeer.HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(DEVICE);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(PartitionPeer.DEVICE_PATH);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(PartitionPeer.HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_MOST);
		selectLastFinishedSQL.append(lookupStrings[4]);
		selectLastFinishedSQL.append(PartitionPeer.HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[8]);
		selectLastFinishedSQL.append(HOST_ID_LEAST);
		selectLastFinishedSQL.append(lookupStrings[35]);
		selectLastFinishedSQL.append(INCREMENTAL_ID);
		selectLastFinishedSQL.append(lookupStrings[33]);
		
		SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = selectLastFinishedSQL.toString();
		
		// Update text that writes FLAGS_COL from an expression built around FLAGS_COL itself,
		// using bare names because only one table is involved. It has six markers: the flag bits
		// first, then the five key columns in psSetPK order. doSetIncrementalFlags binds them.
		StringBuffer setIncrementalFlagsSQL = new StringBuffer(lookupStrings[27]);
		setIncrementalFlagsSQL.append(TABLE_NAME);
		setIncrementalFlagsSQL.append(lookupStrings[37]);
		setIncrementalFlagsSQL.append(FLAGS_COL);
		// FLAGS_COL appears twice: once as the assigned column and once inside the expression
		// between lookupStrings[19] and [32], which also holds marker 1.
		setIncrementalFlagsSQL.append(lookupStrings[19]+FLAGS_COL+lookupStrings[32]);
		setIncrementalFlagsSQL.append(lookupStrings[49]);
		setIncrementalFlagsSQL.append(INCREMENTAL_ID);
		setIncrementalFlagsSQL.append(lookupStrings[9]);
		setIncrementalFlagsSQL.append(SET_ID);
		setIncrementalFlagsSQL.append(lookupStrings[9]);
		setIncrementalFlagsSQL.append(DEVICE);
		setIncrementalFlagsSQL.append(lookupStrings[9]);
		setIncrementalFlagsSQL.append(HOST_ID_MOST);
		setIncrementalFlagsSQL.append(lookupStrings[9]);
		setIncrementalFlagsSQL.append(HOST_ID_LEAST);
		setIncrementalFlagsSQL.append(lookupStrings[24]);
		
		SET_INCREMENTAL_FLAGS_STATEMENT = setIncrementalFlagsSQL.toString();
		
		// Same layout as the set text, but with lookupStrings[50] and [45] around FLAGS_COL
		// instead of [19] and [32]. doSetIncrementalFlags picks one of the two by its setFlags
		// argument and binds both the same way.
		StringBuffer unsetIncrementalFlagsSQL = new StringBuffer(lookupStrings[27]);
		unsetIncrementalFlagsSQL.append(TABLE_NAME);
		unsetIncrementalFlagsSQL.append(lookupStrings[37]);
		unsetIncrementalFlagsSQL.append(FLAGS_COL);
		unsetIncrementalFlagsSQL.append(lookupStrings[50]+FLAGS_COL+lookupStrings[45]);
		unsetIncrementalFlagsSQL.append(lookupStrings[49]);
		unsetIncrementalFlagsSQL.append(INCREMENTAL_ID);
		unsetIncrementalFlagsSQL.append(lookupStrings[9]);
		unsetIncrementalFlagsSQL.append(SET_ID);
		unsetIncrementalFlagsSQL.append(lookupStrings[9]);
		unsetIncrementalFlagsSQL.append(DEVICE);
		unsetIncrementalFlagsSQL.append(lookupStrings[9]);
		unsetIncrementalFlagsSQL.append(HOST_ID_MOST);
		unsetIncrementalFlagsSQL.append(lookupStrings[9]);
		unsetIncrementalFlagsSQL.append(HOST_ID_LEAST);
		unsetIncrementalFlagsSQL.append(lookupStrings[24]);
		
		UNSET_INCREMENTAL_FLAGS_STATEMENT = unsetIncrementalFlagsSQL.toString();
		
		// Update over the rows whose scheduled task columns match two markers, the task's high and
		// low bits, bound by doRemoveAllFromScheduledTask. It assigns both scheduled task columns;
		// rs2Obj reads a row with either of them NULL as having no task.
		StringBuffer setScheduledTaskIDNull =  new StringBuffer(lookupStrings[27]);
		setScheduledTaskIDNull.append(TABLE_NAME);
		setScheduledTaskIDNull.append(" ");
		setScheduledTaskIDNull.append(lookupStrings[48]);
		setScheduledTaskIDNull.append(SCHEDULED_TASK_ID_MOST);
		setScheduledTaskIDNull.append(lookupStrings[47]);
		setScheduledTaskIDNull.append(SCHEDULED_TASK_ID_LEAST);
		setScheduledTaskIDNull.append(lookupStrings[26]);
		setScheduledTaskIDNull.append(lookupStrings[10]);
		setScheduledTaskIDNull.append(SCHEDULED_TASK_ID_MOST);
		setScheduledTaskIDNull.append(lookupStrings[9]);
		setScheduledTaskIDNull.append(SCHEDULED_TASK_ID_LEAST);
		setScheduledTaskIDNull.append(lookupStrings[39]);
		
		SET_SCHEDULED_TASK_ID_NULL_STATEMENT = setScheduledTaskIDNull.toString();
		
		// Update of FLAGS_COL whose expression embeds the literal 8, the bit
		// doSetIncrementalIsDeleted uses. No key column or marker is appended, so
		// doUnsetAllDeletedFlags runs it with executeUpdate and no bound values.
		StringBuffer unsetAllDeletedFlag = new StringBuffer(lookupStrings[27]);
		unsetAllDeletedFlag.append(TABLE_NAME);
		unsetAllDeletedFlag.append(lookupStrings[37]);
		unsetAllDeletedFlag.append(FLAGS_COL);
		unsetAllDeletedFlag.append(lookupStrings[50]+FLAGS_COL+lookupStrings[40]+8+lookupStrings[36]);
		
		UNSET_ALL_DELETED_FLAGS_STATMENT = unsetAllDeletedFlag.toString();
	}
	
	/**
	 * Key-lookup clause with the FLAGS and 8 term: the five key columns in psSetPK order, each
	 * followed by lookupStrings[9], then the conditions linking the Host, Volume, Set and
	 * Partition tables. setup() stores it as SELECT_PK_WHERE_CLAUSE, which
	 * getSELECT_PK_WHERE_CLAUSE returns.
	 */
	protected static String initSelectPKWhereClause()
	{
		StringBuffer sb = new StringBuffer(lookupStrings[10]);
		sb.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		sb.append(lookupStrings[4]);
		sb.append(INCREMENTAL_ID);
		sb.append(lookupStrings[9]);
		sb.append(SET_ID);
		sb.append(lookupStrings[9]);
		sb.append(DEVICE);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[9]);
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(SET_ID);
		sb.append(lookupStrings[8]);
		sb.append(SetPeer.SET_ID);
		sb.append(lookupStrings[4]);
		sb.append(SetPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(SetPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(DEVICE);
		sb.append(lookupStrings[8]);
		sb.append(PartitionPeer.DEVICE_PATH);
		sb.append(lookupStrings[4]);
		sb.append(PartitionPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(PartitionPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The same clause as initSelectPKWhereClause without the opening FLAGS term, so the key
	 * columns follow lookupStrings[10] directly. In setup() it feeds only
	 * SELECT_PK_INCLUDE_DELETED_STATEMENT.
	 */
	protected static String initSelectPKIncludeDeletedWhereClause()
	{
		StringBuffer sb = new StringBuffer(lookupStrings[10]);
		sb.append(INCREMENTAL_ID);
		sb.append(lookupStrings[9]);
		sb.append(SET_ID);
		sb.append(lookupStrings[9]);
		sb.append(DEVICE);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[9]);
		
		sb.append(HostPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(HostPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(VolumePeer.VOLUME_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HostPeer.VOLUME_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(VolumePeer.VOLUME_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HostPeer.VOLUME_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(SET_ID);
		sb.append(lookupStrings[8]);
		sb.append(SetPeer.SET_ID);
		sb.append(lookupStrings[4]);
		sb.append(SetPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(SetPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[4]);
		sb.append(DEVICE);
		sb.append(lookupStrings[8]);
		sb.append(PartitionPeer.DEVICE_PATH);
		sb.append(lookupStrings[4]);
		sb.append(PartitionPeer.HOST_ID_MOST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[4]);
		sb.append(PartitionPeer.HOST_ID_LEAST);
		sb.append(lookupStrings[8]);
		sb.append(HOST_ID_LEAST);
		sb.append("");
		
		return sb.toString();
	}
	
	/**
	 * The five key columns plus the FLAGS and 8 term on this table alone, closed by
	 * lookupStrings[12], with no links to other tables. getWHERE_CLAUSE returns it to the
	 * inherited Peer code.
	 */
	protected static String initWhereClause()
	{
		StringBuffer sb = new StringBuffer(lookupStrings[10]);
		sb.append(lookupStrings[7]+FLAGS+lookupStrings[5]+8+lookupStrings[6]);
		sb.append(lookupStrings[4]);
		sb.append(INCREMENTAL_ID);
		sb.append(lookupStrings[9]);
		sb.append(SET_ID);
		sb.append(lookupStrings[9]);
		sb.append(DEVICE);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[12]);
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * The same five key columns and closing token as initWhereClause, without the FLAGS term.
	 * setup() prefixes it with lookupStrings[44] and the table name to form DELETE_STATEMENT.
	 */
	protected static String initDeletePKWhereClause()
	{
		StringBuffer sb = new StringBuffer(lookupStrings[10]);
		sb.append(INCREMENTAL_ID);
		sb.append(lookupStrings[9]);
		sb.append(SET_ID);
		sb.append(lookupStrings[9]);
		sb.append(DEVICE);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_MOST);
		sb.append(lookupStrings[9]);
		sb.append(HOST_ID_LEAST);
		sb.append(lookupStrings[12]);
		sb.append("");
		return sb.toString();
	}

	/**
	 * Supplies a blank Incremental with id -1; rs2Obj overwrites that id with the row's
	 * INCREMENTAL_ID when it maps a row into the object.
	 */
	@Override
	protected BaseObject newObject()
	{
		return new Incremental(-1L);
	}

	/**
	 * Binds markers 1 to 10 in INSERT_STATEMENT order: the five COLUMNS values, then incremental
	 * id, set id, device path and the host UUID split into its most and least significant halves.
	 * The host id comes from the set's host, so the object's set, host and device must all be
	 * present before it is written.
	 */
	@Override
	protected void obj2Statement(BaseObject baseObj, PreparedStatement ps) throws SQLException
	{
		BaseIncremental seg = (BaseIncremental) baseObj;
		// The stored date is turned into a java.sql.Timestamp through its millisecond value, so
		// getTimeIncrementalCreated() must not return null here.
		ps.setTimestamp(1, new Timestamp(seg.getTimeIncrementalCreated().getTime()));
		ps.setInt(2, seg.getFlags());
		ps.setLong(3, seg.getDirtyBytes());
		// With no scheduled task, both halves are written as SQL NULL of type BIGINT, which is the
		// form rs2Obj reads back as no task.
		if(seg.getScheduledTaskID() != null){
			ps.setLong(4, seg.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(5, seg.getScheduledTaskID().getLeastSignificantBits());
		}else{
			ps.setNull(4, Types.BIGINT);
			ps.setNull(5, Types.BIGINT);
		}
		
		// Key values start at marker 6. Their order must match the key column order in
		// INSERT_STATEMENT: incremental id, set id, device path, host high, host low.
		ps.setLong(6, seg.getIncrementalID());
		ps.setLong(7, seg.getSet().getSetID());
		ps.setString(8, seg.getDevice().getDevicePath());
		ps.setLong(9, seg.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(10, seg.getSet().getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * Fills an Incremental from one joined row, reading its own fields by bare column name. It
	 * then lets the Set and device peers read their columns from the same row, runs a count query
	 * for this incremental, and marks the object saved.
	 */
	@Override
	protected void rs2Obj(BaseObject baseObj, ResultSet rs) throws OMException, SQLException
	{
		BaseIncremental inc = (BaseIncremental) baseObj;
		Set set = new Set(-1L);
		BaseDevice device = null;
		long scheduledTaskID_LSB = -1L;
		int flags = 0;
		long incremental_count = -1L;
		
		// The id is read first and is used at the end as the incremental id for the count query.
		inc.incrementalID = rs.getLong(INCREMENTAL_ID_COL);
		
		inc.setTimeIncrementalCreated(rs.getTimestamp(TIME_INCREMENTAL_CREATED_COL));
		inc.setFlags(rs.getInt(FLAGS_COL));
		inc.setDirtyBytes(rs.getLong(DIRTY_BYTES_COL));
		
		// wasNull is checked right after each getLong, because getLong returns 0 for SQL NULL and
		// wasNull reports only on the column read last. Reading both halves before checking would
		// lose the first half's NULL state.
		long scheduledTaskID_MSB = rs.getLong(SCHEDULED_TASK_ID_MOST_COL);
		boolean is_null_st_msb = rs.wasNull(); 
		scheduledTaskID_LSB = rs.getLong(SCHEDULED_TASK_ID_LEAST_COL);
		boolean is_null_st_lsb =rs.wasNull(); 
		
		// Either half NULL counts as no task. Only when both are present is a UUID rebuilt from
		// the most and least significant bits, the reverse of the split obj2Statement performs.
		if(is_null_st_msb || is_null_st_lsb){
			inc.hasScheduledTask=false;
			inc.setScheduledTaskID(null);
		}else{
			inc.hasScheduledTask=true;
			inc.setScheduledTaskID(new UUID(scheduledTaskID_MSB, scheduledTaskID_LSB));
		}
		
		// The Set and device are mapped from the same ResultSet, which works because
		// SELECT_STATEMENT brings their tables into the row. A fresh Set(-1L) receives the values
		// through the Set's own peer.
		set.getPeer().rs2Obj(set, rs);
		inc.set = set;
		
		// newBaseDeviceForRS returns a device object for this row, and that device's own peer then
		// fills it from the same ResultSet.
		device = BaseDevicePeer.newBaseDeviceForRS(rs);
		device.getPeer().rs2Obj(device, rs);
		inc.device = device;
		
		// Runs a separate count query for each mapped row, over a new embedded connection opened
		// by the three-argument overload. It binds this row's set, device and incremental id, and
		// stores the result as incrementalCount.
		incremental_count = doCountAllSetBaseDeviceByIncremental(inc.set, inc.device, inc.incrementalID);
		inc.incrementalCount = incremental_count;
		
		// Comes last, so an exception from any step above leaves the object unmarked.
		markObjectSaved(baseObj);
	}

	/**
	 * Binds the five key values in the order the key clauses expect: incremental id, set id,
	 * device path, host high bits, host low bits.
	 */
	@Override
	protected void psSetPK(BaseObject baseObj, PreparedStatement ps) throws SQLException
	{
		BaseIncremental seg = (BaseIncremental) baseObj;
		ps.setLong(1, seg.getIncrementalID());
		ps.setLong(2, seg.getSet().getSetID());
		ps.setString(3, seg.getDevice().getDevicePath());
		ps.setLong(4, seg.getSet().getHost().getHostID().getMostSignificantBits());
		ps.setLong(5, seg.getSet().getHost().getHostID().getLeastSignificantBits());
	}

	/**
	 * Returns the array setup() filled. The getters below likewise return static fields, which
	 * lets the inherited Peer code reach this class's SQL texts and names.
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
	 * Binds all ten markers through obj2Statement and runs the update. markObjectSaved is reached
	 * only when executeUpdate returns without an SQLException; such an exception is rethrown
	 * wrapped with lookupStrings[57].
	 */
	@Override
	protected void _doInsertPS(BaseObject baseObj, PreparedStatement ps) throws OMException
	{
		BaseIncremental seg = (BaseIncremental) baseObj;
		try
		{
			obj2Statement(seg, ps);
			ps.executeUpdate();
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[57], sqle);
		}
		markObjectSaved(baseObj);
	}
	
	/**
	 *  Retrieve the Incremental from the database by primary key.
	 *  Includes rows that have been deleted.
	 * @param incID
	 * @param set
	 * @param baseDevice
	 * @return
	 */
	public static Incremental doGetByPKIncludeDeleted(long incID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		// Opens its own embedded connection and closes it in finally. An SQLException raised in
		// this block is rethrown wrapped with lookupStrings[1].
		Incremental retVal = null;
		Connection conn = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();

			if (logger.isDebugEnabled()) {
				logger.debug(lookupStrings[13]);
			}
					
			// Delegates to the Connection overload, which prepares the include-deleted text and
			// binds the key.
			retVal = IncrementalPeer.doGetByPKIncludeDeleted(incID, set, baseDevice, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;	
	}
	
	/**
	 * Retrieve the Incremental from the database by primary key
	 * using an existing Connection.
	 * Includes rows that have been deleted.
	 * @param incID
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetByPKIncludeDeleted(long incID, Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Incremental retVal = null;

		// Logs the statement text and then the key values in binding order, separated by
		// lookupStrings[5]. The guard keeps that string building off the path when debug output is
		// off.
		if (logger.isDebugEnabled()) {
			logger.debug(lookupStrings[64] + SELECT_PK_INCLUDE_DELETED_STATEMENT);
			logger.debug(lookupStrings[63] + Long.toString(incID)
					+ lookupStrings[5] + Long.toString(set.getSetID())
					+ lookupStrings[5] + baseDevice.getDevicePath()
					+ lookupStrings[5] + set.getHost().getHostID().toString() + "");
		}
		
		try 
		{
			// Shares doGetByPKPS with the Set-based doGetByPK, so both bind the same five key
			// markers and differ only in the prepared text.
			ps = prepareSelectStatement(conn, SELECT_PK_INCLUDE_DELETED_STATEMENT);
			retVal = doGetByPKPS(incID, set, baseDevice, ps);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[62], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}

	/**
	 * @param incID
	 * @param set
	 * @param baseDevice
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetByPK(long incID, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern as the include-deleted lookup, delegating to the overload that
		// prepares SELECT_PK_STATEMENT.
		Incremental retVal = null;
		Connection conn = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();

			if (logger.isDebugEnabled()) {
				logger.debug(lookupStrings[13]);
			}
					
			retVal = IncrementalPeer.doGetByPK(incID, set, baseDevice, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;		
	}

	/**
	 * @param incID
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetByPK(long incID, Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Incremental retVal = null;
		try 
		{
			// Prepares SELECT_PK_STATEMENT, the key lookup built by initSelectPKStatement, rather
			// than the include-deleted text.
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			retVal = doGetByPKPS(incID, set, baseDevice, ps);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[17], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param incID
	 * @param setID
	 * @param partitionDevicePath
	 * @param hostIDMost
	 * @param hostIDLeast
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetByPK(long incID, long setID, String partitionDevicePath, long hostIDMost, long hostIDLeast) throws OMException, OMNotFoundException
	{
		// Variant for callers that hold raw key parts instead of Set and BaseDevice objects; the
		// host UUID arrives already split into its two halves.
		Connection conn = null;
		Incremental retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();

			if (logger.isDebugEnabled()) {
				logger.debug(lookupStrings[13]);
			}
					
			retVal = IncrementalPeer.doGetByPK(incID, setID, partitionDevicePath, hostIDMost, hostIDLeast, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;		
	}
	
	/**
	 * @param incID
	 * @param setID
	 * @param partitionDevicePath
	 * @param hostIDMost
	 * @param hostIDLeast
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetByPK(long incID, long setID, String partitionDevicePath, long hostIDMost, long hostIDLeast, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Incremental retVal = null;
		
		try 
		{
			ps = prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			// Binds the raw key values straight through doGetByPKPSByIDS, with no Set or device
			// objects to unpack.
			retVal = doGetByPKPSByIDS(incID, setID, partitionDevicePath, hostIDMost, hostIDLeast, ps);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[17], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Unpacks the Set, its host and the device into the five raw key values. A null set, host or
	 * device throws NullPointerException here, before any SQL runs.
	 */
	private static Incremental doGetByPKPS(long incID, Set set, BaseDevice baseDevice, PreparedStatement ps) throws OMException, OMNotFoundException
	{
		return doGetByPKPSByIDS(incID, set.getSetID(), baseDevice.getDevicePath(), set.getHost().getHostID().getMostSignificantBits(), set.getHost().getHostID().getLeastSignificantBits(), ps);
	}
	
	/**
	 * ps must hold a text with exactly five markers in key order. retVal starts with the requested
	 * id, and _doSelect runs ps against it, so the object returned is the one created here.
	 */
	private static Incremental doGetByPKPSByIDS(long incID, long setID, String partitionDevicePath, long hostIDMost, long hostIDLeast, PreparedStatement ps) throws OMException, OMNotFoundException
	{
		Incremental retVal = new Incremental(incID);
		
		try
		{
			ps.setLong(1, incID);
			ps.setLong(2, setID);
			ps.setString(3, partitionDevicePath);
			ps.setLong(4, hostIDMost);
			ps.setLong(5, hostIDLeast);
			
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[14], sqle);
		}
		
		return retVal;
	}
	
	/**
	 * A Partition is passed on as its BaseDevice supertype, so the set-and-device query runs with
	 * the partition's device path.
	 */
	public static Records doGetAllSetPartition(Set set, Partition partition, int offset, int limit) throws OMException, OMNotFoundException
	{
		return IncrementalPeer.doGetAllSetBaseDevice(set,(BaseDevice) partition, offset, limit);
	}
	 
	
	/**
	 * Retrieve all the incrementals for the given partition.
	 * @param part
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByPartition(Partition part, int offset, int limit) throws OMException, OMNotFoundException
	{
		// Same query as doGetAllByBaseDevice; a Partition is accepted there as a BaseDevice.
		return IncrementalPeer.doGetAllByBaseDevice(part, offset, limit);
	}
	
	/**
	 * @param set
	 * @param partition
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException
	{
		// Forwards to the BaseDevice form, which binds the set and device twice for the nested and
		// outer parts of the last-row text.
		return IncrementalPeer.doGetLastSetBaseDevice(set, (BaseDevice) partition);
	}
	
	/**
	 * @param set
	 * @param partition
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastFinishedSetPartition(Set set, Partition partition) throws OMException, OMNotFoundException
	{
		return IncrementalPeer.doGetLastFinishedSetBaseDevice(set, (BaseDevice) partition);
	}
	
	/**
	 * @param set
	 * @param part
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetFirstSetPartition(Set set, Partition part) throws OMException, OMNotFoundException 
	{
		return IncrementalPeer.doGetFirstSetBaseDevice(set, (BaseDevice) part);
	}
	
	/**
	 * @param  incremental
	 * @param set
	 * @param part
	 * @return next incremental from given incremental 
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetNextIncrementalSetPartition(Incremental incremental, Set set, Partition part) throws OMException, OMNotFoundException	
	{
		// Forwards to the BaseDevice form, which rejects a null incremental before any statement
		// is prepared.
		return IncrementalPeer.doGetNextIncrementalSetBaseDevice(incremental, set, (BaseDevice) part);
	}
	
	/**
	 * Retrieve the previous incremental from the given incremental variable
	 * @param incremental base value to search for
	 * @param set
	 * @param part
	 * @return previous Incremental
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetPreviousIncrementalSetPartition(Incremental incremental, Set set, Partition part) throws OMException, OMNotFoundException {
		return doGetPreviousIncrementalSetBaseDevice(incremental, set, (BaseDevice) part);
	}
	
	/**
	 * Retrieve all incrementals for the given set.
	 * @param set
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSet(Set set, int offset, int limit) throws OMException, OMNotFoundException
	{
		// Opens an embedded connection, delegates with the same offset and limit, and closes the
		// connection in finally.
		Connection conn = null;
		Records retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetAllSet(set, conn, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * Retrieve all incrementals for the given set using the given Connection.
	 * @param set
	 * @param conn
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSet(Set set, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records retVal = null;
		try 
		{
			// Three markers: set id, host high bits, host low bits. offset and limit go unchanged
			// to _doMultipleSelect.
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			
			// A fresh IncrementalPeer is passed as the row mapper; it carries no state of its own,
			// since all its fields are static.
			retVal = _doMultipleSelect(new IncrementalPeer(), ps, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[15], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Retrieve all incrementals for the given set and device.
	 * @param set
	 * @param part
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSetBaseDevice(Set set, BaseDevice part, int offset, int limit) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern; SQLException from obtaining or using the connection here is
		// wrapped with lookupStrings[1].
		Connection conn = null;
		Records retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetAllSetBaseDevice(set,part, conn, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * Retrieve all incrementals for the given set and device using the given Connection.
	 * @param set
	 * @param part
	 * @param conn
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSetBaseDevice(Set set, BaseDevice part, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records retVal = null;
		
		try 
		{
			// Four markers in the order the per-device text lists its columns: set id, device
			// path, host high, host low.
			ps = prepareSelectStatement(conn, SELECT_ALL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, part.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			
			retVal = _doMultipleSelect(new IncrementalPeer(), ps, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[11], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}

	/**
	 * Retrieve all incrementals for the given set, device and scheduled task.
	 * @param set
	 * @param part
	 * @param scheduledTask
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice part, ScheduledTask scheduledTask, int offset, int limit) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern as the other list readers; the connection is closed, not committed.
		Connection conn = null;
		Records retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetAllSetBaseDeviceScheduledTask(set, part, scheduledTask, conn, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	/**
	 * Retrieve all incrementals for the given set, device and scheduled task using the given Connection.
	 * @param set
	 * @param part
	 * @param scheduledTask
	 * @param conn
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllSetBaseDeviceScheduledTask(Set set, BaseDevice part, ScheduledTask scheduledTask, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records retVal = null;
		
		try 
		{
			// The first four markers match doGetAllSetBaseDevice; markers 5 and 6 carry the task
			// UUID.
			ps = prepareSelectStatement(conn, SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, part.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			
			// The task UUID is split into the same most and least significant halves obj2Statement
			// writes, so a stored task id matches what is bound here. A task with a null id throws
			// NullPointerException before the query runs.
			ps.setLong(5, scheduledTask.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(6, scheduledTask.getScheduledTaskID().getLeastSignificantBits());
			
			retVal = _doMultipleSelect(new IncrementalPeer(), ps, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[67], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Retrieve all incrementals for the given device.
	 * @param part
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByBaseDevice(BaseDevice part, int offset, int limit) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern, for the device-only list.
		Records retVal = null;
		Connection conn = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetAllByBaseDevice(part, conn, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * Retrieve all incrementals for the given device using the given Connection.
	 * @param part
	 * @param conn
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByBaseDevice(BaseDevice part, Connection conn, int offset, int limit) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records retVal = null;
		
		try 
		{
			// The device path comes first here; the host halves are taken from the device's own
			// host, not from a set.
			ps = prepareSelectStatement(conn, SELECT_ALL_BY_PARTITION_STATEMENT);
			ps.setString(1, part.getDevicePath());
			ps.setLong(2, part.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, part.getHost().getHostID().getLeastSignificantBits());
			retVal = _doMultipleSelect(new IncrementalPeer(), ps, offset, limit);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[11], sqle);
		}
		finally 
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern for the last-row lookup.
		Connection conn = null;
		Incremental retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetLastSetBaseDevice(set, baseDevice, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @param incrementalID
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern for the lookup by set, device and incremental id.
		Connection conn = null;
		Incremental retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetBySetBaseDeviceIncrementalID(set, baseDevice, incrementalID, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @param incrementalID
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetBySetBaseDeviceIncrementalID(Set set, BaseDevice baseDevice, long incrementalID, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		// Starts with id -1; rs2Obj overwrites it with the row's INCREMENTAL_ID when the row is
		// mapped into this object.
		Incremental retVal =  new Incremental(-1L);
		
		try
		{
			// Five markers in key order, matching the text built from
			// selectAllIncrementalPartitionSetIDSQL: incremental id, set id, device path, host
			// high, host low.
			ps = prepareSelectStatement(conn, SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, incrementalID);
			ps.setLong(2, set.getSetID());
			ps.setString(3, baseDevice.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[61], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastSetBaseDevice(Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Incremental retVal =  new Incremental(-1L);
		
		try
		{
			// Eight markers: set id, device path, host high and host low for the nested query,
			// then the same four for the outer part. Dropping either copy shifts every later
			// marker.
			ps = prepareSelectStatement(conn, SELECT_LAST_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, baseDevice.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6, baseDevice.getDevicePath());
			ps.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[2], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static long doGetLastSet(Set set) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern; a not-found outcome from the Connection overload reaches the
		// caller of this method as well.
		long retVal =  -1L;
		Connection conn = null;
		
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = doGetLastSet(set, conn);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static long doGetLastSet(Set set, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		// Stays -1 only until a value is read. The method either returns a non-NULL column value
		// or throws.
		long retVal =  -1L;
		ResultSet rs = null;
		
		try
		{
			ps = prepareSelectStatement(conn, SELECT_LAST_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			// Only the first row is used, so the statement is limited to at most one row.
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			// No row, or a row whose first column is NULL, both surface as Peer.getOMNFE().
			// startNewIncrementalGroup catches that not-found exception to start numbering at 0.
			if(rs.next()){
				retVal = rs.getLong(1);
				if(rs.wasNull()){
					throw Peer.getOMNFE();
				}
			}else{
				throw Peer.getOMNFE();
			}
			
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[0], sqle);
		}
		finally
		{
			// The result set is closed before its statement.
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param groupID
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetGroupSetByID(Set set, Long groupID, int limit) throws OMException, OMNotFoundException
	{
		// Unlike most readers here, this wrapper releases the connection through
		// commitAndCloseConnection.
		Records retVal = null;
		Connection conn = null;

		try
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = doGetGroupSetByID(set, groupID, limit, conn);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally
		{
			// Runs whether the delegate returned or threw.
			commitAndCloseConnection(conn);
		}

		return retVal;
	}

	/**
	 * @param set
	 * @param groupID
	 * @param limit
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetGroupSetByID(Set set, Long groupID, int limit, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Records retVal = null;

		try
		{
			// Four markers: set id, the group id matched against INCREMENTAL_ID, then the host
			// halves. A null groupID throws NullPointerException when it is unboxed for setLong.
			ps = prepareSelectStatement(conn, SELECT_GROUP_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, groupID);
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			// This _doMultipleSelect call takes only a limit, MAX_SUPPORTED_PARTITIONS when the
			// call comes from getIncrementalGroup.
			retVal = _doMultipleSelect(new IncrementalPeer(), ps, limit);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[60], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException
	{
		// Same wrapper pattern for the last-finished lookup.
		Connection conn = null;
		Incremental retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetLastFinishedSetBaseDevice(set, baseDevice, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetLastFinishedSetBaseDevice(Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException
	{
		PreparedStatement ps = null;
		Incremental retVal =  new Incremental(-1L);
		
		try
		{
			// Same eight-value layout as doGetLastSetBaseDevice; the nested FLAGS term in this
			// text adds no marker.
			ps = prepareSelectStatement(conn, SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, baseDevice.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6, baseDevice.getDevicePath());
			ps.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[2], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException 
	{
		Connection conn = null;
		Incremental retVal = null;
		try 
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetFirstSetBaseDevice(set, baseDevice, conn);
		}
		catch (SQLException sqle) 
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally 
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetFirstSetBaseDevice(Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException 
	{
		// Starts with id -1; a found row overwrites it through rs2Obj.
		PreparedStatement ps = null;
		Incremental retVal = new Incremental(-1L);
		
		try
		{
			// Same eight-value layout as the last-row lookup, nested copy first.
			ps = prepareSelectStatement(conn, SELECT_FIRST_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, baseDevice.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, set.getSetID());
			ps.setString(6, baseDevice.getDevicePath());
			ps.setLong(7, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(8, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[3], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param  incremental
	 * @param set
	 * @param baseDevice
	 * @return next incremental from given incremental 
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException	
	{
		// Same wrapper pattern for the next-incremental lookup.
		Connection conn = null;
		Incremental retVal = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doGetNextIncrementalSetBaseDevice(incremental, set, baseDevice, conn);
		}
		catch (SQLException sqle) {
			throw new OMException(lookupStrings[1], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param incremental base value to search for
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return next incremental from given incremental
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetNextIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException	
	{
		PreparedStatement ps = null;
		Incremental retVal = new Incremental(-1L);
		
		// A null incremental is rejected before any statement is prepared. It is reported as an
		// OMException wrapping a new NullPointerException, with lookupStrings[59].
		if(incremental == null){
			throw new OMException(lookupStrings[59], new NullPointerException());
		}
		try
		{
			ps = prepareSelectStatement(conn, SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			// Marker 1 is the reference incremental's id. Markers 2 to 5 and 6 to 9 are the set,
			// device and host values for the nested and outer parts.
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, set.getSetID());
			ps.setString(3, baseDevice.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7, baseDevice.getDevicePath());
			ps.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[58], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Retrieve the previous incremental from the given incremental variable
	 * @param incremental base value to search for
	 * @param set
	 * @param baseDevice
	 * @return previous Incremental
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice) throws OMException, OMNotFoundException {
		// Same wrapper pattern for the previous-incremental lookup.
		Connection conn = null;
		Incremental retVal = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			retVal = doGetPreviousIncrementalSetBaseDevice(incremental, set, baseDevice, conn);
		}
		catch (SQLException sqle) {
			throw new OMException(lookupStrings[1], sqle);
		}
		finally
		{
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * Retrieve the previous incremental from the given incremental variable
	 * @param incremental base value to search for
	 * @param set
	 * @param baseDevice
	 * @param conn
	 * @return previous Incremental
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Incremental doGetPreviousIncrementalSetBaseDevice(Incremental incremental, Set set, BaseDevice baseDevice, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Incremental retVal = new Incremental(-1L);
		
		// Same null guard as the next-incremental lookup, reported with lookupStrings[54].
		if (incremental == null) {
			throw new OMException(lookupStrings[54], new NullPointerException());
		}
		try
		{
			// Same nine-value layout as the next-incremental lookup, with the reference id first.
			ps = prepareSelectStatement(conn, SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT);
			ps.setLong(1, incremental.getIncrementalID());
			ps.setLong(2, set.getSetID());
			ps.setString(3, baseDevice.getDevicePath());
			ps.setLong(4, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(5, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(6, set.getSetID());
			ps.setString(7, baseDevice.getDevicePath());
			ps.setLong(8, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(9, set.getHost().getHostID().getLeastSignificantBits());
			_doSelect(retVal, ps);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[55], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @return
	 * @throws OMException
	 */
	public static int doDeleteAllBySet(Set set) throws OMException
	{
		// Returns the update count from the Connection overload, 0 when no row of the set matched.
		// The connection goes through commitAndCloseConnection in finally.
		Connection conn = null;
		int retVal = 0;
		try
		{
			conn = DataEngine.getEmbeddedConnection();
			retVal = doDeleteAllBySet(set, conn);
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[1], sqle);
		}
		finally
		{
			commitAndCloseConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * @param set
	 * @param conn
	 * @return
	 * @throws OMException
	 */
	public static int doDeleteAllBySet(Set set, Connection conn) throws OMException
	{
		PreparedStatement ps = null;
		int retVal = 0;
		try
		{
			// Three markers: set id and the two host halves. retVal is the count executeUpdate
			// reports.
			ps = prepareSelectStatement(conn, DELETE_ALL_SET_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
			retVal = ps.executeUpdate();
		}
		catch (SQLException sqle)
		{
			throw new OMException(lookupStrings[60], sqle);
		}
		finally
		{
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Runs the flag update on its own embedded connection. The connection goes to
	 * commitAndCloseConnection in finally whether the update succeeded or threw.
	 */
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flagsBits, boolean setFlags) throws OMException, OMNotFoundException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			doSetIncrementalFlags(incrementalID, set, baseDevice, flagsBits, setFlags, conn);
		} catch (SQLException sqle) {
			throw new OMException(IncrementalPeer.lookupStrings[69], sqle);
		} finally {
			commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * setFlags chooses between SET_INCREMENTAL_FLAGS_STATEMENT and
	 * UNSET_INCREMENTAL_FLAGS_STATEMENT. Both take the bits as marker 1 and the five key values as
	 * markers 2 to 6.
	 */
	public static void doSetIncrementalFlags(long incrementalID, Set set, BaseDevice baseDevice, int flagsBits, boolean setFlags, Connection conn) throws OMException, OMNotFoundException{
		PreparedStatement ps = null;
		
		try {
			if(setFlags){
				ps = Peer.prepareStatement(conn, SET_INCREMENTAL_FLAGS_STATEMENT);
			}else{
				ps = Peer.prepareStatement(conn, UNSET_INCREMENTAL_FLAGS_STATEMENT);
			}
			ps.setInt(1, flagsBits);
			ps.setLong(2, incrementalID);
			ps.setLong(3, set.getSetID());
			ps.setString(4, baseDevice.getDevicePath());
			ps.setLong(5, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(6, set.getHost().getHostID().getLeastSignificantBits());
			// An update count below 1 means no row had that key. For example, an unknown
			// incremental id on an existing set is reported through Peer.getOMNFE() rather than
			// passing silently.
			if(ps.executeUpdate() < 1){
				throw Peer.getOMNFE();
			}
		} catch (SQLException sqle) {
			throw new OMException(IncrementalPeer.lookupStrings[56], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Takes the key from the incremental's own id, set and device, so these must already be set,
	 * as rs2Obj leaves them.
	 */
	public static void doSetIncrementalIsDeleted(Incremental incremental, boolean deleteBit) throws OMException, OMNotFoundException
	{
		doSetIncrementalIsDeleted(incremental.getIncrementalID(), incremental.getSet(), incremental.getDevice(), deleteBit);
	}
	
	/**
	 * deleteBit is passed straight through as setFlags: true selects the set text, false the unset
	 * text.
	 */
	public static void doSetIncrementalIsDeleted(long incrementalID, Set set, BaseDevice baseDevice, boolean deleteBit) throws OMException, OMNotFoundException
	{
		// flag bit 8 marks an incremental as deleted
		doSetIncrementalFlags(incrementalID, set, baseDevice, 8, deleteBit);
	}
	
	/**
	 * Commits explicitly inside the try, after the update returns. An exception skips the commit,
	 * and closeConnection in finally then releases the connection.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask st) throws OMException {
		Connection conn = null;
		int retVal = 0;
		try {
			conn = DataEngine.getEmbeddedConnection();
			retVal = IncrementalPeer.doRemoveAllFromScheduledTask(st, conn);
			conn.commit();
		} catch (SQLException sqle) {
			throw new OMException(lookupStrings[1], sqle);
		} finally {
			closeConnection(conn);
		}
		return retVal;
	}
	
	/**
	 * Two markers carry the task UUID halves. The return value is the number of rows the update
	 * reached, 0 when none referenced the task.
	 */
	public static int doRemoveAllFromScheduledTask(ScheduledTask st, Connection conn) throws OMException {
		PreparedStatement ps = null;
		int retVal = 0;
		try {
			ps = Peer.prepareSelectStatement(conn, SET_SCHEDULED_TASK_ID_NULL_STATEMENT);
			ps.setLong(1, st.getScheduledTaskID().getMostSignificantBits());
			ps.setLong(2, st.getScheduledTaskID().getLeastSignificantBits());
			retVal = ps.executeUpdate();
		}catch (SQLException sqle){
			throw new OMException(lookupStrings[65], sqle);
		}finally {
			closePreparedStmt(ps);
		}
		return retVal;
	}
	
	/**
	 * Opens an embedded connection per call and closes it in finally; a SQLException here is
	 * wrapped with lookupStrings[1].
	 */
	public static long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice) throws OMException {
		long number = 0;
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			number = IncrementalPeer.doCountAllSetBaseDevice(set, baseDevice, conn);
		} catch (SQLException sqle) {
			throw new OMException(lookupStrings[1], sqle);
		} finally {
			closeConnection(conn);
		}
		return number;
	}
	
	/**
	 * Four markers: set id, device path, host high, host low. Only the first column of the first
	 * row is read.
	 */
	public static long doCountAllSetBaseDevice(Set set, BaseDevice baseDevice, Connection conn) throws OMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		
		try {
			ps = prepareSelectStatement(conn, SELECT_COUNT_BY_PARTITION_STATEMENT);
			ps.setLong(1, set.getSetID());
			ps.setString(2, baseDevice.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			
			rs = ps.executeQuery();
			// No row leaves count at its starting value of 0.
			if(rs.next()){
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new OMException(lookupStrings[16], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return count;
	}
	
	/**
	 * rs2Obj calls this once per mapped row, so each call opens and closes its own embedded
	 * connection.
	 */
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalID) throws OMException
	{
		Connection conn = null;
		long count = 0;
		
		try {
			conn = DataEngine.getEmbeddedConnection();
			count = doCountAllSetBaseDeviceByIncremental(set, baseDevice, incrementalID, conn);
		} catch(SQLException sqle){
			throw new OMException(lookupStrings[1], sqle);
		} finally {
			closeConnection(conn);
		}
		return count;
	}
	
	/**
	 * The same four markers as doCountAllSetBaseDevice plus the incremental id as marker 5; it
	 * returns 0 when the query yields no row.
	 */
	public static long doCountAllSetBaseDeviceByIncremental(Set set, BaseDevice baseDevice, long incrementalID, Connection conn) throws OMException{
		PreparedStatement ps = null;
		ResultSet rs = null;
		long count = 0;
		
		try {
			ps = prepareSelectStatement(conn, SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL);
			ps.setLong(1, set.getSetID());
			ps.setString(2, baseDevice.getDevicePath());
			ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
			ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
			ps.setLong(5, incrementalID);
			
			rs = ps.executeQuery();
			if(rs.next()){
				count = rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new OMException(lookupStrings[16], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return count;
	}
	
	/**
	 * Creates a new IncrementalGroup. The ID of this incremental group
	 * will be positioned at <code>doGetLastSet(set)+1</code>, or 0 when
	 * the set has no incrementals yet.
	 * @param set
	 * @return
	 * @throws OMException
	 */
	public static IncrementalGroup startNewIncrementalGroup(Set set) throws OMException {
		// Worked example: if doGetLastSet reads 4, the new group gets id 5. If the set has no
		// incrementals, the not-found exception is caught and the id is 0. Other OMExceptions
		// propagate to the caller.
		long lastSet = -1L;
		long newSet = -1L;
		
		try{
			lastSet = IncrementalPeer.doGetLastSet(set);
			newSet = lastSet+1;
		}catch(OMNotFoundException omnfe){
			newSet = 0;
		}
		
		return new IncrementalGroup(newSet);
	}
	
	/**
	 * Fetches at most MAX_SUPPORTED_PARTITIONS rows whose incremental id equals groupID in this
	 * set and host. Each row is added to the group in the order the Records iterate.
	 */
	public static IncrementalGroup getIncrementalGroup(Set set, Long groupID) throws OMException, OMNotFoundException {
		IncrementalGroup ig = new IncrementalGroup(groupID);
		Records rs = null;
		rs = IncrementalPeer.doGetGroupSetByID(set, groupID, MAX_SUPPORTED_PARTITIONS);
		// Each element is the Incremental built for one row, since newObject and rs2Obj produce
		// Incrementals.
		for(Incremental inc : (Iterable<Incremental>) rs){
			ig.addIncremental(inc);
		}
		
		
		return ig;
	}
	
	/**
	 * Runs the unset-all text on its own embedded connection, then passes the connection to
	 * commitAndCloseConnection in finally. A SQLException here is wrapped with lookupStrings[68].
	 */
	@SuppressWarnings("unused")
	protected static void doUnsetAllDeletedFlags() throws OMException{
		Connection conn = null;
		
		try{
			conn = DataEngine.getEmbeddedConnection();
			doUnsetAllDeletedFlags(conn);
		} catch(SQLException sqle){
			throw new OMException(IncrementalPeer.lookupStrings[68], sqle);
		} finally {
			IncrementalPeer.commitAndCloseConnection(conn);
		}
	}
	
	/**
	 * Prepares the text through Peer.prepareStatement and runs it with no bound values; the update
	 * count is not used.
	 */
	protected static void doUnsetAllDeletedFlags(Connection conn) throws OMException{
		PreparedStatement ps = null;
		
		try{
			ps = Peer.prepareStatement(conn, UNSET_ALL_DELETED_FLAGS_STATMENT);
			ps.executeUpdate();
		}catch (SQLException sqle){
			throw new OMException(IncrementalPeer.lookupStrings[66], sqle);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Seventy entries, filled once by the static block below and read everywhere else by fixed
	 * position. Moving an entry changes the text of every lookupStrings[n] use that refers to it.
	 */
	private static final String[] lookupStrings;
	static {
		String[] strings;
		int index, state;
		String encoded;
		// Index 0 and state -1 send the first pass to the default case.
		encoded = "";strings = new String[70];index = 0;state = -1;
		decodeStrings:
		while(true){
			// A state machine that fills the array in index order. Default writes entry 0 and
			// moves to index 1 and state 0; each case k writes entry k+1 and moves to index k+2
			// and state k+1. Trace: default writes [0], case 0 writes [1], case 1 writes [2], and
			// so on until case 67 writes [68].
			switch(state){
				case 0: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 2;state = 1;break;
				case 1: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 3;state = 2;break;
				case 2: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 4;state = 3;break;
				case 3: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 5;state = 4;break;
				case 4: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 6;state = 5;break;
				case 5: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 7;state = 6;break;
				case 6: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 8;state = 7;break;
				case 7: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 9;state = 8;break;
				case 8: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 10;state = 9;break;
				case 9: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 11;state = 10;break;
				case 10: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 12;state = 11;break;
				case 11: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 13;state = 12;break;
				case 12: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 14;state = 13;break;
				case 13: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 15;state = 14;break;
				case 14: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 16;state = 15;break;
				case 15: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 17;state = 16;break;
				case 16: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 18;state = 17;break;
				case 17: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 19;state = 18;break;
				case 18: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 20;state = 19;break;
				case 19: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 21;state = 20;break;
				case 20: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 22;state = 21;break;
				case 21: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 23;state = 22;break;
				case 22: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 24;state = 23;break;
				case 23: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 25;state = 24;break;
				case 24: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 26;state = 25;break;
				case 25: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 27;state = 26;break;
				case 26: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 28;state = 27;break;
				case 27: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 29;state = 28;break;
				case 28: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 30;state = 29;break;
				case 29: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 31;state = 30;break;
				case 30: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 32;state = 31;break;
				case 31: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 33;state = 32;break;
				case 32: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 34;state = 33;break;
				case 33: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 35;state = 34;break;
				case 34: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 36;state = 35;break;
				case 35: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 37;state = 36;break;
				case 36: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 38;state = 37;break;
				case 37: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 39;state = 38;break;
				case 38: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 40;state = 39;break;
				case 39: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 41;state = 40;break;
				case 40: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 42;state = 41;break;
				case 41: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 43;state = 42;break;
				case 42: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 44;state = 43;break;
				case 43: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 45;state = 44;break;
				case 44: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 46;state = 45;break;
				case 45: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 47;state = 46;break;
				case 46: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 48;state = 47;break;
				case 47: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 49;state = 48;break;
				case 48: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 50;state = 49;break;
				case 49: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 51;state = 50;break;
				case 50: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 52;state = 51;break;
				case 51: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 53;state = 52;break;
				case 52: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 54;state = 53;break;
				case 53: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 55;state = 54;break;
				case 54: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 56;state = 55;break;
				case 55: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 57;state = 56;break;
				case 56: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 58;state = 57;break;
				case 57: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 59;state = 58;break;
				case 58: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 60;state = 59;break;
				case 59: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 61;state = 60;break;
				case 60: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 62;state = 61;break;
				case 61: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 63;state = 62;break;
				case 62: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 64;state = 63;break;
				case 63: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 65;state = 64;break;
				case 64: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 66;state = 65;break;
				case 65: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 67;state = 66;break;
				case 66: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 68;state = 67;break;
				case 67: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 69;state = 68;break;
				// The last case writes entry 69 and leaves through the labelled break, the only
				// exit from this loop.
				case 68: strings[index] = decodeChars(flipLeadingCase(encoded));break decodeStrings;
				// Reached only on the first pass, while state is still -1.
				default: strings[index] = decodeChars(flipLeadingCase(encoded));encoded = "";index = 1;state = 0;break;
			}
			// continue just restarts the loop; each pass writes exactly one entry.
			continue;
		}
		// Published only after all 70 entries are written, and before setup() reads it at the end
		// of this block.
		lookupStrings = strings;
		logger = Logger.getLogger(IncrementalPeer.class.getName());
		
		// A second state machine. Default writes TABLE_NAME and moves to state 0, then states 0 to
		// 9 write the ten *_COL names in declaration order. State 9 ends the loop with its
		// labelled break.
		encoded = "";state = -1;
		decodeColumns:
		while(true){
			switch(state){
				case 0: INCREMENTAL_ID_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 1;break;
				case 1: SET_ID_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 2;break;
				case 2: DEVICE_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 3;break;
				case 3: HOST_ID_MOST_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 4;break;
				case 4: HOST_ID_LEAST_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 5;break;
				case 5: TIME_INCREMENTAL_CREATED_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 6;break;
				case 6: FLAGS_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 7;break;
				case 7: DIRTY_BYTES_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 8;break;
				case 8: SCHEDULED_TASK_ID_MOST_COL = decodeChars(flipLeadingCase(encoded));encoded = "";state = 9;break;
				// The last column name is written without resetting encoded, since the loop ends
				// here.
				case 9: SCHEDULED_TASK_ID_LEAST_COL = decodeChars(flipLeadingCase(encoded));break decodeColumns;
				default: TABLE_NAME = decodeChars(flipLeadingCase(encoded));encoded = "";state = 0;break;
			}
			continue;
		}
		// Derives each qualified name as TABLE_NAME followed directly by its *_COL name. It then
		// sets the counts and statement fields to the values their declarations already gave, and
		// only then calls setup(), which needs both the lookup table and every name assigned in
		// this block.
		INCREMENTAL_ID = TABLE_NAME+""+INCREMENTAL_ID_COL;SET_ID = TABLE_NAME+""+SET_ID_COL;DEVICE = TABLE_NAME+""+DEVICE_COL;HOST_ID_MOST = TABLE_NAME+""+HOST_ID_MOST_COL;HOST_ID_LEAST = TABLE_NAME+""+HOST_ID_LEAST_COL;TIME_INCREMENTAL_CREATED = TABLE_NAME+""+TIME_INCREMENTAL_CREATED_COL;FLAGS = TABLE_NAME+""+FLAGS_COL;DIRTY_BYTES = TABLE_NAME+""+DIRTY_BYTES_COL;SCHEDULED_TASK_ID_MOST = TABLE_NAME+""+SCHEDULED_TASK_ID_MOST_COL;SCHEDULED_TASK_ID_LEAST = TABLE_NAME+""+SCHEDULED_TASK_ID_LEAST_COL;numColumns = 5;COLUMNS = null;WHERE_CLAUSE = null;SELECT_PK_WHERE_CLAUSE = null;SELECT_PK_INCLUDE_DELETED_WHERE_CLAUSE = null;DELETE_PK_WHERE_CLAUSE = null;INSERT_STATEMENT = null;UPDATE_STATEMENT = null;DELETE_STATEMENT = null;SELECT_STATEMENT = null;SELECT_STATMENT_COUNT = null;SELECT_PK_STATEMENT = null;SELECT_PK_INCLUDE_DELETED_STATEMENT = null;SELECT_ALL_PARTITION_SET_ID_STATEMENT = null;SELECT_ALL_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;SELECT_ALL_PARTITION_SET_ID_SCHEDULED_TASK_STATEMENT = null;SELECT_ALL_BY_PARTITION_STATEMENT = null;SELECT_COUNT_BY_PARTITION_STATEMENT = null;SELECT_COUNT_BY_PARTITION_STATEMENT_BY_INCREMENTAL = null;SELECT_ALL_BY_SET_ID_STATEMENT = null;DELETE_ALL_SET_STATEMENT = null;SELECT_LAST_PARTITION_SET_ID_STATEMENT = null;SELECT_LAST_SET_ID_STATEMENT = null;SELECT_GROUP_STATEMENT = null;SELECT_LAST_FINISHED_PARTITION_SET_ID_STATEMENT = null;SELECT_FIRST_PARTITION_SET_ID_STATEMENT = null;SELECT_NEXT_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;SELECT_PREVIOUS_INCREMENTAL_PARTITION_SET_ID_STATEMENT = null;SET_INCREMENTAL_FLAGS_STATEMENT = null;UNSET_INCREMENTAL_FLAGS_STATEMENT = null;SET_SCHEDULED_TASK_ID_NULL_STATEMENT = null;MAX_SUPPORTED_PARTITIONS = 64;setup();
	}

	/**
	 * Returns the characters of string and changes only a one-character input, whose single char
	 * is XORed with 0x11; for example, code 0x41 becomes 0x50. Empty input, and input of two or
	 * more chars, comes back unchanged.
	 */
	private static char[] flipLeadingCase(String string)
	{
		char[] chars;
		int length;
		
		chars = string.toCharArray();
		length = chars.length;
		
		// Length 0 returns the empty array at once, so chars[0] is touched only when exactly one
		// char exists.
		if(length < 2){
			if(length==0){
				return chars;
			}
			// XOR with 0x11 flips two low bits; applying it twice restores the original char.
			chars[0] = (char)(((int)chars[0])^0x11);
		}		
		return chars;
	}
	
	/**
	 * XORs each char of the given array in place, so the caller's array is modified rather than
	 * copied. Example: remainders 0 to 4 use 57, 20, 82, 98 and 17, so position 7 uses 82 and
	 * position 10 uses 57.
	 */
	private static String decodeChars(char[] charArray)
	{
		char[] chars;
		int i, l;
		
		chars = charArray;
		i = 0;
		l = chars.length;
		
		// each character is XORed with a key that repeats every five positions
		while(l > i){
			// The XOR works on the char's int value and is cast back. All five key values are
			// below 128, so only the low seven bits of each char can change.
			chars[i] = (char)(((int)chars[i])^(((i%5)==0)?57:((i%5)==1)?20:((i%5)==2)?82:((i%5)==3)?98:17));
			i = i + 1;
		}
		// intern() returns the pooled instance, so equal decoded texts share one String object.
		return (new String(chars)).intern();
	}

}
