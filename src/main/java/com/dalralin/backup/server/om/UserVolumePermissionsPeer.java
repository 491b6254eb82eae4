package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Peer of the volumes a user may use: one row per user and volume, keyed by both.
 */
public class UserVolumePermissionsPeer extends Peer {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UserVolumePermissionsPeer.class.getName());

	protected static String TABLE_NAME;
	protected static String USER_ID_MOST_COL;
	protected static String USER_ID_LEAST_COL;
	protected static String VOLUME_ID_MOST_COL;
	protected static String VOLUME_ID_LEAST_COL;

	protected static String USER_ID_MOST;
	protected static String USER_ID_LEAST;
	protected static String VOLUME_ID_MOST;
	protected static String VOLUME_ID_LEAST;
	protected static int numColumns = 4;
	protected static String COLUMNS[] = null;
	protected static String WHERE_CLAUSE = null;
	protected static String SELECT_PK_WHERE_CLAUSE = null;

	private static String INSERT_STATEMENT = null;
	protected static String UPDATE_STATEMENT = null;
	protected static String DELETE_STATEMENT = null;
	protected static String SELECT_STATEMENT = null;
	protected static String SELECT_PK_STATEMENT = null;
	protected static String SELECT_ALL_BY_USER_ID_STATEMENT = null;
	protected static String SELECT_ALL_BY_VOLUME_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_USER_ID_STATEMENT = null;
	protected static String DELETE_ALL_BY_VOLUME_ID_STATEMENT = null;

	static {
		TABLE_NAME = "UserCanUseVolume";
		USER_ID_MOST_COL = "userIDMost";
		USER_ID_LEAST_COL = "userIDLeast";
		VOLUME_ID_MOST_COL = "volumeIDMost";
		VOLUME_ID_LEAST_COL = "volumeIDLeast";
		USER_ID_MOST = TABLE_NAME + "." + USER_ID_MOST_COL;
		USER_ID_LEAST = TABLE_NAME + "." + USER_ID_LEAST_COL;
		VOLUME_ID_MOST = TABLE_NAME + "." + VOLUME_ID_MOST_COL;
		VOLUME_ID_LEAST = TABLE_NAME + "." + VOLUME_ID_LEAST_COL;
		setup();
	}

	protected static void setup() {
		COLUMNS = new String[numColumns];
		COLUMNS[0] = USER_ID_MOST;
		COLUMNS[1] = USER_ID_LEAST;
		COLUMNS[2] = VOLUME_ID_MOST;
		COLUMNS[3] = VOLUME_ID_LEAST;
		WHERE_CLAUSE = "WHERE " + USER_ID_MOST + " = ? AND " + USER_ID_LEAST + " = ? AND "
			+ VOLUME_ID_MOST + " = ? AND " + VOLUME_ID_LEAST + " = ?";
		SELECT_PK_WHERE_CLAUSE = WHERE_CLAUSE;
		SELECT_STATEMENT = "SELECT * FROM " + TABLE_NAME;
		INSERT_STATEMENT = "INSERT INTO " + TABLE_NAME + " (" + USER_ID_MOST_COL + ", " + USER_ID_LEAST_COL + ", "
			+ VOLUME_ID_MOST_COL + ", " + VOLUME_ID_LEAST_COL + ") VALUES (?, ?, ?, ?)";
		UPDATE_STATEMENT = "UPDATE " + TABLE_NAME + " SET " + USER_ID_MOST_COL + " = ?, " + USER_ID_LEAST_COL + " = ?, "
			+ VOLUME_ID_MOST_COL + " = ?, " + VOLUME_ID_LEAST_COL + " = ? " + WHERE_CLAUSE;
		DELETE_STATEMENT = "DELETE FROM " + TABLE_NAME + " " + WHERE_CLAUSE;
		SELECT_PK_STATEMENT = SELECT_STATEMENT + " " + SELECT_PK_WHERE_CLAUSE;
		SELECT_ALL_BY_USER_ID_STATEMENT = SELECT_STATEMENT + " WHERE " + USER_ID_MOST + " = ? AND " + USER_ID_LEAST + " = ?";
		SELECT_ALL_BY_VOLUME_ID_STATEMENT = SELECT_STATEMENT + " WHERE " + VOLUME_ID_MOST + " = ? AND " + VOLUME_ID_LEAST + " = ?";
		DELETE_ALL_BY_USER_ID_STATEMENT = "DELETE FROM " + TABLE_NAME + " WHERE " + USER_ID_MOST + " = ? AND " + USER_ID_LEAST + " = ?";
		DELETE_ALL_BY_VOLUME_ID_STATEMENT = "DELETE FROM " + TABLE_NAME + " WHERE " + VOLUME_ID_MOST + " = ? AND " + VOLUME_ID_LEAST + " = ?";
	}

	@Override
	protected BaseObject newObject() {
		return new UserVolumePermissions(null, null);
	}

	public static Records doGetByUser(User user, int start, int limit) throws OMException, OMNotFoundException {
		return doGetByUser(user.getUserID(), start, limit);
	}

	public static Records doGetByUser(UUID user_id, int start, int limit) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByUser(user_id, con, start, limit);
		} catch (SQLException e) {
			throw new OMException("could not get a connection", e);
		} finally {
			closeConnection(con);
		}
	}

	public static Records doGetByUser(UUID user_id, Connection con, int start, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_BY_USER_ID_STATEMENT);
			ps.setLong(1, user_id.getMostSignificantBits());
			ps.setLong(2, user_id.getLeastSignificantBits());
			return _doMultipleSelect(new UserVolumePermissionsPeer(), ps, start, limit);
		} catch (SQLException e) {
			throw new OMException("could not get the volume permissions of user " + user_id, e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static Records doGetByVolume(Volume volume, int start, int limit) throws OMException, OMNotFoundException {
		return doGetByVolume(volume.getVolumeID(), start, limit);
	}

	public static Records doGetByVolume(UUID volume_id, int start, int limit) throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByVolume(volume_id, con, start, limit);
		} catch (SQLException e) {
			throw new OMException("could not get a connection", e);
		} finally {
			closeConnection(con);
		}
	}

	public static Records doGetByVolume(UUID volume_id, Connection con, int start, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			ps = prepareSelectStatement(con, SELECT_ALL_BY_VOLUME_ID_STATEMENT);
			ps.setLong(1, volume_id.getMostSignificantBits());
			ps.setLong(2, volume_id.getLeastSignificantBits());
			return _doMultipleSelect(new UserVolumePermissionsPeer(), ps, start, limit);
		} catch (SQLException e) {
			throw new OMException("could not get the user permissions of volume " + volume_id, e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static UserVolumePermissions doGetByUserVolume(User user, Volume volume)
			throws OMException, OMNotFoundException {
		return doGetByPK(user.getUserID(), volume.getVolumeID());
	}

	public static UserVolumePermissions doGetByPK(UUID user_id, UUID volume_id)
			throws OMException, OMNotFoundException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doGetByPK(user_id, volume_id, con);
		} catch (SQLException e) {
			throw new OMException("could not get a connection", e);
		} finally {
			closeConnection(con);
		}
	}

	public static UserVolumePermissions doGetByPK(UUID user_id, UUID volume_id, Connection con)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("select by primary key: " + SELECT_PK_STATEMENT);
			}
			ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);
			UserVolumePermissions retObj = new UserVolumePermissions(new User(user_id), new Volume(volume_id));
			retObj.getPeer().psSetPK(retObj, ps);
			_doSelect(retObj, ps);
			return retObj;
		} catch (SQLException e) {
			throw new OMException("could not get the permissions of user " + user_id + " on volume " + volume_id, e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static int doDeleteAllByUser(UUID user_id) throws OMException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAll(DELETE_ALL_BY_USER_ID_STATEMENT, user_id, con);
		} catch (SQLException e) {
			throw new OMException("could not get a connection", e);
		} finally {
			commitAndCloseConnection(con);
		}
	}

	public static int doDeleteAllByVolume(UUID volume_id) throws OMException {
		Connection con = null;
		try {
			con = DataEngine.getEmbeddedConnection();
			return doDeleteAll(DELETE_ALL_BY_VOLUME_ID_STATEMENT, volume_id, con);
		} catch (SQLException e) {
			throw new OMException("could not get a connection", e);
		} finally {
			commitAndCloseConnection(con);
		}
	}

	private static int doDeleteAll(String statement, UUID id, Connection con) throws OMException {
		PreparedStatement ps = null;
		try {
			ps = prepareStatement(con, statement);
			ps.setLong(1, id.getMostSignificantBits());
			ps.setLong(2, id.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("could not delete the volume permissions of " + id, e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	/**
	 * Sets the four key columns; an update sets them again as its WHERE clause.
	 */
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps) throws SQLException {
		psSetPK(obj, ps);
		if (ps.getParameterMetaData().getParameterCount() == 2 * numColumns) {
			BaseUserVolumePermissions bObj = (BaseUserVolumePermissions) obj;
			ps.setLong(5, bObj.getUser().getUserID().getMostSignificantBits());
			ps.setLong(6, bObj.getUser().getUserID().getLeastSignificantBits());
			ps.setLong(7, bObj.getVolume().getVolumeID().getMostSignificantBits());
			ps.setLong(8, bObj.getVolume().getVolumeID().getLeastSignificantBits());
		}
	}

	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException, SQLException {
		BaseUserVolumePermissions bObj = (BaseUserVolumePermissions) obj;
		UUID userID = new UUID(rs.getLong(USER_ID_MOST_COL), rs.getLong(USER_ID_LEAST_COL));
		UUID volumeID = new UUID(rs.getLong(VOLUME_ID_MOST_COL), rs.getLong(VOLUME_ID_LEAST_COL));
		try {
			bObj.setUser(UserPeer.doGetByPK(userID));
		} catch (OMNotFoundException e) {
			throw new OMException("user " + userID + " not found", e);
		}
		try {
			bObj.setVolume(VolumePeer.doGetByPK(volumeID));
		} catch (OMNotFoundException e) {
			throw new OMException("volume " + volumeID + " not found", e);
		}
		markObjectSaved(obj);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps) throws SQLException {
		BaseUserVolumePermissions bObj = (BaseUserVolumePermissions) obj;
		ps.setLong(1, bObj.getUser().getUserID().getMostSignificantBits());
		ps.setLong(2, bObj.getUser().getUserID().getLeastSignificantBits());
		ps.setLong(3, bObj.getVolume().getVolumeID().getMostSignificantBits());
		ps.setLong(4, bObj.getVolume().getVolumeID().getLeastSignificantBits());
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
	protected void _doInsertPS(BaseObject obj, PreparedStatement ps) throws OMException {
		try {
			obj2Statement(obj, ps);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException("could not insert " + obj, e);
		}
		markObjectSaved(obj);
	}
}
