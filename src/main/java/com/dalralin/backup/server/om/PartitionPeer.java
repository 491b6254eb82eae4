/*
 * Maps partition rows to and from Partition objects over JDBC, offering lookups by primary key,
 * parent disk, host, flags, file-system type and user directories. A static block runs setup()
 * once at class load to assemble the column list and every SQL string from table-qualified column
 * names and the STRINGS table. Each query method prepares one of these strings, binds it by
 * parameter position and hands it to the inherited _doSelect or _doMultipleSelect; rs2Obj turns a
 * row, including its host columns, into a Partition. Each public lookup comes in a pair: one opens
 * an embedded connection, delegates to the overload taking a Connection, and closes it in finally.
 * The statement strings are shared static state, written by setup() and read by the query methods.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.util.CPUserDir;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Peer for partition rows; it inherits TABLE_NAME and the device columns (DEVICE_PATH,
 * HOST_ID_MOST and the rest) from BaseDevicePeer and adds the file-system type and parent device
 * path columns.
 */
public class PartitionPeer extends BaseDevicePeer
{
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(PartitionPeer.class.getName());
	/**
	 * Bare column names are what rs2Obj reads from the result set; FS_TYPE and PARENT_DEVICE_PATH
	 * below combine them with TABLE_NAME for use when building SQL.
	 */
	protected static String FS_TYPE_COL = decodeChars(toKeyedChars(""));
	protected static String PARENT_DEVICE_PATH_COL = decodeChars(toKeyedChars(""));
	protected static String FS_TYPE = TABLE_NAME + "" + FS_TYPE_COL;
	protected static String PARENT_DEVICE_PATH = TABLE_NAME + "" + PARENT_DEVICE_PATH_COL;
	/**
	 * Must equal the number of entries setup() assigns to COLUMNS, indices 0 to 5; a larger value
	 * leaves null entries and a smaller one throws ArrayIndexOutOfBoundsException in setup().
	 */
	protected static int numColumns = 6;
	/**
	 * These fields carry null initializers and sit above the static block; Java runs static
	 * initializers in text order, so moving them below the block would reset what setup() wrote
	 * back to null.
	 */
	protected static String COLUMNS[] = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;
	protected static String SELECT_PK_STATEMENT = null;
	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT = null;
	protected static String SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT = null;
	protected static String SELECT_ALL_BY_FLAGS_STATEMENT = null;
	protected static String SELECT_ALL_PARENT_DEVICE_STATEMENT = null;
	protected static String SELECT_ALL_BY_CP_USER_STATEMENT = null;
	protected static String SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = null;

	// encoded text used to build the SQL statements and messages
	private static final String[] STRINGS = {
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")), decodeChars(toKeyedChars("")),
		decodeChars(toKeyedChars(""))
	};

	static {
		// STRINGS is declared above this block, so it is filled before setup() reads it; placing
		// the block earlier would make setup() fail with a NullPointerException on STRINGS.
		setup();
	}

	/**
	 * Builds every SQL string from inherited columns, HostPeer and VolumePeer columns and STRINGS
	 * entries. The peer instance exists only to be passed to initUpdateStatement. Most list
	 * statements write the device type into the text as the literal 1, so callers bind only the
	 * remaining placeholders.
	 */
	protected static void setup()
	{
		PartitionPeer peer = new PartitionPeer();
		// This order is the order obj2Statement binds positions 1 to 6: type, flags, file-system
		// type, size, parent path, mount point.
		COLUMNS = new String[numColumns];
		COLUMNS[0] = DEVICE_TYPE;

		COLUMNS[1] = DEVICE_FLAGS;
		COLUMNS[2] = FS_TYPE;

		COLUMNS[3] = DEVICE_SIZE;

		COLUMNS[4] = PARENT_DEVICE_PATH;
		COLUMNS[5] = DEVICE_MOUNT_POINT;

		//
		// WHERE CLAUSE
		//
		WHERE_CLAUSE = initWhereClause();
		// Must run before initSelectPKStatement, which appends SELECT_PK_WHERE_CLAUSE; if it were
		// still null, StringBuffer would append the text null.
		SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

		//
		// UPDATE STATEMENT
		//
		UPDATE_STATEMENT = initUpdateStatement(peer);
		SELECT_PK_STATEMENT = initSelectPKStatement();

		// Lists nine columns: the six of COLUMNS followed by DEVICE_PATH, HOST_ID_MOST and
		// HOST_ID_LEAST, matching obj2Statement positions 7 to 9.
		INSERT_STATEMENT = STRINGS[15] + TABLE_NAME + STRINGS[16] + DEVICE_TYPE + STRINGS[7] + DEVICE_FLAGS + STRINGS[7] + FS_TYPE + STRINGS[7] + DEVICE_SIZE + STRINGS[7] + PARENT_DEVICE_PATH + STRINGS[7] + DEVICE_MOUNT_POINT + STRINGS[7] + DEVICE_PATH + STRINGS[7] + HOST_ID_MOST + STRINGS[7] + HOST_ID_LEAST + STRINGS[19];

		// Partitions of one host: doGetAllHost binds the host id halves at positions 1 and 2, and
		// the HostPeer and VolumePeer comparisons that follow join in the host data rs2Obj reads
		// from the same row.
		StringBuffer b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);

		SELECT_ALL_HOST_ID_STATEMENT = b.toString();

		// Same shape as the statement above with the flag expression added; doGetAllHostEnabled
		// binds 1 at positions 1 and 2 for it and the host id halves at 3 and 4.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[12]);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_HOST_ID_FLAGS_STATEMENT = b.toString();
		
		
		// Selects only DEVICE_PATH_COL from TABLE_NAME with no HostPeer or VolumePeer conditions
		// appended, so doGetAllPathsByHostEnabled reads the path column directly instead of going
		// through rs2Obj.
		b = new StringBuffer(STRINGS[17]);
		b.append(DEVICE_PATH_COL);
		b.append(STRINGS[22]);
		b.append(TABLE_NAME);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[12]);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[18]);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT = b.toString();
		
		
		// Adds the FS_TYPE comparison after the flag expression; parameters are the flags at 1 and
		// 2, the file-system type at 3 and the host id halves at 4 and 5.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[12]);
		b.append(STRINGS[4]);
		b.append(FS_TYPE);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT = b.toString();

		// Same as the statement above except that FS_TYPE is followed by STRINGS[11] instead of
		// STRINGS[4]; doGetAllHostEnabledNotType binds the same five positions.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[12]);
		b.append(STRINGS[4]);
		b.append(FS_TYPE);
		b.append(STRINGS[11]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT = b.toString();

		// No host id filter: doGetByFlags binds only the two flag positions, so rows of every host
		// that pass the joins are returned.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(STRINGS[13] + DEVICE_FLAGS + STRINGS[12]);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_BY_FLAGS_STATEMENT = b.toString();

		// Partitions of one disk: doGetAllDisk binds the parent device path at 1 and the host id
		// halves at 2 and 3.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(STRINGS[3]);
		b.append(DEVICE_TYPE);
		b.append(STRINGS[5]);
		b.append(1);
		b.append(STRINGS[2]);
		b.append(PARENT_DEVICE_PATH);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[20]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[23]);
		SELECT_ALL_PARENT_DEVICE_STATEMENT = b.toString();

		// Has no device type literal and is left unfinished: doGetByCPUser appends a clause with
		// one entry per user directory plus the trailing DEVICE_PATH segment before preparing it.
		// Host id halves are positions 1 and 2.
		b = new StringBuffer(SELECT_STATEMENT);
		b.append(STRINGS[14]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[21]);
		SELECT_ALL_BY_CP_USER_STATEMENT = b.toString();

	}

	@Override
	protected void obj2Statement(BaseObject o, PreparedStatement s) throws SQLException {
		// Positions follow INSERT_STATEMENT's column order and, for the first six, COLUMNS;
		// changing one order without the others misplaces values.
		BasePartition obj = (BasePartition) o;

		s.setInt(1, obj.getDeviceType());
		s.setInt(2, obj.getFlags());
		s.setInt(3, obj.getFSType());
		s.setLong(4, obj.getSize());

		// Parent path and mount point may be absent and are written as SQL NULL; the device path
		// and host are required, since obj.getHost() is dereferenced without a check.
		if (obj.getParentDevicePath() != null) {
			s.setString(5, obj.getParentDevicePath());
		} else {
			s.setNull(5, Types.VARCHAR);
		}
		if (obj.getDeviceMountPoint() != null) {
			s.setString(6, obj.getDeviceMountPoint());
		} else {
			s.setNull(6, Types.VARCHAR);
		}

		s.setString(7, obj.getDevicePath());
		// The host UUID is stored as two longs, most significant half first, matching HOST_ID_MOST
		// and HOST_ID_LEAST.
		s.setLong(8, obj.getHost().getHostID().getMostSignificantBits());
		s.setLong(9, obj.getHost().getHostID().getLeastSignificantBits());

	}

	@Override
	protected void rs2Obj(BaseObject o, ResultSet rs) throws OMException, SQLException {
		// Reads by bare column name. The host is filled from the same row by the host's own peer,
		// so any statement whose rows reach this method needs the host columns alongside the
		// partition ones.
		BasePartition obj = (BasePartition) o;
		// A new Host with a fresh UUID, which host.getPeer().rs2Obj then fills from the row.
		Host host = new Host(new UUID());

		obj.setDevicePath(rs.getString(DEVICE_PATH_COL));
		obj.setFlags(rs.getInt(DEVICE_FLAGS_COL));
		obj.setFSType(rs.getInt(FS_TYPE_COL));
		obj.setDeviceType(rs.getInt(DEVICE_TYPE_COL));
		obj.setSize(rs.getLong(DEVICE_SIZE_COL));
		obj.setParentDevicePath(rs.getString(PARENT_DEVICE_PATH_COL));
		obj.setDeviceMountPoint(rs.getString(DEVICE_MOUNT_POINT_COL));

		// the host columns are part of the same row
		host.getPeer().rs2Obj(host, rs);
		obj.setHost(host);
		// The object has just been read from the database, so it is marked as saved.
		markObjectSaved(o);
	}

	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	/**
	 * Keys a row by device path and both host id halves, three parameters in that order, which
	 * obj2Statement supplies at positions 7 to 9 after the six COLUMNS values.
	 */
	protected static String initWhereClause() {
		StringBuffer b = new StringBuffer(STRINGS[3]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[25]);
		b.append("");
		return b.toString();
	}

	/**
	 * Same three keys as WHERE_CLAUSE followed by the HostPeer and VolumePeer join conditions, so
	 * a primary-key select is joined the same way as the list statements.
	 */
	protected static String initSelectPKWhereClause() {
		StringBuffer b = new StringBuffer(STRINGS[3]);
		b.append(DEVICE_PATH);
		b.append(STRINGS[4]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[4]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[4]);
		b.append(HostPeer.HOST_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_MOST);
		b.append(STRINGS[2]);
		b.append(HostPeer.HOST_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HOST_ID_LEAST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_MOST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_MOST);
		b.append(STRINGS[2]);
		b.append(VolumePeer.VOLUME_ID_LEAST);
		b.append(STRINGS[5]);
		b.append(HostPeer.VOLUME_ID_LEAST);
		b.append("");
		return b.toString();
	}

	/**
	 * Reads SELECT_PK_WHERE_CLAUSE, which setup() sets just before calling this.
	 */
	protected static String initSelectPKStatement() {
		StringBuffer b = new StringBuffer(SELECT_STATEMENT);
		b.append(" ");
		b.append(SELECT_PK_WHERE_CLAUSE);
		return b.toString();
	}

	@Override
	protected BaseObject newObject() {
		// A Partition with a null device path; rs2Obj sets the path from the row.
		return new Partition(null);
	}

	/**
	 * Returns a partition by primary key using a new embedded connection.
	 * 
	 * @param dev_path device path of the partition
	 * @param host host the partition belongs to
	 * @return Partition with field data
	 * @throws OMException
	 */
	public static Partition doGetByPK(String dev_path, Host host) throws OMException, OMNotFoundException {
		// Every overload without a Connection parameter follows this pattern. The connection is
		// closed in finally even when the lookup throws. The catch covers only
		// getEmbeddedConnection, since the inner overload converts its own SQLExceptions and
		// OMException passes through unchanged.
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByPK(dev_path, host, conn);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Returns a partition by primary key using the given connection.
	 * 
	 * @param dev_path device path of the partition
	 * @param host host the partition belongs to
	 * @param conn Connection object
	 * @return Partition with field data
	 * @throws OMException
	 */
	public static Partition doGetByPK(String dev_path, Host host, Connection conn) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		Connection connection = null;
		try {
			// The statement is closed in finally; conn stays open and belongs to the caller.
			ps = Peer.prepareSelectStatement(conn, SELECT_PK_STATEMENT);
			return doGetByPKPS(dev_path, host, ps);
		} catch (SQLException e) {
			throw new OMException(STRINGS[24], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	private static Partition doGetByPKPS(String dev_path, Host host, PreparedStatement ps) throws OMException, OMNotFoundException {
		// The object is created with the requested path before the select, and _doSelect fills the
		// remaining fields from the row.
		Partition o = new Partition(dev_path);

		//populate the object with data from the record set.
		if (logger.isDebugEnabled()) {
			logger.debug(STRINGS[8] + dev_path + STRINGS[7] + host.getHostID().toString() + "");
		}
		try {
			// Binding order matches initSelectPKWhereClause: path, then the most and least
			// significant host id halves.
			ps.setString(1, dev_path);
			ps.setLong(2, host.getHostID().getMostSignificantBits());
			ps.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(o, ps);
		} catch (SQLException sqle) {
			throw new OMException(STRINGS[6], sqle);
		}
		return o;
	}

	public static Records doGetAllDisk(Disk parent, int min, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllDisk(parent, conn, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	public static Records doGetAllDisk(Disk parent, Connection conn, int min, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// min is passed where the other overloads pass offset, as the start index for
			// _doMultipleSelect.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_PARENT_DEVICE_STATEMENT);
			ps.setString(1, parent.getDevicePath());
			ps.setLong(2, parent.getHost().getHostID().getMostSignificantBits());
			ps.setLong(3, parent.getHost().getHostID().getLeastSignificantBits());
			// The new peer passed to _doMultipleSelect is where this class's rs2Obj and newObject
			// overrides live.
			PartitionPeer dummy = new PartitionPeer();
			return _doMultipleSelect(dummy, ps, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[31], e);
		} finally {
			closePreparedStmt(ps);
		}

	}

	public static Records doGetAllHost(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}

	
	public static Records doGetAllHost(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_STATEMENT);
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			PartitionPeer dummy = new PartitionPeer();
			return _doMultipleSelect(dummy, ps, offset, limit); 
		} catch (SQLException e) {
			throw new OMException(STRINGS[1], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	
	
	/**
	 * Gets the device paths of the host's enabled partitions.
	 * @param host host the partitions belong to
	 * @param offset index of the first record
	 * @param limit maximum number of records
	 * @return the device paths
	 * @throws OMException
	 */
	public static Records doGetAllPathsByHostEnabled(Host host, int offset, int limit) throws OMException{
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllPathsByHostEnabled(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	public static Records doGetAllPathsByHostEnabled(Host host, Connection conn, int offset, int limit) throws OMException{

		
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Holds plain device path strings rather than Partition objects.
		Records results = new Records();
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_PATHS_BY_HOST_ID_FLAGS_STATEMENT);
			// The flag expression takes two parameters, both set to 1 here as in
			// doGetAllHostEnabled.
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			
			rs = ps.executeQuery();
			// absolute is 1-based, so offset 0 starts at the first row; it returns false when the
			// offset is past the last row, leaving results empty. Both absolute and last need a
			// scrollable result set.
			if(rs.absolute(offset + 1)){
				do{
					// The size check comes before the add, so limit 2 over five rows returns rows
					// 1 and 2 and stops; limit 0 adds nothing, and a negative limit never matches
					// and reads to the end.
					if(results.size() == limit){
						break;
					}
					results.add(rs.getString(DEVICE_PATH_COL));
				}while(rs.next());
			}
			// The total counts every matched row, not just the page: with offset 3 and ten rows,
			// last() lands on row 10 and getRow returns 10. If nothing was added, the total is not
			// set.
			if(results.size() > 0){
				rs.last();
				results.setTotalRecordsAvailable(rs.getRow());		
			}
			
		} catch (SQLException e) {
			throw new OMException(STRINGS[10], e);
		} finally {
			closePreparedStmt(ps);
		}
		return results;
	}
	
	public static Records doGetAllHostEnabled(Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabled(host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	
	
	public static Records doGetAllHostEnabled(Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			ps.setLong(3, host.getHostID().getMostSignificantBits());
			ps.setLong(4, host.getHostID().getLeastSignificantBits());
			PartitionPeer dummy = new PartitionPeer();
			return _doMultipleSelect(dummy, ps, offset, limit);
			
		} catch (SQLException e) {
			throw new OMException(STRINGS[32], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetAllHostEnabledType(Host host, int drive_type, int min, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledType(host, drive_type, conn, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	public static Records doGetAllHostEnabledType(Host host, int drive_type, Connection conn, int min, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_TYPE_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			// drive_type fills the FS_TYPE comparison at position 3.
			ps.setInt(3, drive_type);
			ps.setLong(4, host.getHostID().getMostSignificantBits());
			ps.setLong(5, host.getHostID().getLeastSignificantBits());
			PartitionPeer dummy = new PartitionPeer();
			
			return _doMultipleSelect(dummy, ps, min, limit);
			
		} catch (SQLException e) {
			throw new OMException(STRINGS[9], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	public static Records doGetAllHostEnabledNotType(Host host, int drive_type, int min, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetAllHostEnabledNotType(host, drive_type, conn, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	public static Records doGetAllHostEnabledNotType(Host host, int drive_type, Connection conn, int min, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_HOST_ID_FLAGS_NOT_TYPE_STATEMENT);
			ps.setInt(1, 1);
			ps.setInt(2, 1);
			// drive_type fills position 3, which follows FS_TYPE and STRINGS[11] in this
			// statement.
			ps.setInt(3, drive_type);
			ps.setLong(4, host.getHostID().getMostSignificantBits());
			ps.setLong(5, host.getHostID().getLeastSignificantBits());
			PartitionPeer dummy = new PartitionPeer();		
			return _doMultipleSelect(dummy, ps, min, limit);
			
		} catch (SQLException e) {
			throw new OMException(STRINGS[9], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetByFlags(int flags, int min, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByFlags(flags, conn, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	public static Records doGetByFlags(int flags, Connection conn, int min, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_FLAGS_STATEMENT);
			
			if (logger.isDebugEnabled()) {
				// getParameterMetaData is called only when debug logging is on; it reports the
				// placeholder count, and the bindings below fill two.
				logger.debug(STRINGS[28] + SELECT_ALL_BY_FLAGS_STATEMENT);
				logger.debug(STRINGS[26] + ps.getParameterMetaData().getParameterCount());
			}
			// The same flags value goes to both positions of the flag expression.
			ps.setInt(1, flags);
			ps.setInt(2, flags);
			PartitionPeer dummy = new PartitionPeer();
			return _doMultipleSelect(dummy, ps, min, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[27], e);
		} finally {
			closePreparedStmt(ps);
		}
	}
	
	    
	public static Records doGetByCPUser(CPUser user, Host host, int offset, int limit) throws OMException, OMNotFoundException {
		Connection conn = null;
		try {
			conn = DataEngine.getEmbeddedConnection();
			return doGetByCPUser(user, host, conn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[0], e);
		} finally {
			closeConnection(conn);
		}
	}
	
	
	public static Records doGetByCPUser(CPUser user, Host host, Connection conn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The tail is built on each call because its length depends on the number of user
		// directories; a user with no directories gets the exception from Peer.getOMNFE before any
		// SQL is prepared.
		StringBuffer buff = new StringBuffer(STRINGS[16]);
		CPUserDir dirs[] = user.getUserDirs();
		if (dirs == null || dirs.length == 0) {
			throw Peer.getOMNFE();
		}
		for (int i = 0; i < dirs.length; i++) {
			// STRINGS[30] separates entries, so three directories give two separators and bind
			// positions 3, 4 and 5.
			if (i != 0) {
				buff.append(STRINGS[30]);
			}
			buff.append("");
		}
		buff.append(STRINGS[20]);
		buff.append(DEVICE_PATH);
		buff.append(STRINGS[23]);
		try {
			// The text differs with the directory count, so it is prepared from the concatenated
			// string each time.
			ps = Peer.prepareSelectStatement(conn, SELECT_ALL_BY_CP_USER_STATEMENT + buff.toString());
			ps.setLong(1, host.getHostID().getMostSignificantBits());
			ps.setLong(2, host.getHostID().getLeastSignificantBits());
			for (int i = 0; i < dirs.length; i++) {
				// Each directory's device follows the two host id positions.
				ps.setString(3 + i, dirs[i].getDevice());
			}
			PartitionPeer dummy = new PartitionPeer();
			return _doMultipleSelect(dummy, ps, offset, limit);
		} catch (SQLException e) {
			throw new OMException(STRINGS[29], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	// first decoding step: single-character strings get their character masked
	private static char[] toKeyedChars(String s) {
		// decodeChars then XORs index 0 with 96 as well, so the net mask on a one-character string
		// is 0x6d ^ 96, which is 13; longer strings reach decodeChars unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6d;
		}
		return chars;
	}

	// second decoding step: XOR every character with a five-value rolling key
	private static String decodeChars(char[] chars) {
		// The key repeats every five positions: index 7 gives 7 % 5 = 2 and key 96, index 8 gives
		// 3 and key 58. XOR is its own inverse, so the same pass both applies and removes this
		// mask.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 109;
					break;
			}
			// The array is changed in place; toCharArray in toKeyedChars returns a new array, so
			// the source string is unaffected.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interned, so equal results share one String instance.
		return new String(chars).intern();
	}

}
