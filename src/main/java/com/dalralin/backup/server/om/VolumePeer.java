/*
 * Maps volume rows to Volume objects and back through JDBC, building on Peer's generic select,
 * insert and update machinery. A static setup step assembles the SQL statements once from the
 * string table and the column names. The static initializers must run in their textual order,
 * because each statement needs the strings and names to be set before it is built. The public
 * static finders follow one pattern: an overload without a Connection opens the embedded
 * connection, delegates to the overload that takes one, and then closes it. The usage, sync and
 * sum calls commit on close instead. Rows become objects in rs2Obj, and objects become statement
 * parameters in obj2Statement and psSetPK.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Instances carry no state of their own; setup and the finders create throwaway instances so
 * Peer's helpers can call the instance hooks newObject, rs2Obj and obj2Statement.
 */
public class VolumePeer extends Peer {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds 59 entries filled by the static block below; indexes 0 to 58 are used throughout, both
	 * inside statement text and as log and exception messages.
	 */
	private static final String[] STRINGS = new String[59];

	static {
		// Decode the string table
		for (int i = 0; i < STRINGS.length; i++) {
			// Each slot passes through prepareChars and then decode; this must finish before the
			// column-name initializers and setup read STRINGS, which Java guarantees by running
			// static initializers in source order.
			STRINGS[i] = decode(prepareChars(""));
		}
	}

	/**
	 * Assigned in the second static block just before setup runs; the finders call
	 * logger.isDebugEnabled without a null check, so they rely on class initialization having
	 * completed.
	 */
	private static Logger logger = null;
	/**
	 * Bare table and column names; the _COL forms are the labels that rs2Obj and the other readers
	 * pass to the ResultSet getters.
	 */
	protected static String TABLE_NAME = decode(prepareChars(""));
	protected static String VOLUME_NAME_COL = decode(prepareChars(""));
	protected static String VOLUME_ID_MOST_COL = decode(prepareChars(""));
	protected static String VOLUME_ID_LEAST_COL = decode(prepareChars(""));
	protected static String QUOTA_COL = decode(prepareChars(""));
	protected static String DISK_USAGE_COL = decode(prepareChars(""));
	protected static String MAX_LINUX_HOSTS_COL = decode(prepareChars(""));
	protected static String MAX_LINUX_CP_HOSTS_COL = decode(prepareChars(""));
	protected static String MAX_WINDOWS_HOSTS_COL = decode(prepareChars(""));
	protected static String MAX_CDP_FOR_MYSQL_ADDONS_COL = decode(prepareChars(""));
	protected static String MAX_ARCHIVING_ADDONS_COL = decode(prepareChars(""));
	protected static String STORAGE_POOL_ID_MOST_COL = decode(prepareChars(""));
	protected static String STORAGE_POOL_ID_LEAST_COL = decode(prepareChars(""));
	protected static String FLAGS_COL = decode(prepareChars(""));
	/**
	 * Table-qualified names built from TABLE_NAME and the bare column name, used inside
	 * statements; the concatenation happens once at class load, so changing TABLE_NAME later does
	 * not update them.
	 */
	protected static String VOLUME_NAME = TABLE_NAME + "" + VOLUME_NAME_COL;
	protected static String VOLUME_ID_MOST = TABLE_NAME + "" + VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST = TABLE_NAME + "" + VOLUME_ID_LEAST_COL;
	protected static String QUOTA = TABLE_NAME + "" + QUOTA_COL;
	protected static String DISK_USAGE = TABLE_NAME + "" + DISK_USAGE_COL;
	protected static String MAX_LINUX_HOSTS = TABLE_NAME + "" + MAX_LINUX_HOSTS_COL;
	protected static String MAX_LINUX_CP_HOSTS = TABLE_NAME + "" + MAX_LINUX_CP_HOSTS_COL;
	protected static String MAX_WINDOWS_HOSTS = TABLE_NAME + "" + MAX_WINDOWS_HOSTS_COL;
	protected static String MAX_CDP_FOR_MYSQL_ADDONS = TABLE_NAME + "" + MAX_CDP_FOR_MYSQL_ADDONS_COL;
	protected static String MAX_ARCHIVING_ADDONS = TABLE_NAME + "" + MAX_ARCHIVING_ADDONS_COL;
	protected static String STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
	protected static String STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
	protected static String FLAGS = TABLE_NAME + "" + FLAGS_COL;
	/**
	 * Counts the entries setup puts into COLUMNS, indexes 0 to 10; the two volume ID columns are
	 * not among them, even though the insert statement lists them.
	 */
	protected static int numColumns = 11;
	
	protected static String[] COLUMNS = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
	protected static String SELECT_ALL_STORAGE_POOL_ID_STATEMENT = null;
	protected static String SELECT_VOLUME_NAME_STATEMENT = null;
	protected static String SELECT_ALL_BY_USER_STATEMENT = null;
	protected static String LOAD_USAGE_AND_QUOTA_STATEMENT = null;
	protected static String CHANGE_USAGE_STATEMENT = null;
	protected static String SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = null;
	protected static String SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = null;
	protected static String CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = null;
	/**
	 * Starts as an empty string rather than null and is replaced by setup; doGetByVolumesFilter
	 * uses it as the start of each filtered query.
	 */
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT = "";

	static {
		logger = Logger.getLogger(VolumePeer.class.getName());
		// Runs once per class load; every statement field above stays null, or empty, until it
		// returns.
		setup();
	}

	/**
	 * Builds the column list and every statement string. UPDATE, DELETE and the primary-key select
	 * come from Peer helpers given a fresh instance; the rest are concatenated here from STRINGS
	 * and the qualified and bare names. SELECT_STATEMENT must be set before the ordered,
	 * storage-pool and per-user selects copy it.
	 */
	protected static void setup() {
		VolumePeer peer = new VolumePeer();
		COLUMNS = new String[numColumns];
		COLUMNS[0] = VOLUME_NAME;
		COLUMNS[1] = QUOTA;
		COLUMNS[2] = DISK_USAGE;
		COLUMNS[3] = MAX_LINUX_HOSTS;
		COLUMNS[4] = MAX_LINUX_CP_HOSTS;
		COLUMNS[5] = MAX_WINDOWS_HOSTS;
		COLUMNS[6] = MAX_CDP_FOR_MYSQL_ADDONS;
		COLUMNS[7] = MAX_ARCHIVING_ADDONS;
		COLUMNS[8] = STORAGE_POOL_ID_MOST;
		COLUMNS[9] = STORAGE_POOL_ID_LEAST;
		COLUMNS[10] = FLAGS;
		WHERE_CLAUSE = initWhereClause();
		SELECT_PK_WHERE_CLAUSE =  initSelectPKWhereClause();
		UPDATE_STATEMENT = initUpdateStatement(peer);
		DELETE_STATEMENT = initDeleteStatement(peer);
		SELECT_STATEMENT = STRINGS[28] + TABLE_NAME;
		// Lists the eleven data columns in COLUMNS order and then the two volume ID columns,
		// giving thirteen positions that obj2Statement fills in the same order; adding a column
		// means changing both places together.
		INSERT_STATEMENT = STRINGS[37] + TABLE_NAME + STRINGS[35] + VOLUME_NAME + STRINGS[24] + QUOTA + STRINGS[24] + DISK_USAGE + STRINGS[24] + MAX_LINUX_HOSTS + STRINGS[24] + MAX_LINUX_CP_HOSTS + STRINGS[24] + MAX_WINDOWS_HOSTS + STRINGS[24] + MAX_CDP_FOR_MYSQL_ADDONS + STRINGS[24] + MAX_ARCHIVING_ADDONS + STRINGS[24]
				+ STORAGE_POOL_ID_MOST + STRINGS[24] + STORAGE_POOL_ID_LEAST + STRINGS[24] + FLAGS + STRINGS[24] + VOLUME_ID_MOST + STRINGS[24] + VOLUME_ID_LEAST + STRINGS[22];
		SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// Extends SELECT_STATEMENT with a fragment and VOLUME_NAME; doGetAllOrderByName runs it
		// with no parameters.
		SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT + " " + STRINGS[38] + VOLUME_NAME + "";
		// Pairs each StoragePoolPeer ID column with this table's matching column and ends with
		// VOLUME_NAME; doGetByStoragePool binds parameters 1 and 2 with the pool ID's most and
		// least significant bits, so the text must take exactly two parameters in that order.
		StringBuffer selectAllStoragePoolIDStatementBuff = new StringBuffer(SELECT_STATEMENT);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[17]);
		selectAllStoragePoolIDStatementBuff.append(StoragePoolPeer.TABLE_NAME);
		selectAllStoragePoolIDStatementBuff.append(" ");
		selectAllStoragePoolIDStatementBuff.append(STRINGS[18]);
		selectAllStoragePoolIDStatementBuff.append(STORAGE_POOL_ID_MOST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[15]);
		selectAllStoragePoolIDStatementBuff.append(STORAGE_POOL_ID_LEAST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[31]);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[39]);
		selectAllStoragePoolIDStatementBuff.append(StoragePoolPeer.STORAGE_POOL_ID_MOST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[33]);
		selectAllStoragePoolIDStatementBuff.append(STORAGE_POOL_ID_MOST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[39]);
		selectAllStoragePoolIDStatementBuff.append(StoragePoolPeer.STORAGE_POOL_ID_LEAST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[33]);
		selectAllStoragePoolIDStatementBuff.append(STORAGE_POOL_ID_LEAST);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[10]);
		selectAllStoragePoolIDStatementBuff.append(VOLUME_NAME);
		selectAllStoragePoolIDStatementBuff.append(STRINGS[25]);
		SELECT_ALL_STORAGE_POOL_ID_STATEMENT = selectAllStoragePoolIDStatementBuff.toString();
		// Takes one parameter, the volume name, which doGetByVolumeName binds.
		SELECT_VOLUME_NAME_STATEMENT = STRINGS[28] + TABLE_NAME + STRINGS[21] + VOLUME_NAME + STRINGS[27];
		// Same shape as the storage-pool select but joined through UserVolumePermissionsPeer;
		// parameters 1 and 2 are the user ID halves bound in doGetAllByUser.
		StringBuffer selectAllByUserBuff = new StringBuffer(SELECT_STATEMENT);
		selectAllByUserBuff.append(STRINGS[17]);
		selectAllByUserBuff.append(UserVolumePermissionsPeer.TABLE_NAME);
		selectAllByUserBuff.append(" ");
		selectAllByUserBuff.append(STRINGS[18]);
		selectAllByUserBuff.append(UserVolumePermissionsPeer.USER_ID_MOST);
		selectAllByUserBuff.append(STRINGS[15]);
		selectAllByUserBuff.append(UserVolumePermissionsPeer.USER_ID_LEAST);
		selectAllByUserBuff.append(STRINGS[31]);
		selectAllByUserBuff.append(STRINGS[39]);
		selectAllByUserBuff.append(UserVolumePermissionsPeer.VOLUME_ID_MOST);
		selectAllByUserBuff.append(STRINGS[33]);
		selectAllByUserBuff.append(VOLUME_ID_MOST);
		selectAllByUserBuff.append(STRINGS[39]);
		selectAllByUserBuff.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST);
		selectAllByUserBuff.append(STRINGS[33]);
		selectAllByUserBuff.append(VOLUME_ID_LEAST);
		selectAllByUserBuff.append(STRINGS[10]);
		selectAllByUserBuff.append(VOLUME_NAME);
		selectAllByUserBuff.append(STRINGS[25]);
		SELECT_ALL_BY_USER_STATEMENT = selectAllByUserBuff.toString();
		
		// Names the bare DISK_USAGE_COL and QUOTA_COL because doLoadUsageAndQuota reads the result
		// by those labels; the parameters are the volume ID halves.
		StringBuffer loadUsageAndQuotaBuff = new StringBuffer(STRINGS[32]);
		loadUsageAndQuotaBuff.append(DISK_USAGE_COL);
		loadUsageAndQuotaBuff.append(STRINGS[24]);
		loadUsageAndQuotaBuff.append(QUOTA_COL);
		loadUsageAndQuotaBuff.append(STRINGS[13]);
		loadUsageAndQuotaBuff.append(TABLE_NAME);
		loadUsageAndQuotaBuff.append(STRINGS[21]);
		loadUsageAndQuotaBuff.append(VOLUME_ID_MOST);
		loadUsageAndQuotaBuff.append(STRINGS[15]);
		loadUsageAndQuotaBuff.append(VOLUME_ID_LEAST);
		loadUsageAndQuotaBuff.append(STRINGS[11]);
		LOAD_USAGE_AND_QUOTA_STATEMENT = loadUsageAndQuotaBuff.toString();
		
		// Parameter 1 is the usage value from doChangeUsage, followed by the volume ID halves; the
		// disk usage column appears twice in the text.
		StringBuffer changeUsageBuff = new StringBuffer(STRINGS[26]);
		changeUsageBuff.append(TABLE_NAME);
		changeUsageBuff.append(STRINGS[23]);
		changeUsageBuff.append(DISK_USAGE_COL);
		changeUsageBuff.append(STRINGS[33]);
		changeUsageBuff.append(DISK_USAGE_COL);
		changeUsageBuff.append(STRINGS[29]);
		changeUsageBuff.append(STRINGS[19]);
		changeUsageBuff.append(VOLUME_ID_MOST);
		changeUsageBuff.append(STRINGS[15]);
		changeUsageBuff.append(VOLUME_ID_LEAST);
		changeUsageBuff.append(STRINGS[11]);
		CHANGE_USAGE_STATEMENT = changeUsageBuff.toString();
		
		// Places a pair of ID columns three times, twice from HostPeer and once from this table;
		// doSyncDiskUsageWithHosts binds the same volume ID to all three pairs, giving six
		// parameters.
		StringBuffer syncDiskUsageWithHostsBuff = new StringBuffer(STRINGS[26]);
		syncDiskUsageWithHostsBuff.append(TABLE_NAME);
		syncDiskUsageWithHostsBuff.append(STRINGS[23]);
		syncDiskUsageWithHostsBuff.append(DISK_USAGE_COL);
		syncDiskUsageWithHostsBuff.append(STRINGS[33]);
		syncDiskUsageWithHostsBuff.append(STRINGS[14]);
		syncDiskUsageWithHostsBuff.append(HostPeer.DISK_USAGE_COL);
		syncDiskUsageWithHostsBuff.append(STRINGS[12]);
		syncDiskUsageWithHostsBuff.append(HostPeer.TABLE_NAME);
		syncDiskUsageWithHostsBuff.append(STRINGS[19]);
		syncDiskUsageWithHostsBuff.append(HostPeer.VOLUME_ID_MOST);
		syncDiskUsageWithHostsBuff.append(STRINGS[15]);
		syncDiskUsageWithHostsBuff.append(HostPeer.VOLUME_ID_LEAST);
		syncDiskUsageWithHostsBuff.append(STRINGS[11]);
		syncDiskUsageWithHostsBuff.append("");
		syncDiskUsageWithHostsBuff.append(STRINGS[19]);
		syncDiskUsageWithHostsBuff.append(VOLUME_ID_MOST);
		syncDiskUsageWithHostsBuff.append(STRINGS[15]);
		syncDiskUsageWithHostsBuff.append(VOLUME_ID_LEAST);
		syncDiskUsageWithHostsBuff.append(STRINGS[15]);
		syncDiskUsageWithHostsBuff.append(STRINGS[14]);
		syncDiskUsageWithHostsBuff.append(HostPeer.DISK_USAGE_COL);
		syncDiskUsageWithHostsBuff.append(STRINGS[12]);
		syncDiskUsageWithHostsBuff.append(HostPeer.TABLE_NAME);
		syncDiskUsageWithHostsBuff.append(STRINGS[19]);
		syncDiskUsageWithHostsBuff.append(HostPeer.VOLUME_ID_MOST);
		syncDiskUsageWithHostsBuff.append(STRINGS[15]);
		syncDiskUsageWithHostsBuff.append(HostPeer.VOLUME_ID_LEAST);
		syncDiskUsageWithHostsBuff.append(STRINGS[11]);
		syncDiskUsageWithHostsBuff.append("");
		syncDiskUsageWithHostsBuff.append(STRINGS[36]);
		SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT = syncDiskUsageWithHostsBuff.toString();
		
		// Takes no parameters and yields one column, which doSumDiskUsageAllVolumes reads by
		// position.
		StringBuffer sumDiskUsageAllVolumesBuff = new StringBuffer(STRINGS[40]);
		sumDiskUsageAllVolumesBuff.append(DISK_USAGE_COL);
		sumDiskUsageAllVolumesBuff.append(STRINGS[12]);
		sumDiskUsageAllVolumesBuff.append(TABLE_NAME);
		
		SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT = sumDiskUsageAllVolumesBuff.toString();
		
		// Works on FLAGS_COL and MAX_LINUX_CP_HOSTS_COL with no parameters;
		// doConvertMaxLinuxControlPanelHosts runs it.
		StringBuffer convertMaxLinuxControlPanelHostsBuff = new StringBuffer(STRINGS[26]);
		convertMaxLinuxControlPanelHostsBuff.append(TABLE_NAME);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[23]);
		convertMaxLinuxControlPanelHostsBuff.append(FLAGS_COL);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[20]+FLAGS_COL+STRINGS[24]+1+STRINGS[16]);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[24]);
		convertMaxLinuxControlPanelHostsBuff.append(MAX_LINUX_CP_HOSTS_COL);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[33]);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[30]);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[19]);
		convertMaxLinuxControlPanelHostsBuff.append(MAX_LINUX_CP_HOSTS);
		convertMaxLinuxControlPanelHostsBuff.append(STRINGS[34]);
		CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT = convertMaxLinuxControlPanelHostsBuff.toString();
		
		// Names only the two qualified volume ID columns and the table; doGetByVolumesFilter
		// appends the joins, conditions and ordering, then loads each full volume with
		// SELECT_PK_STATEMENT.
		StringBuffer optimizedFilterSelectBuff = new StringBuffer(STRINGS[32]);
		optimizedFilterSelectBuff.append(VOLUME_ID_MOST).append("").append(VOLUME_ID_LEAST);
		optimizedFilterSelectBuff.append(STRINGS[13]).append(TABLE_NAME);
		OPTIMIZED_FILTER_SELECT_STATEMENT = optimizedFilterSelectBuff.toString();
	}

	/**
	 * Places the most significant ID column first and the least significant second, the order in
	 * which psSetPK and doGetByPKPS bind them as parameters 1 and 2.
	 */
	protected  static String initSelectPKWhereClause() {
		StringBuffer buff = new StringBuffer(STRINGS[18]);
		buff.append(VOLUME_ID_MOST);
		buff.append(STRINGS[43]);
		buff.append(STRINGS[39]);
		buff.append(VOLUME_ID_LEAST);
		buff.append(STRINGS[43]);
		buff.append("");
		return buff.toString();
	}

	/**
	 * Produces the same text as initSelectPKWhereClause; the two are kept as separate values
	 * returned by getWHERE_CLAUSE and getSELECT_PK_WHERE_CLAUSE.
	 */
	protected static String initWhereClause() {
		StringBuffer buff = new StringBuffer(STRINGS[18]);
		buff.append(VOLUME_ID_MOST);
		buff.append(STRINGS[43]);
		buff.append(STRINGS[39]);
		buff.append(VOLUME_ID_LEAST);
		buff.append(STRINGS[43]);
		buff.append("");
		return buff.toString();
	}

	/**
	 * Gives Peer's helpers a blank Volume whose ID stays null until rs2Obj sets it from a row.
	 */
	@Override
	protected BaseObject newObject() {
		return new Volume((UUID) null);
	}

	/**
	 * Opens the embedded connection, delegates, and closes the connection in finally; an
	 * SQLException from opening is wrapped in OMException, while OMNotFoundException from the
	 * delegate passes through unchanged.
	 */
	public static Records doGetAllOrderByName(int offset, int numRecords) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllOrderByName(connection,offset,numRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0],e);
		}finally{
			closeConnection(connection);
		}
	}
	/**
	 * Runs SELECT_ALL_ORDER_BY_NAME_STATEMENT with no parameters and lets _doMultipleSelect apply
	 * offset and numRecords, using a new VolumePeer for row mapping; only the statement is closed
	 * here, never the caller's connection.
	 */
	public static Records doGetAllOrderByName(Connection circuit, int offset, int numRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[2] + SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			}
			ps = Peer.prepareSelectStatement(circuit, SELECT_ALL_ORDER_BY_NAME_STATEMENT);
			records = _doMultipleSelect(new VolumePeer(), ps, offset, numRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[3], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Wraps the two-argument doGetByPK in a connection of its own, closing it whether the lookup
	 * succeeds or throws.
	 */
	public static Volume doGetByPK(UUID id) throws OMException, OMNotFoundException {
		Connection connection = null;
		Volume volume = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			volume = doGetByPK(id, connection);
			return volume;
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Prepares SELECT_PK_STATEMENT on the caller's connection and closes only that statement;
	 * doGetByPKPS does the binding and mapping.
	 */
	public static Volume doGetByPK(UUID id, Connection connection) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Volume volume = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[46] + SELECT_PK_STATEMENT);
			}
			ps = Peer.prepareSelectStatement(connection, SELECT_PK_STATEMENT);
			volume = doGetByPKPS(id, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[47], e);
		} finally {
			closePreparedStmt(ps);
		}
		return volume;
	}

	/**
	 * Binds the ID halves to parameters 1 and 2 and fills a new Volume through _doSelect. Because
	 * it only rebinds parameters, doGetByVolumesFilter reuses one prepared statement for many IDs.
	 * The id must not be null, since its bit getters are called unconditionally.
	 */
	private static Volume doGetByPKPS(UUID id, PreparedStatement ps) throws OMException, OMNotFoundException {
		Volume volume = new Volume(id);
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[49] + id.toString()+"");
		}
		try {
			ps.setLong(1, id.getMostSignificantBits());
			ps.setLong(2, id.getLeastSignificantBits());
			_doSelect(volume, ps);
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[48] + volume.getVolumeName());
			}
		} catch (SQLException e) {
			throw new OMException(STRINGS[50], e);
		}
		return volume;
	}

	/**
	 * Delegates with the pool's ID, so storagePool must not be null.
	 */
	public static Records doGetByStoragePool(StoragePool storagePool,int offset, int numRecords) throws OMException, OMNotFoundException {
		return doGetByStoragePool(storagePool.getStoragePoolID(),offset,numRecords);
	}

	/**
	 * Wraps the connection-taking overload in a connection of its own, closing it in finally.
	 */
	public static Records doGetByStoragePool(UUID storagePoolID,int offset, int numRecords) throws OMException,OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByStoragePool(storagePoolID, connection,offset,numRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Binds the pool ID halves and maps the rows through _doMultipleSelect, which applies offset
	 * and numRecords.
	 */
	public static Records doGetByStoragePool(UUID id, Connection connection,int offset, int numRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try {
			ps = Peer.prepareSelectStatement(connection, SELECT_ALL_STORAGE_POOL_ID_STATEMENT);
			ps.setLong(1, id.getMostSignificantBits());
			ps.setLong(2, id.getLeastSignificantBits());
			records = _doMultipleSelect(new VolumePeer(), ps, offset, numRecords);
		} catch (SQLException e) {
			throw new OMException(STRINGS[1], e);
		} finally {
			closePreparedStmt(ps);
		}
		return records;
	}

	public static Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		Connection connection = null;
		try {
			connection = DataEngine.getEmbeddedConnection();
			return doGetByVolumeName(volumeName, connection);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(connection);
		}
	}

	/**
	 * Starts from a Volume with a null ID; rs2Obj replaces it with the ID from the matched row, so
	 * the returned object carries the stored ID.
	 */
	public static Volume doGetByVolumeName(String volumeName,Connection connection) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Volume volume = new Volume((UUID) null);
		try {
			ps = Peer.prepareSelectStatement(connection, SELECT_VOLUME_NAME_STATEMENT);
			ps.setString(1, volumeName);
			_doSelect(volume, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[9], e);
		} finally {
			closePreparedStmt(ps);
		}
		return volume;
	}

	/**
	 * Fills all thirteen insert positions: the eleven data values in COLUMNS order, then the
	 * volume ID halves in positions 12 and 13. The volume's quota, storage pool and ID must be
	 * non-null, since each is dereferenced.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseVolume volume = (BaseVolume) obj;
		ps.setString(1, volume.getVolumeName());
		Quota quota = volume.getQuota();
		ps.setLong(2, quota.getQuota());
		ps.setLong(3, volume.getDiskUsage());
		ps.setInt(4, volume.getMaxLinuxTypeHosts());
		ps.setInt(5, 0); // The Linux control panel host limit is always written as 0
		ps.setInt(6, volume.getMaxWindowsTypeHosts());
		ps.setInt(7, volume.getMaxCdpForMySqlAddons());
		ps.setInt(8, volume.getMaxArchivingAddons());
		StoragePool pool = volume.getStoragePool();
		UUID storagePoolID = pool.getStoragePoolID();
		ps.setLong(9, storagePoolID.getMostSignificantBits());
		ps.setLong(10, storagePoolID.getLeastSignificantBits());
		ps.setInt(11, volume.getFlags());
		UUID volumeID = volume.getVolumeID();
		ps.setLong(12, volumeID.getMostSignificantBits());
		ps.setLong(13, volumeID.getLeastSignificantBits());
	}

	/**
	 * Reads every field by its bare column label, then looks up the storage pool with a separate
	 * StoragePoolPeer.doGetByPK call for each mapped row. If that lookup throws OMException or
	 * OMNotFoundException, the volume keeps a null pool rather than failing the row. The object is
	 * marked saved last, after all fields are set.
	 */
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseVolume volume = (BaseVolume) obj;
		Quota quota = new Quota();
		volume.setVolumeName(rs.getString(VOLUME_NAME_COL));
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[58] + rs.getString(VOLUME_NAME_COL));
		}
		quota.setQuota(rs.getLong(QUOTA_COL));
		volume.setQuota(quota);
		volume.setDiskUsage(rs.getLong(DISK_USAGE_COL));
		volume.setMaxLinuxTypeHosts(rs.getInt(MAX_LINUX_HOSTS_COL));
		volume.setMaxWindowsTypeHosts(rs.getInt(MAX_WINDOWS_HOSTS_COL));
		volume.setMaxCdpForMySqlAddons(rs.getInt(MAX_CDP_FOR_MYSQL_ADDONS_COL));
		volume.setMaxArchivingAddons(rs.getInt(MAX_ARCHIVING_ADDONS_COL));
		volume.setVolumeID(new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL)));
		long storageID_MSB = rs.getLong(STORAGE_POOL_ID_MOST_COL);
		long storageID_LSB = rs.getLong(STORAGE_POOL_ID_LEAST_COL);
		UUID storageID = new UUID(storageID_MSB, storageID_LSB);
		StoragePool pool = null;
		try {
			pool = StoragePoolPeer.doGetByPK(storageID);
		} catch (OMException e) {
			pool = null;
		} catch (OMNotFoundException e) {
			pool = null;
		}
		volume.setStoragePool(pool);
		volume.setFlags(rs.getInt(FLAGS_COL));
		markObjectSaved(obj);
	}

	/**
	 * Binds the primary key as two longs, most significant first, matching the column order built
	 * in initSelectPKWhereClause.
	 */
	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseVolume volume = (BaseVolume) obj;
		ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
		ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
	}

	/**
	 * Returns the shared static array, so a caller that writes into it changes the column list for
	 * every VolumePeer.
	 */
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	/**
	 * DATABASE_NAME is not declared in this class, so this returns the inherited value.
	 */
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

	/**
	 * PRIMARYKEY is not declared in this class either, so this also returns the inherited value.
	 */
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
	 * Fills the statement through obj2Statement and runs it; the object is marked saved only after
	 * executeUpdate returns, so a failed insert leaves it unsaved and surfaces as OMException.
	 */
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		BaseVolume volume = (BaseVolume) obj;
		try {
			this.obj2Statement(volume, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(STRINGS[54], e);
		}
		markObjectSaved(obj);
	}
	
	/**
	 * Delegates with the user's ID, so user must not be null.
	 */
	public static Records doGetAllByUser(User user,int offset, int numRecords) throws OMException, OMNotFoundException {
		return doGetAllByUser(user.getUserID(),offset,numRecords);
	}
	public static Records doGetAllByUser(UUID userID,int offset, int numRecords) throws OMException, OMNotFoundException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			return doGetAllByUser(userID,connection,offset,numRecords);
		}catch(SQLException e){
			throw new OMException(STRINGS[0], e);
		}finally{
			closeConnection(connection);
		}
	}

	/**
	 * Binds the user ID halves as parameters 1 and 2 of SELECT_ALL_BY_USER_STATEMENT and maps the
	 * requested page of rows through _doMultipleSelect.
	 */
	public static Records doGetAllByUser(UUID userID,Connection connection, int offset, int numRecords) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Records records = null;
		try{
			ps = Peer.prepareSelectStatement(connection, SELECT_ALL_BY_USER_STATEMENT);
			ps.setLong(1, userID.getMostSignificantBits());
			ps.setLong(2, userID.getLeastSignificantBits());
			records = _doMultipleSelect(new VolumePeer(), ps, offset, numRecords);
		}catch(SQLException e){
			throw new OMException(STRINGS[53], e);
		}finally{
			closePreparedStmt(ps);
		}
		return records;
	}

	/**
	 * Unlike the read-only finders, closes through commitAndCloseConnection, which runs in finally
	 * even when the delegate throws.
	 */
	public static Volume doLoadUsageAndQuota(Volume volume) throws OMException, OMNotFoundException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			return doLoadUsageAndQuota(volume,connection);
		}catch(SQLException e){
			throw new OMException(STRINGS[4], e);
		}finally{
			commitAndCloseConnection(connection);
		}
	}
	/**
	 * Updates only the disk usage and quota of the given object, in place, and returns that same
	 * object; an empty result raises the not-found exception from Peer.getOMNFE and leaves the
	 * object unchanged.
	 */
	public static Volume doLoadUsageAndQuota(Volume volume, Connection circuit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareStatement(circuit, LOAD_USAGE_AND_QUOTA_STATEMENT);
			ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
			rs = ps.executeQuery();
			if (rs.next()) {
				volume.setDiskUsage(rs.getLong(DISK_USAGE_COL));
				long quota = rs.getLong(QUOTA_COL);
				volume.setQuota(new Quota(quota));
			}else{
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(STRINGS[6], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return volume;
	}
	
	/**
	 * Opens a connection, delegates, and commits and closes in finally, even when the update
	 * throws.
	 */
	public static void doChangeUsage(Volume volume,long usage) throws OMException, OMNotFoundException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			doChangeUsage(volume,usage,connection);
		}catch(SQLException e){
			throw new OMException(STRINGS[51], e);
		}finally{
			commitAndCloseConnection(connection);
		}
	}
	
	/**
	 * Sets parameter 1 to usage and parameters 2 and 3 to the volume ID halves; an update count
	 * below 1 means no row has that ID, which is reported as not found.
	 */
	public static void doChangeUsage(Volume volume,long usage,Connection circuit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareStatement(circuit,CHANGE_USAGE_STATEMENT);
			ps.setLong(1, usage);
			ps.setLong(2, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(3, volume.getVolumeID().getLeastSignificantBits());
			
			int updatedRows = ps.executeUpdate();
			if(updatedRows<1){
				throw Peer.getOMNFE();
			}
		}catch(SQLException e){
			throw new OMException(STRINGS[5], e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	/**
	 * Protected wrapper that opens a connection, delegates, and commits on close; the delegate
	 * below is public.
	 */
	protected static void doSyncDiskUsageWithHosts(Volume volume) throws OMException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			doSyncDiskUsageWithHosts(volume,connection);
		}catch(SQLException e){
			throw new OMException(STRINGS[45], e);
		}finally{
			commitAndCloseConnection(connection);
		}
	}
	
	/**
	 * Binds the same volume ID halves to all six parameters, since the statement contains the ID
	 * pair three times. The update count is not checked, so a missing volume raises nothing.
	 */
	public static void doSyncDiskUsageWithHosts(Volume volume, Connection circuit) throws OMException {
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareStatement(circuit, SYNC_DISK_USAGE_WITH_HOSTS_STATEMENT);
			ps.setLong(1, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(2, volume.getVolumeID().getLeastSignificantBits());
			
			ps.setLong(3, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(4, volume.getVolumeID().getLeastSignificantBits());
			
			ps.setLong(5, volume.getVolumeID().getMostSignificantBits());
			ps.setLong(6, volume.getVolumeID().getLeastSignificantBits());
			
			ps.executeUpdate();
		}catch(SQLException e){
			throw new OMException(STRINGS[41], e);
		}finally{
			closePreparedStmt(ps);
		}
	}

	/**
	 * Returns 0 when the query yields no row; the value comes from the delegate, and the
	 * connection is committed and closed afterwards.
	 */
	public static long doSumDiskUsageAllVolumes() throws OMException {
		Connection connection = null;
		long summary = 0;
		try{
			connection = DataEngine.getEmbeddedConnection();
			summary = doSumDiskUsageAllVolumes(connection);
		}catch(SQLException e){
			throw new OMException(STRINGS[7], e);
		}finally{
			commitAndCloseConnection(connection);
		}
		return summary;
	}
	
	/**
	 * Reads the single result column by position; JDBC getLong returns 0 for SQL NULL, so a NULL
	 * result also gives 0.
	 */
	protected static long doSumDiskUsageAllVolumes(Connection circuit) throws OMException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		long summary = 0;
		try{
			ps = Peer.prepareStatement(circuit, SUM_DISK_USAGE_ALL_VOLUMES_STATEMENT);
			rs = ps.executeQuery();
			if(rs.next()){
				summary = rs.getLong(1);
			}
		}catch(SQLException e){
			throw new OMException(STRINGS[52], e);
		}finally{
			closeResultSet(rs);
			closePreparedStmt(ps);	
		}
		return summary;
	}
	/**
	 * Commits explicitly before closeConnection, so nothing is committed if the delegate throws; a
	 * commit failure is wrapped like any other SQLException.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts() throws OMException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			doConvertMaxLinuxControlPanelHosts(connection);
			connection.commit();
		}catch(SQLException e){
			throw new OMException(STRINGS[44], e);
		}finally{
			closeConnection(connection);
		}
	}
	/**
	 * Uses execute rather than executeQuery or executeUpdate and ignores its result, so the kind
	 * of statement does not matter here.
	 */
	protected static void doConvertMaxLinuxControlPanelHosts(Connection circuit) throws OMException {
		PreparedStatement ps = null;
		try{
			ps = Peer.prepareSelectStatement(circuit, CONVERT_MAX_LINUX_CONTROL_PANEL_HOSTS_STATEMENT);
			ps.execute();
		}catch(SQLException e){
			throw new OMException(STRINGS[8], e);
		}finally{
			closePreparedStmt(ps);
		}
	}
	
	/**
	 * Wraps the connection-taking overload in a connection of its own, closing it in finally
	 * without a commit.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter volumesFilter,int offset, int limit) throws OMException, OMNotFoundException {
		Connection connection = null;
		try{
			connection = DataEngine.getEmbeddedConnection();
			return doGetByVolumesFilter(volumesFilter, connection,offset,limit);
		}catch(SQLException e){
			throw new OMException(STRINGS[42], e);
		}finally{
			closeConnection(connection);
		}
	}
	
	/**
	 * Builds the query text on each call: the base select, then the permissions table when a user
	 * is set, then a condition section when there is a filter string or a user, then the filter's
	 * order-by string. The user ID halves are written into the text as numbers rather than bound.
	 * Paging happens in Java: rs.absolute(offset + 1) jumps to the first wanted row, so offset 20
	 * lands on row 21. Both absolute and last need a scrollable result set.
	 */
	public static Records doGetByVolumesFilter(VolumesFilter volumesFilter,Connection circuit,int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		PreparedStatement detailsPS = null;
		Records records = new Records(10);
		ResultSet rs = null;
		// Checked only when the JVM runs with assertions enabled; otherwise bad values flow
		// straight into the paging below.
		assert(offset >= 0);
		assert(limit > 0);
		String filterString = volumesFilter.getFilterString();
		try {
			StringBuffer selectStatementBuff = new StringBuffer(OPTIMIZED_FILTER_SELECT_STATEMENT);
			if(volumesFilter.getUser()!=null){
				selectStatementBuff.append("").append(UserVolumePermissionsPeer.TABLE_NAME);
			}
			// The condition section opens only when there is a filter string, a user, or both;
			// with both, STRINGS[56] joins the filter to the user conditions, which pair each
			// permission ID column with the user's ID halves and then with this table's volume ID
			// columns.
			if (!(filterString.equals("") && volumesFilter.getUser() == null)) {
				selectStatementBuff.append(STRINGS[21]);
				if (!filterString.equals("")) {
					selectStatementBuff.append(filterString);
				}
				User userContext = null;
				if (volumesFilter.getUser() != null) {
					userContext = volumesFilter.getUser();
					if (!filterString.equals("")) {
						selectStatementBuff.append(STRINGS[56]);
					}
					selectStatementBuff.append(UserVolumePermissionsPeer.USER_ID_MOST).append(STRINGS[33]);
					selectStatementBuff.append(userContext.getUserID().getMostSignificantBits()).append(STRINGS[39]);
					selectStatementBuff.append(UserVolumePermissionsPeer.USER_ID_LEAST).append(STRINGS[33]);
					selectStatementBuff.append(userContext.getUserID().getLeastSignificantBits()).append(STRINGS[39]);
					selectStatementBuff.append(UserVolumePermissionsPeer.VOLUME_ID_MOST).append(STRINGS[33]);
					selectStatementBuff.append(VOLUME_ID_MOST).append(STRINGS[39]);
					selectStatementBuff.append(UserVolumePermissionsPeer.VOLUME_ID_LEAST).append(STRINGS[33]);
					selectStatementBuff.append(VOLUME_ID_LEAST);
					if (!filterString.equals("")) {
						selectStatementBuff.append("");
					}
				}
				selectStatementBuff.append("");
			}
			selectStatementBuff.append(volumesFilter.getOrderByString());
			if (logger.isDebugEnabled()) {
				logger.debug(STRINGS[57] + selectStatementBuff.toString() + "");
			}
			ps = Peer.prepareSelectStatement(circuit, selectStatementBuff.toString());
			// Prepared once and reused for every row, since doGetByPKPS only rebinds its two
			// parameters.
			detailsPS = Peer.prepareSelectStatement(circuit, SELECT_PK_STATEMENT);
			rs = ps.executeQuery();
			// absolute returns false when offset is past the last row, which is reported as not
			// found.
			if(rs.absolute(offset+1)){
				while (true) {
					// Checked before each read, so exactly limit records are kept when enough rows
					// load; rows that fail with OMNotFoundException are skipped, and later rows
					// take their place.
					if (records.size() == limit) {
						break;
					}
					long volume_id_most = rs.getLong(VOLUME_ID_MOST_COL);
					long volume_id_least = rs.getLong(VOLUME_ID_LEAST_COL);
					UUID volumeID = new UUID(volume_id_most, volume_id_least);
					try{
						records.add(doGetByPKPS(volumeID, detailsPS));
					}catch(OMNotFoundException e){
						// Skip rows whose volume cannot be loaded
					}
					if(!rs.next()){
						break;
					}
				}
				// Reached when every row from offset onward was skipped.
				if(records.size()==0){
					throw Peer.getOMNFE();
				}
				// The total is the last row number of the whole result, so it counts every
				// matching row, including those before offset and any skipped ones; 57 matching
				// rows give 57 whatever the offset or limit.
				rs.last();
				records.setTotalRecordsAvailable(rs.getRow());
			}else{
				throw Peer.getOMNFE();
			}
		} catch (SQLException e) {
			throw new OMException(STRINGS[55], e);
		} finally {
			// Runs on every outcome, including the not-found throws above, closing the result set
			// and both statements.
			closeResultSet(rs);
			closePreparedStmt(ps);
			closePreparedStmt(detailsPS);
		}
		return records;
	}

	// First step of the string table decoding: a single character gets an extra XOR
	private static char[] prepareChars(String s) {
		// Works on a fresh array from toCharArray, so the input string is untouched; only
		// one-character input gets the extra step, and other input passes through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0xe;
		}
		return chars;
	}

	// Second step of the string table decoding: XOR with a repeating five-value key
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 38;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 14;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal strings share one instance.
		return new String(chars).intern();
	}
}
