package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class OMDataFilePeer extends Peer {
    /**
	 * Generated Serial ID
	 */
	private static final long serialVersionUID = 1L;
	private static final String[] decodedStrings;
    static {
        decodedStrings = new String[]{
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase("")),
                decodeChars(flipLeadingCase(""))
        };
    }

    private static Logger logger = Logger.getLogger(OMDataFilePeer.class.getName());
    protected static String TABLE_NAME = decodeChars(flipLeadingCase(""));
    protected static String DATA_FILE_ID_COL = decodeChars(flipLeadingCase(""));
    protected static String HOST_ID_MOST_COL = decodeChars(flipLeadingCase(""));
    protected static String HOST_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
    protected static String SET_ID_COL = decodeChars(flipLeadingCase(""));
    protected static String DEVICE_PATH_COL = decodeChars(flipLeadingCase(""));
    protected static String STORAGE_DISK_ID_MOST_COL = decodeChars(flipLeadingCase(""));
    protected static String STORAGE_DISK_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
    protected static String DATA_FILE_ID = TABLE_NAME + "" + DATA_FILE_ID_COL;
    protected static String HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
    protected static String HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
    protected static String SET_ID = TABLE_NAME + "" + SET_ID_COL;
    protected static String DEVICE_PATH = TABLE_NAME + "" + DEVICE_PATH_COL;
    protected static String STORAGE_DISK_ID_MOST = TABLE_NAME + "" + STORAGE_DISK_ID_MOST_COL;
    protected static String STORAGE_DISK_ID_LEAST = TABLE_NAME + "" + STORAGE_DISK_ID_LEAST_COL;

    protected static int numColumns = 2;

    protected static String[] COLUMNS = null;
    protected static String WHERE_CLAUSE = null;

    protected static String SELECT_PK_WHERE_CLAUSE = null;

    private static String INSERT_STATEMENT = null;

    protected static String UPDATE_STATEMENT = null;

    protected static String DELETE_STATEMENT = null;

    protected static String SELECT_STATEMENT = null;

    /**
     * Create the Primary Key select statement.
     */
    protected static String SELECT_PK_STATEMENT = null;

    protected static String SELECT_ALL_SET_HOST_DEVICE_STATEMENT = null;
    protected static String SELECT_ALL_SET_HOST_STATEMENT = null;

    protected static String SELECT_ALL_STORAGE_DISK_ID_STATEMENT = null;

    protected static String DELETE_ALL_SET_ID_STATEMENT = null;
    protected static String DELETE_ALL_SET_DEVICE_STATEMENT = null;

    static {
        setup();
    }

    /**
     * Creates all the get strings for saves and deletes
     */

    protected static void setup() {


        // Dummy object to to get around static methods
        OMDataFilePeer peer = new OMDataFilePeer();
        COLUMNS = new String[numColumns];

        COLUMNS[0] = STORAGE_DISK_ID_MOST_COL;
        COLUMNS[1] = STORAGE_DISK_ID_LEAST_COL;

        WHERE_CLAUSE = initWhereClause();

        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

        UPDATE_STATEMENT = initUpdateStatement(peer);
        DELETE_STATEMENT = initDeleteStatement(peer);

        // Create the general SelectStatement code
        SELECT_STATEMENT = decodedStrings[17] + TABLE_NAME + decodedStrings[18] + SetPeer.TABLE_NAME + decodedStrings[18] + HostPeer.TABLE_NAME + decodedStrings[18] + BaseDevicePeer.TABLE_NAME + decodedStrings[18] + VolumePeer.TABLE_NAME + "";

        INSERT_STATEMENT = decodedStrings[14] + TABLE_NAME + decodedStrings[16] + STORAGE_DISK_ID_MOST_COL + decodedStrings[18] + STORAGE_DISK_ID_LEAST_COL + decodedStrings[18] + SET_ID + decodedStrings[18] + HOST_ID_MOST
                + decodedStrings[18] + HOST_ID_LEAST + decodedStrings[18] + DATA_FILE_ID + decodedStrings[18] + DEVICE_PATH + decodedStrings[19];

        SELECT_PK_STATEMENT = initSelectPKStatement(peer);

        StringBuffer select = new StringBuffer(SELECT_STATEMENT);
        select.append(" ").append(decodedStrings[3]).append(SET_ID).append(decodedStrings[2]).append(HOST_ID_MOST).append(decodedStrings[2]).append(HOST_ID_LEAST).append(decodedStrings[2]).append(DEVICE_PATH).append(decodedStrings[0]).append(decodedStrings[1]).append(SetPeer.SET_ID).append(decodedStrings[5]).append(SET_ID).append(decodedStrings[1]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[5]).append(HOST_ID_MOST).append(decodedStrings[1]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(HOST_ID_LEAST).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_MOST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_MOST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_LEAST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_LEAST).append(decodedStrings[1]).append(PartitionPeer.DEVICE_PATH).append(decodedStrings[5]).append(DEVICE_PATH).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_LEAST).append(decodedStrings[11]).append(DATA_FILE_ID).append(decodedStrings[15]);
        SELECT_ALL_SET_HOST_DEVICE_STATEMENT = select.toString();

        select = new StringBuffer(SELECT_STATEMENT);
        select.append(" ").append(decodedStrings[3]).append(STORAGE_DISK_ID_MOST).append(decodedStrings[2]).append(STORAGE_DISK_ID_LEAST).append(decodedStrings[0]).append(decodedStrings[1]).append(SetPeer.SET_ID).append(decodedStrings[5]).append(SET_ID).append(decodedStrings[1]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[5]).append(HOST_ID_MOST).append(decodedStrings[1]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(HOST_ID_LEAST).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_MOST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_MOST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_LEAST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_LEAST).append(decodedStrings[1]).append(PartitionPeer.DEVICE_PATH).append(decodedStrings[5]).append(DEVICE_PATH).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_LEAST).append(decodedStrings[11]).append(DATA_FILE_ID).append(decodedStrings[15]);
        SELECT_ALL_STORAGE_DISK_ID_STATEMENT = select.toString();


        DELETE_ALL_SET_ID_STATEMENT = decodedStrings[20] + TABLE_NAME + decodedStrings[13] + SET_ID + decodedStrings[2] + HOST_ID_MOST
                + decodedStrings[2] + HOST_ID_LEAST + decodedStrings[0] + "";

        DELETE_ALL_SET_DEVICE_STATEMENT =  decodedStrings[20] + TABLE_NAME + decodedStrings[13] + SET_ID + decodedStrings[2] + DEVICE_PATH +
                decodedStrings[2] + HOST_ID_MOST
                + decodedStrings[2] + HOST_ID_LEAST + decodedStrings[0] + "";

         select = new StringBuffer(SELECT_STATEMENT);
        select.append(" ").append(decodedStrings[3]).append(SET_ID).append(decodedStrings[2]).append(HOST_ID_MOST).append(decodedStrings[2]).append(HOST_ID_LEAST).append(decodedStrings[0]).append(decodedStrings[1]).append(SetPeer.SET_ID).append(decodedStrings[5]).append(SET_ID).append(decodedStrings[1]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[5]).append(HOST_ID_MOST).append(decodedStrings[1]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(HOST_ID_LEAST).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_MOST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_MOST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_LEAST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_LEAST).append(decodedStrings[1]).append(PartitionPeer.DEVICE_PATH).append(decodedStrings[5]).append(DEVICE_PATH).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_LEAST).append("").append(decodedStrings[12]).append(DEVICE_PATH).append(decodedStrings[10]).append(DATA_FILE_ID).append(decodedStrings[15]);
        SELECT_ALL_SET_HOST_STATEMENT = select.toString();
    }

    protected static String initSelectPKWhereClause() {
        StringBuffer selectPk = new StringBuffer(decodedStrings[3]);
        selectPk.append(SET_ID).append(decodedStrings[2]).append(HOST_ID_MOST).append(decodedStrings[2]).append(HOST_ID_LEAST).append(decodedStrings[2]).append(DATA_FILE_ID).append(decodedStrings[4]).append(decodedStrings[1]).append(DEVICE_PATH).append(decodedStrings[0]).append(decodedStrings[1]).append(SetPeer.SET_ID).append(decodedStrings[5]).append(SET_ID).append(decodedStrings[1]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[5]).append(HOST_ID_MOST).append(decodedStrings[1]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(HOST_ID_LEAST).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(SetPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(SetPeer.HOST_ID_LEAST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_MOST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_MOST).append(decodedStrings[1]).append(VolumePeer.VOLUME_ID_LEAST).append(decodedStrings[5]).append(HostPeer.VOLUME_ID_LEAST).append(decodedStrings[1]).append(PartitionPeer.DEVICE_PATH).append(decodedStrings[5]).append(DEVICE_PATH).append(decodedStrings[1]).append(HostPeer.HOST_ID_MOST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_MOST).append(decodedStrings[1]).append(HostPeer.HOST_ID_LEAST).append(decodedStrings[5]).append(PartitionPeer.HOST_ID_LEAST).append("");

        return selectPk.toString();
    }

    protected static String initWhereClause() {
        StringBuffer where = new StringBuffer(decodedStrings[3]);
        where.append(SET_ID).append(decodedStrings[2]).append(HOST_ID_MOST).append(decodedStrings[2]).append(HOST_ID_LEAST).append(decodedStrings[2]).append(DATA_FILE_ID).append(decodedStrings[2]).append(DEVICE_PATH).append(decodedStrings[0]).append("");
        return where.toString();
    }


    /**
     * Creates a new empty DataFile.
     */

    @Override
    protected BaseObject newObject() {
        return new OMDataFile(-1, null, null, null);
    }

    /**
     *  Sets all of the fields to the preparedStatement.
     */
    @Override
    protected void obj2Statement(BaseObject base, PreparedStatement ps)
            throws SQLException {
        BaseOMDataFile dataFile = (BaseOMDataFile) base;
        ps.setLong(1, dataFile.getDisk().getStorageDiskID().getMostSignificantBits());
        ps.setLong(2, dataFile.getDisk().getStorageDiskID().getLeastSignificantBits());
        ps.setLong(3, dataFile.getSet().getSetID());
        ps.setLong(4, dataFile.getSet().getHost().getHostID().getMostSignificantBits());
        ps.setLong(5, dataFile.getSet().getHost().getHostID().getLeastSignificantBits());
        ps.setLong(6, dataFile.getDataFileID());
        ps.setString(7, dataFile.getPartition().getDevicePath());
    }

    /**
     * Populates a DataFile from a ResultSet.
     *
     * @exception SQLException
     * @exception OMException
     *  On OM issues
     */
    @Override
    protected void rs2Obj(BaseObject base, ResultSet rs)
            throws SQLException, OMException {
        BaseOMDataFile dataFile = (BaseOMDataFile) base;

        Set set = new Set(-1);
        StorageDisk disk = new StorageDisk((UUID) null);
        Partition partition = new Partition(null);

        // Get the DataFileID and search for the Set.
        dataFile.dataFileID = rs.getLong(DATA_FILE_ID_COL);

        // Get the Set from it's Peer
        set.getPeer().rs2Obj(set, rs);
        dataFile.setSet(set);
        disk = null;
        try {
            long storageDiskMost = -1;
            long storageDiskLeast = -1;
            // Only look up the disk when both halves of its ID are present
            storageDiskMost = rs.getLong(STORAGE_DISK_ID_MOST_COL);
            boolean hasDiskId = !rs.wasNull();
            storageDiskLeast = rs.getLong(STORAGE_DISK_ID_LEAST_COL);
            if (hasDiskId & !rs.wasNull()) {
                if (logger.isDebugEnabled())
                    logger.debug(decodedStrings[22]);
                disk = StorageDiskPeer.doGetByPK(new UUID(storageDiskMost, storageDiskLeast));
            }
        } catch (OMNotFoundException e) {
            disk = null;
        }
        dataFile.setDisk(disk);

            // Get the Partition from its peer
        partition.getPeer().rs2Obj(partition, rs);
        dataFile.setPartition(partition);
        markObjectSaved(base);
    }

    /**
     * Sets the Primary Key in the PreparedStatement.
     *
     * @exception SQLException
     *
     */
    @Override
    protected void psSetPK(BaseObject base, PreparedStatement ps)
            throws SQLException {
        BaseOMDataFile dataFile = (BaseOMDataFile) base;
        ps.setLong(1, dataFile.getSet().getSetID());
        ps.setLong(2, dataFile.getSet().getHost().getHostID().getMostSignificantBits());
        ps.setLong(3, dataFile.getSet().getHost().getHostID().getLeastSignificantBits());
        ps.setLong(4, dataFile.getDataFileID());
        ps.setString(5, dataFile.getPartition().getDevicePath());
    }

    /**
     * @return list of the table's columns
     */
    @Override
    protected String[] getCOLUMNS() {
        return COLUMNS;
    }

    /**
     * @return Database name
     */
    @Override
    protected String getDATABASE_NAME() {
        return DATABASE_NAME;
    }

    /**
     * @return The SQL_DELETE_STATEMENT
     */
    @Override
    protected String getDELETE_STATEMENT() {
        return DELETE_STATEMENT;
    }

    /**
     * @return The SQL_INSERT_STATEMENT
     */
    @Override
    protected String getINSERT_STATEMENT() {
        return INSERT_STATEMENT;
    }

    /**
     * @return the number of columns
     */
    @Override
    protected int getNumColumns() {
        return numColumns;
    }

    /**
     * @return PRIMARYKEY
     */
    @Override
    protected String getPRIMARYKEY() {
        return PRIMARYKEY;
    }

    /**
     * @return SQL_SELECT_PK_STATEMENT
     */
    @Override
    protected String getSELECT_PK_STATEMENT() {
        return SELECT_PK_STATEMENT;
    }

    /**
     * @return SQL_SELECT_STATEMENT
     */
    @Override
    protected String getSELECT_STATEMENT() {
        return SELECT_STATEMENT;
    }

    /**
     * @return the TABLE_NAME
     */
    @Override
    protected String getTABLE_NAME() {
        return TABLE_NAME;
    }

    /**
     * Gets the SQL_UPDATE_STATEMENT
     */
    @Override
    protected String getUPDATE_STATEMENT() {
        return UPDATE_STATEMENT;
    }

    /**
     * @return the WHERE_CLAUSE
     */
    @Override
    protected String getWHERE_CLAUSE() {
        return WHERE_CLAUSE;
    }

    /**
     * @return the SELECT_PK_WHERE_CLAUSE
     */
    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return SELECT_PK_WHERE_CLAUSE;
    }

    @Override
    protected void _doInsertPS(BaseObject base, PreparedStatement ps)
            throws OMException {
        BaseOMDataFile dataFile = (BaseOMDataFile) base;

        try {
            // Set the PreparedStatement
            obj2Statement(dataFile, ps);

            ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[21], e);
        }
        markObjectSaved(base);
    }

    /*** Static access methods to the DataFile objects in the database.  ***/

    /**
     * Gets a DataFile from the database based on the primary key.
     *
     * @param dataFileID
     *            Data File ID.
     * @param set
     *            The DataFile's Set.
     *
     * @return A DataFile of the data in the database.
     *
     * @exception OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByPK(dataFileID, set, partition, con);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Gets a DataFile from the database based on the primary key.
     *
     * @param dataFileID
     *            Data File ID.
     * @param set
     *            The DataFile's Set.
     * @param con
     *            The Connection to use.
     *
     * @return A DataFile of the data in the database.
     *
     * @exception OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static OMDataFile doGetByPK(long dataFileID, Set set, Partition partition, Connection con)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);
            return doGetByPKPS(dataFileID, set, partition, ps);

        } catch (SQLException e) {
            throw new OMException(decodedStrings[25], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

    /**
     * Populates the DataFile object.
     *
     * @param dataFileID
     *            Data File ID.
     * @param set
     *            The DataFile's Set.
     *
     * @return A DataFile of the data in the database.
     *
     * @exception OMNotFoundException
     *            On OM Does not exist
     * @exception OMException
     *            On other OM issue
     */
    private static OMDataFile doGetByPKPS(long dataFileID, Set set, Partition partition, PreparedStatement ps)
            throws OMException, OMNotFoundException {
        OMDataFile dataFile = new OMDataFile(dataFileID, set, null, partition);
        if (logger.isDebugEnabled())
            logger.debug(decodedStrings[24] + Long.toString(dataFileID) + decodedStrings[18] + Long.toString(set.getSetID()) + "");

        try {
            dataFile.getPeer().psSetPK(dataFile, ps);
            _doSelect(dataFile, ps);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[23], e);
        }

        return dataFile;
    }

       /**
     * Gets all the files for a particular set and device
     * as long as the host matches too.
     *
     *
     * @param set
     *            The set to use for matching the files
     * @param partition
     *            The partition whose device path is matched.
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     */
    public static Records doGetBySetHostDevice(Set set,  Partition partition, int startIndex, int count)
            throws OMException, OMNotFoundException {

        return doGetBySetHostDevice(set.getSetID(), set.getHost().getHostID(),partition.getDevicePath(), startIndex, count);
    }

    /**
     * Gets all the files for a particular set and device
     * as long as the host matches too.
     *
     *
     * @param setId
     *            The Set ID.
     * @param hostId
     *            Id of the host.
     * @param devicePath
     *            The device path to match.
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     */
    public static Records doGetBySetHostDevice(long setId, UUID hostId, String devicePath, int startIndex, int count)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetBySetHostDevice(setId, hostId, devicePath, con, startIndex, count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Gets all the files for a particular set, host and device.
     *
     *  @param setId
     *            The Set's setId parameter
     * @param hostId
     *            Id of the host.
     * @param devicePath
     *            The device path to match.
     * @param con
     *            The Connection to use.
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     * @return The matching DataFiles in the database.
     *
     * @exception OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static Records doGetBySetHostDevice(long setId, UUID hostId, String devicePath,  Connection con, int startIndex, int count)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, SELECT_ALL_SET_HOST_DEVICE_STATEMENT);
            ps.setLong(1, setId);
            ps.setLong(2, hostId.getMostSignificantBits());
            ps.setLong(3, hostId.getLeastSignificantBits());
            ps.setString(4, devicePath);
            return _doMultipleSelect(new OMDataFilePeer(), ps,startIndex, count);

        } catch (SQLException e) {
            throw new OMException(decodedStrings[7], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

     /**
     * Gets all the files for a particular Set
     *
     *
     * @param set
     *            The set to use for matching the files
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     */
    public static Records doGetBySet(Set set, int startIndex, int count)
            throws OMException, OMNotFoundException {

        return doGetBySet(set.getSetID(), set.getHost().getHostID() ,startIndex, count);
    }

    /**
     * Gets all the files for a particular Set
     *
     *
     * @param setId
     *            Set Id
     * @param hostId
     *           UUID for the Host Id
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     */
    public static Records doGetBySet(long setId, UUID hostId, int startIndex, int count)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetBySet(setId, hostId, con, startIndex, count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            closeConnection(con);
        }
    }

    /**
     * Gets all the files for a particular Set.
     *
     * @param setId
     *            Set ID.
     * @param hostUUID
     *            The DataFile's Host UUID.
     * @param con
     *            The Connection to use.
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     * @return The matching DataFiles in the database.
     *
     * @exception OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static Records doGetBySet(long setId, UUID hostUUID, Connection con, int startIndex, int count)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, SELECT_ALL_SET_HOST_STATEMENT);
            ps.setLong(1, setId);
            ps.setLong(2, hostUUID.getMostSignificantBits());
            ps.setLong(3, hostUUID.getLeastSignificantBits());
            return _doMultipleSelect(new OMDataFilePeer(), ps, startIndex, count);

        } catch (SQLException e) {
            throw new OMException(decodedStrings[7], e);
        } finally {
            closePreparedStmt(ps);
        }
    }
    /**
     * Retrieves all the files for a particular storage disk.
     * @param disk
     *  The storage disk
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     * @return A Records object containing a list of OMDataFiles
     *
     * @throws OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static Records doGetByDisk(StorageDisk disk, int startIndex, int count)
            throws OMException, OMNotFoundException {

        return doGetByDisk(disk.getStorageDiskID() ,startIndex, count);
    }
    /**
     * Retrieves all the files for a particular storage disk.
     * @param diskId
     *  UUID of the disk
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     * @return A Records object containing a list of OMDataFiles
     *
     * @throws OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static Records doGetByDisk(UUID diskId, int startIndex, int count)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByDisk(diskId, con, startIndex, count);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            closeConnection(con);
        }
    }


    /**
     * Retrieves all the files for a particular storage disk.
     *
     * @param diskId
     *            The storage disk ID to search for
     * @param con
     *            The Connection to use.
     * @param startIndex
     *            The startIndex for the list.
     * @param count
     *            The number to return.
     * @return The matching DataFiles in the database.
     *
     * @exception OMNotFoundException
     *                If the DataFile does not exist
     * @exception OMException
     *                If any other problem occurs.
     */
    public static Records doGetByDisk(UUID diskId, Connection con, int startIndex, int count)
            throws OMException, OMNotFoundException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, SELECT_ALL_STORAGE_DISK_ID_STATEMENT);
            ps.setLong(1, diskId.getMostSignificantBits());
            ps.setLong(2, diskId.getLeastSignificantBits());
            return _doMultipleSelect(new OMDataFilePeer(), ps, startIndex, count);

        } catch (SQLException e) {
            throw new OMException(decodedStrings[8], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

    /**
     * Deletes all the files for a particular Set
     *
     * @param set
     *            The set to use for matching the files
     */
    public static int doDeleteAllSet(Set set)
            throws OMException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doDeleteAllSet(set, con);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            commitAndCloseConnection(con);
        }
    }

    /**
     * Deletes all the files for a particular Set.
     *
     * @param set
     *            The set whose files are to be deleted
     * @param con
     *            The Connection to use.
     * @return The number of deleted rows.
     * @exception OMException
     *                If any problem occurs.
     */
    public static int doDeleteAllSet(Set set, Connection con)
            throws OMException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, DELETE_ALL_SET_ID_STATEMENT);
            ps.setLong(1, set.getSetID());
            ps.setLong(2, set.getHost().getHostID().getMostSignificantBits());
            ps.setLong(3, set.getHost().getHostID().getLeastSignificantBits());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[6], e);
        } finally {
            closePreparedStmt(ps);
        }
    }


       /**
     * Deletes all the files for a particular Set and Device
     *
     * @param set
     *            The set to use for matching the files
     */
    public static int doDeleteAllSetDevice(Set set, BaseDevice device)
            throws OMException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doDeleteAllSetDevice(set, device, con);
        } catch (SQLException e) {
            throw new OMException(decodedStrings[9], e);
        } finally {
            commitAndCloseConnection(con);
        }
    }

    /**
     * Deletes all the files for a particular Set and Device.
     *
     * @param set
     *            The set whose files are to be deleted
     * @param device
     *            The device whose files are to be deleted
     * @param con
     *            The Connection to use.
     * @return The number of deleted rows.
     * @exception OMException
     *                If any problem occurs.
     */
    public static int doDeleteAllSetDevice(Set set, BaseDevice device, Connection con)
            throws OMException {
        PreparedStatement ps = null;

        try {
            ps = prepareSelectStatement(con, DELETE_ALL_SET_DEVICE_STATEMENT);
            ps.setLong(1, set.getSetID());
            ps.setString(2, device.getDevicePath());       
            ps.setLong(3, set.getHost().getHostID().getMostSignificantBits());
            ps.setLong(4, set.getHost().getHostID().getLeastSignificantBits());
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new OMException(decodedStrings[26], e);
        } finally {
            closePreparedStmt(ps);
        }
    }

    /**
     * First decoding step: a string shorter than two characters gets its
     * only character flipped with a fixed key.
     */
    private static char[] flipLeadingCase(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            int tmp = (int) chars[0];
            tmp = tmp ^ 27;
            chars[0] = (char) tmp;
        }

        return chars;
    }

    /**
     * Second decoding step: every character is flipped with a key
     * that repeats every five characters.
     */
    private static String decodeChars(char[] chars) {
        int xorConst = 27;
        char[] decoded = chars;
        char b;
        for (int i = 0; i < decoded.length; i++) {

            switch (i % 5) {

                case 0: xorConst = 53;
                    break;
                case 1: xorConst = 64;
                    break;
                case 2: xorConst = 112;
                    break;
                case 3: xorConst = 5;
                    break;
                default: xorConst = 27;
                    break;
            }
            b = decoded[i];
            decoded[i] = (char) ((int) b ^ xorConst);

        }
        String str = new String(decoded);

        return str.intern();
    }


}
