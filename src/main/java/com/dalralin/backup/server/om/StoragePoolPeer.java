/*
 * Maps storage pool records to and from rows of one database table and runs lookups over it: by
 * primary key, by pool name, all rows in name order, and by cluster node with or without a name. A
 * static initializer builds every SQL string once: it runs each entry of a literal array through
 * flipLeadingCase and decodeChars, then calls setup to assemble the statements from those pieces
 * and the column names. Each public lookup has a wrapper that opens an embedded connection from
 * DataEngine and closes it in finally. The wrapper delegates to an overload that takes a
 * caller-owned Connection and prepares, binds and closes its own statement. Binding and row
 * reading are the Peer overrides obj2Statement, psSetPK and rs2Obj, which all split a UUID into
 * two long columns, most significant bits first.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Instances hold no state of their own; the SQL text and column names are static and shared by
 * every instance.
 */
public class StoragePoolPeer extends Peer {

    private static final long serialVersionUID = 1L;

    /**
     * The Logger for this Peer
     */
    private static Logger logger;

    /**
     * The NAME of the database table
     */
    protected static String TABLE_NAME;

    /**
     * The columns
     */
    protected static String STORAGE_POOL_NAME_COL;
    /**
     * The _COL fields hold bare column names, which rs2Obj passes to ResultSet getters; the fields
     * without the suffix below hold the same names prefixed with TABLE_NAME for use in SQL text.
     */
    protected static String STORAGE_POOL_ID_MOST_COL;
    protected static String STORAGE_POOL_ID_LEAST_COL;
    protected static String CLUSTER_NODE_ID_MOST_COL;
    protected static String CLUSTER_NODE_ID_LEAST_COL;

    /**
     * The DB fields
     */
    protected static String STORAGE_POOL_NAME;
    /**
     * Built in the static block as TABLE_NAME, then a literal, then the matching _COL name; these
     * qualified forms go into COLUMNS and into every statement assembled in setup.
     */
    protected static String STORAGE_POOL_ID_MOST;
    protected static String STORAGE_POOL_ID_LEAST;
    protected static String CLUSTER_NODE_ID_MOST;
    protected static String CLUSTER_NODE_ID_LEAST;

    /**
     * the number of columns in the database
     */
    protected static int numColumns;

    /**
     * The columns in the database for this Peer
     */
    protected static String COLUMNS[];
    /**
     * Both clauses are built the same way from the two pool ID halves, so either one binds
     * parameters in the order psSetPK and doGetByPKPS use: most significant bits first.
     */
    protected static String WHERE_CLAUSE;
    protected static String SELECT_PK_WHERE_CLAUSE;

    /**
     * The database insert statement
     */
    private static String INSERT_STATEMENT;
    /**
     * The database update statement
     */
    protected static String UPDATE_STATEMENT;
    /**
     * The database delete statement
     */
    protected static String DELETE_STATEMENT;

    /**
     * The SELECT_STATEMENT - selects all rows of the table
     */
    protected static String SELECT_STATEMENT;
    /**
     * The SELECT_PK_STATEMENT - to get by primary key
     */
    protected static String SELECT_PK_STATEMENT; // this is the select statment to select a object using the primary key
    protected static String SELECT_ALL_ORDER_BY_NAME_STATEMENT;
    protected static String SELECT_STORAGE_POOL_NAME_STATEMENT;
    protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
    protected static String SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT;

    /**
     * Holds 28 SQL fragments and log or error messages, each at a fixed index that setup and the
     * methods below refer to by number.
     */
    private static final String[] decodedStrings;

    static {

        // Each entry becomes the decodedStrings entry at the same index, so adding or reordering
        // entries shifts every index used elsewhere in the class.
        String[] strArray = new String[]{"", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""};

        // Sized to match strArray; a longer strArray would throw ArrayIndexOutOfBoundsException
        // during class initialization.
        decodedStrings = new String[28];
        String decodeKey = "";

        for (int i = 0; i < strArray.length; i++) {
            String encoded = strArray[i];

            // flipLeadingCase alters only one-character input; decodeChars then transforms the
            // characters in place and returns an interned String.
            decodeKey = decodeChars(flipLeadingCase(encoded));

            decodedStrings[i] = decodeKey;
        }

        logger = org.apache.log4j.Logger.getLogger(StoragePoolPeer.class.getName());
        TABLE_NAME = decodeChars(flipLeadingCase("")); // this is the Table NAME
        STORAGE_POOL_NAME_COL = decodeChars(flipLeadingCase(""));
        STORAGE_POOL_ID_MOST_COL = decodeChars(flipLeadingCase(""));
        STORAGE_POOL_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
        CLUSTER_NODE_ID_MOST_COL = decodeChars(flipLeadingCase(""));
        CLUSTER_NODE_ID_LEAST_COL = decodeChars(flipLeadingCase(""));
        // rs2Obj reads results by the bare _COL names, while these TABLE_NAME-prefixed forms are
        // only placed into SQL text.
        STORAGE_POOL_NAME = TABLE_NAME + "" + STORAGE_POOL_NAME_COL;
        STORAGE_POOL_ID_MOST = TABLE_NAME + "" + STORAGE_POOL_ID_MOST_COL;
        STORAGE_POOL_ID_LEAST = TABLE_NAME + "" + STORAGE_POOL_ID_LEAST_COL;
        CLUSTER_NODE_ID_MOST = TABLE_NAME + "" + CLUSTER_NODE_ID_MOST_COL;
        CLUSTER_NODE_ID_LEAST = TABLE_NAME + "" + CLUSTER_NODE_ID_LEAST_COL;
        // Three counts the name and the two cluster node columns that setup places in COLUMNS; the
        // two pool ID columns are not in that array.
        numColumns = 3;
        // Every statement field starts null here and is filled by setup, so nothing may read them
        // before this block finishes.
        COLUMNS = null;
        WHERE_CLAUSE = null;
        SELECT_PK_WHERE_CLAUSE = null;
        INSERT_STATEMENT = null;
        UPDATE_STATEMENT = null;
        DELETE_STATEMENT = null;
        SELECT_STATEMENT = null;
        SELECT_PK_STATEMENT = null;
        SELECT_ALL_ORDER_BY_NAME_STATEMENT = null;
        SELECT_STORAGE_POOL_NAME_STATEMENT = null;
        SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
        SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = null;

        // Must run last: setup reads the column fields and decodedStrings assigned above, and
        // would fail or build wrong text if moved earlier.
        setup();
    }

    protected static void setup() {

        // An instance handed to the inherited init helpers that build the UPDATE, DELETE and
        // primary key SELECT text.
        StoragePoolPeer peer = new StoragePoolPeer();

        // COLUMNS order is name, cluster node most, cluster node least; its length comes from
        // numColumns, so the two must change together.
        COLUMNS = new String[numColumns];
        COLUMNS[0] = STORAGE_POOL_NAME;
        COLUMNS[1] = CLUSTER_NODE_ID_MOST;
        COLUMNS[2] = CLUSTER_NODE_ID_LEAST;

        WHERE_CLAUSE = initWhereClause();
        SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();

        UPDATE_STATEMENT = initUpdateStatement(peer);
        DELETE_STATEMENT = initDeleteStatement(peer);
        // SELECT_STATEMENT must be assigned before the order-by and cluster node statements below,
        // which start from its text.
        SELECT_STATEMENT = decodedStrings[11] + TABLE_NAME;
        // Column order here is name, cluster node most, cluster node least, pool ID most, pool ID
        // least; obj2Statement binds parameters 1 to 5 in exactly this order, so both must change
        // together.
        INSERT_STATEMENT = decodedStrings[16] + TABLE_NAME + decodedStrings[17] + STORAGE_POOL_NAME + decodedStrings[14] + CLUSTER_NODE_ID_MOST + decodedStrings[14] + CLUSTER_NODE_ID_LEAST
                + decodedStrings[14] + STORAGE_POOL_ID_MOST + decodedStrings[14] + STORAGE_POOL_ID_LEAST + decodedStrings[9];
        SELECT_PK_STATEMENT = initSelectPKStatement(peer);
        SELECT_ALL_ORDER_BY_NAME_STATEMENT = SELECT_STATEMENT + " " + decodedStrings[12] + STORAGE_POOL_NAME + "";
        // doGetByStoragePoolName binds the pool name at index 1 of this statement.
        SELECT_STORAGE_POOL_NAME_STATEMENT = decodedStrings[11] + TABLE_NAME + decodedStrings[8] + STORAGE_POOL_NAME + decodedStrings[7];
        // The cluster node halves appear most then least, the order doGetAllByClusterNode binds
        // them at indexes 1 and 2.
        SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = SELECT_STATEMENT + decodedStrings[8] + CLUSTER_NODE_ID_MOST + decodedStrings[13] + CLUSTER_NODE_ID_LEAST + decodedStrings[15] + decodedStrings[10]
                + STORAGE_POOL_NAME + "";
        // Column order is cluster node most, cluster node least, then pool name, matching indexes
        // 1 to 3 in doGetByStoragePoolNameAndClusterNode.
        SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT = decodedStrings[11] + TABLE_NAME + decodedStrings[8] + CLUSTER_NODE_ID_MOST + decodedStrings[13] + CLUSTER_NODE_ID_LEAST
                + decodedStrings[15] + STORAGE_POOL_NAME + decodedStrings[7];
    }

    /**
     * this is the where clause used when selecting by the primary key
     *
     * @return
     */
    protected static String initSelectPKWhereClause() {
        // Starts from decodedStrings[18] and appends the most and then the least pool ID column,
        // each followed by decodedStrings[20], with decodedStrings[19] between them.
        StringBuffer whereClause = new StringBuffer(decodedStrings[18]);
        whereClause.append(STORAGE_POOL_ID_MOST);
        whereClause.append(decodedStrings[20]);
        whereClause.append(decodedStrings[19]);
        whereClause.append(STORAGE_POOL_ID_LEAST);
        whereClause.append(decodedStrings[20]);
        whereClause.append("");
        return whereClause.toString();
    }

    /**
     * this is the where clause used when selecting
     *
     * @return
     */
    protected static String initWhereClause() {
        // Same steps and inputs as initSelectPKWhereClause, so after setup WHERE_CLAUSE and
        // SELECT_PK_WHERE_CLAUSE hold equal text.
        StringBuffer whereClause = new StringBuffer(decodedStrings[18]);
        whereClause.append(STORAGE_POOL_ID_MOST);
        whereClause.append(decodedStrings[20]);
        whereClause.append(decodedStrings[19]);
        whereClause.append(STORAGE_POOL_ID_LEAST);
        whereClause.append(decodedStrings[20]);
        whereClause.append("");
        return whereClause.toString();
    }

    @Override
    protected BaseObject newObject() {
        // Returns an empty pool with a null ID; rs2Obj sets the ID from the row it reads.
        return new StoragePool((UUID) null);
    }

    /**
     *
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetAllOrderByName(int offset, int resultLimit)
            throws OMException, OMNotFoundException {

        // Stays null if getEmbeddedConnection throws, in which case closeConnection in finally
        // receives null.
        Connection con = null;

        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetAllOrderByName(con, offset, resultLimit);
        } catch (SQLException sqle) {
            // Only SQLException from obtaining the connection can reach here, because the overload
            // catches its own SQL failures and rethrows them as OMException.
            throw new OMException(decodedStrings[0], sqle);
        } finally {
            closeConnection(con);
        }
    }

    /**
     *
     * @param con
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetAllOrderByName(Connection con, int offset, int resultLimit)
            throws OMException, OMNotFoundException {

        PreparedStatement ps = null;
        Records records = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[2] + SELECT_ALL_ORDER_BY_NAME_STATEMENT);
            }

            // Prepared through the Peer helper and closed in finally whether or not the select
            // succeeds.
            ps = prepareSelectStatement(con, SELECT_ALL_ORDER_BY_NAME_STATEMENT);

            // A fresh peer supplies the row mapping; offset and resultLimit pass through unchanged
            // to _doMultipleSelect.
            records = _doMultipleSelect(new StoragePoolPeer(), ps, offset, resultLimit);

        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[1], sqle);
        } finally {
            closePreparedStmt(ps);
        }

        return records;
    }

    /**
     *
     * @param poolID
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static StoragePool doGetByPK(UUID poolID) //Can't be abstract as it is a static
            throws OMException, OMNotFoundException {

        Connection con = null;

        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByPK(poolID, con);
        } catch (SQLException sqle) {
            // As in the other wrappers, only a failure to get the connection is wrapped here.
            throw new OMException(decodedStrings[0], sqle);
        } finally {
            closeConnection(con);
        }
    }

    /**
     *
     * @param storageID
     * @param con
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static StoragePool doGetByPK(UUID storageID, Connection con) //Can't be abstract as it is a static
            throws OMException, OMNotFoundException {

        PreparedStatement ps = null;
        StoragePool storage = null;

        try {

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[27] + SELECT_PK_STATEMENT);
            }

            // This method owns the statement: it prepares it here, doGetByPKPS binds and runs it,
            // and the finally block below closes it.
            ps = prepareSelectStatement(con, SELECT_PK_STATEMENT);

            storage = doGetByPKPS(storageID, ps);


        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[26], sqle);
        } finally {
            closePreparedStmt(ps);
        }

        return storage;
    }

    /**
     *
     * @param storageID
     * @param stmt
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    private static StoragePool doGetByPKPS(UUID storageID, PreparedStatement stmt)
            throws OMException, OMNotFoundException {


        // The result object gets the requested ID before the query runs; storageID is dereferenced
        // below, so a null ID throws NullPointerException rather than OMException.
        StoragePool storage = new StoragePool(storageID);

        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[22] + storageID.toString() + "");
        }

        try {
            // Parameter 1 is the most significant half and 2 the least, the order in which
            // SELECT_PK_WHERE_CLAUSE lists the pool ID columns.
            stmt.setLong(1, storageID.getMostSignificantBits());
            stmt.setLong(2, storageID.getLeastSignificantBits());

            // _doSelect fills storage in place, so this method returns the same object it created.
            _doSelect(storage, stmt);

            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[23] + storage.getStoragePoolName());
            }


        } catch (SQLException sqle) {
            // The statement is not closed here; doGetByPK, which prepared it, closes it.
            throw new OMException(decodedStrings[24], sqle);
        }

        return storage;
    }

    /**
     *
     * @param stoargePoolName
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static StoragePool doGetByStoragePoolName(String stoargePoolName)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByStoragePoolName(stoargePoolName, con);
        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[0], sqle);
        } finally {
            closeConnection(con);
        }
    }

    /**
     *
     * @param stoargePoolName
     * @param con
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static StoragePool doGetByStoragePoolName(String stoargePoolName, Connection con)
            throws OMException, OMNotFoundException {

        PreparedStatement ps = null;
        // Begins with a null ID, so any ID on the returned object comes from what _doSelect fills
        // in.
        StoragePool storage = new StoragePool((UUID) null);

        try {
            ps = prepareSelectStatement(con, SELECT_STORAGE_POOL_NAME_STATEMENT);
            ps.setString(1, stoargePoolName);
            _doSelect(storage, ps);
        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[25], sqle);
        } finally {
            closePreparedStmt(ps);
        }

        return storage;
    }

    /**
     *
     * @param clusterNode
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetAllByClusterNode(ClusterNode clusterNode, int offset, int resultLimit)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetAllByClusterNode(clusterNode, con, offset, resultLimit);
        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[0], sqle);
        } finally {
            closeConnection(con);
        }
    }

    /**
     *
     * @param clusterNode
     * @param con
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetAllByClusterNode(ClusterNode clusterNode, Connection con, int offset, int resultLimit)
            throws OMException, OMNotFoundException {

        PreparedStatement ps = null;

        Records records = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(decodedStrings[5] + SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
            }

            ps = prepareSelectStatement(con, SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);

            // A null clusterNode binds SQL NULL of type BIGINT to both halves instead of
            // dereferencing it; a non-null node must have a non-null server ID.
            if (clusterNode != null) {
                ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
                ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());
            } else {
                ps.setNull(1, java.sql.Types.BIGINT);
                ps.setNull(2, java.sql.Types.BIGINT);
            }

            // Offset and resultLimit are applied by _doMultipleSelect, not in the SQL built by
            // setup.
            records = _doMultipleSelect(new StoragePoolPeer(), ps, offset, resultLimit);

        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[6], sqle);
        } finally {
            closePreparedStmt(ps);
        }

        return records;
    }

    /**
     *
     * @param stoargePoolName
     * @param clusterNode
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetByStoragePoolNameAndClusterNode(String stoargePoolName, ClusterNode clusterNode, int offset, int resultLimit)
            throws OMException, OMNotFoundException {
        Connection con = null;
        try {
            con = DataEngine.getEmbeddedConnection();
            return doGetByStoragePoolNameAndClusterNode(stoargePoolName, clusterNode, con, offset, resultLimit);
        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[0], sqle);
        } finally {
            closeConnection(con);
        }
    }

    /**
     *
     * @param stoargePoolName
     * @param clusterNode
     * @param con
     * @param offset
     * @param resultLimit
     * @return
     * @throws OMException
     * @throws OMNotFoundException
     */
    public static Records doGetByStoragePoolNameAndClusterNode(String stoargePoolName, ClusterNode clusterNode, Connection con, int offset, int resultLimit)
            throws OMException, OMNotFoundException {

        PreparedStatement ps = null;
        Records records = null;
        try {
            ps = prepareSelectStatement(con, SELECT_STORAGE_POOL_NAME_BY_CLUSTER_NODE_STATEMENT);
            // Same null handling as doGetAllByClusterNode: with no node, parameters 1 and 2 get
            // BIGINT NULL.
            if (clusterNode != null) {
            ps.setLong(1, clusterNode.getServerID().getMostSignificantBits());
            ps.setLong(2, clusterNode.getServerID().getLeastSignificantBits());   
            }else{
                ps.setNull(1, java.sql.Types.BIGINT);
                ps.setNull(2, java.sql.Types.BIGINT);
            }
            // The name goes to parameter 3, after the two cluster node halves, following the order
            // in which setup concatenates this statement.
            ps.setString(3, stoargePoolName);
            records = _doMultipleSelect(new StoragePoolPeer(), ps, offset, resultLimit);
        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[4], sqle);
        } finally {
            closePreparedStmt(ps);
        }
        return records;
    }

    @Override
    protected void obj2Statement(BaseObject obj, PreparedStatement ps)
            throws SQLException {

        // The cast throws ClassCastException for any object that is not a BaseStoragePool.
        BaseStoragePool storagePool = (BaseStoragePool) obj;

        ps.setString(1, storagePool.getStoragePoolName());

        // Example: a pool with no cluster node binds its name at 1, NULL BIGINT at 2 and 3, and
        // its ID halves at 4 and 5.
        if (storagePool.getClusterNode() != null) {
            ps.setLong(2, storagePool.getClusterNode().getServerID().getMostSignificantBits());
            ps.setLong(3, storagePool.getClusterNode().getServerID().getLeastSignificantBits());
        } else {
            ps.setNull(2, java.sql.Types.BIGINT);
            ps.setNull(3, java.sql.Types.BIGINT);
        }
        // The pool ID must be set; a null ID throws NullPointerException while binding.
        ps.setLong(4, storagePool.getStoragePoolID().getMostSignificantBits());
        ps.setLong(5, storagePool.getStoragePoolID().getLeastSignificantBits());
    }

    /**
     * Method rs2Obj.
     *
     * @param obj BaseObject
     * @param rs ResultSet
     * @throws OMException
     * @throws SQLException
     */
    @Override
    protected void rs2Obj(BaseObject obj, ResultSet rs)
            throws OMException, SQLException {

        BaseStoragePool storagePool = (BaseStoragePool) obj;

        ClusterNode clusterNode = null;

        // Columns are read by bare name, not by the table-qualified form used in the SQL text.
        storagePool.setStoragePoolName(rs.getString(STORAGE_POOL_NAME_COL));

        if (logger.isDebugEnabled()) {
            logger.debug(decodedStrings[21] + rs.getString(STORAGE_POOL_NAME_COL));
        }

        // No null check is made on the ID columns, unlike the cluster node columns below.
        storagePool.setStoragePoolID(new UUID(rs.getLong(STORAGE_POOL_ID_MOST_COL), rs.getLong(STORAGE_POOL_ID_LEAST_COL)));

        try {

            // wasNull must be tested right after each getLong, since it reports only the latest
            // read and getLong returns 0 for NULL. Example: most = 5 with least NULL gives
            // hasClusterNode false, so no lookup is made.
            boolean hasClusterNode = true;

            long clusterNodeID_most = rs.getLong(CLUSTER_NODE_ID_MOST_COL);
            hasClusterNode = (hasClusterNode & !rs.wasNull());

            long clusterNodeID_least = rs.getLong(CLUSTER_NODE_ID_LEAST_COL);
            hasClusterNode = (hasClusterNode & !rs.wasNull());

            if (hasClusterNode) {
                // Runs one extra lookup for each row that has both cluster node halves.
                clusterNode = ClusterNodePeer.doGetByPK(new UUID(clusterNodeID_most, clusterNodeID_least));
            }

        } catch (SQLException | OMNotFoundException sqle) {
            // A lookup that fails with SQLException or finds no node leaves the pool without a
            // node instead of failing the whole read; other exceptions from the lookup are not
            // caught here.
            clusterNode = null;
        }

        storagePool.setClusterNode(clusterNode);

        // Marks the loaded object as saved, as _doInsertPS does after a successful insert.
        markObjectSaved(storagePool);
    }

    @Override
    protected void psSetPK(BaseObject obj, PreparedStatement ps)
            throws SQLException {

        BaseStoragePool storagePool = (BaseStoragePool) obj;

        // Binds only the two pool ID halves, most first, in the order of SELECT_PK_WHERE_CLAUSE.
        ps.setLong(1, storagePool.getStoragePoolID().getMostSignificantBits());
        ps.setLong(2, storagePool.getStoragePoolID().getLeastSignificantBits());

    }

    @Override
    protected String[] getCOLUMNS() {
        // Returns the shared static array itself, so a caller that writes into it changes it for
        // every peer.
        return COLUMNS;
    }

    @Override
    protected String getDATABASE_NAME() {
        // DATABASE_NAME and PRIMARYKEY are not declared in this class and resolve to inherited
        // fields.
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

    /**
     * This will return the where clause used when selecting object using the
     * primary key
     *
     * @return
     */
    @Override
    protected String getSELECT_PK_WHERE_CLAUSE() {
        return SELECT_PK_WHERE_CLAUSE;
    }

    @Override
    protected void _doInsertPS(BaseObject baseObj, PreparedStatement ps)
            throws OMException {

        BaseStoragePool storagePool = (BaseStoragePool) baseObj;

        try {
            obj2Statement(storagePool, ps);

            // executeUpdate runs before markObjectSaved, so a failed insert throws OMException and
            // leaves the object unmarked.
            ps.executeUpdate();

        } catch (SQLException sqle) {
            throw new OMException(decodedStrings[3], sqle);
        }

        markObjectSaved(storagePool);
    }

    // XORs every character with a repeating five-character key
    private static String decodeChars(char[] charArray) {

        int length = charArray.length;

        // checkEnd alternates with the XOR step, so each pass either tests the bound or transforms
        // one character. A one-character array starts with checkEnd false and so has its character
        // transformed before any bound test. An empty array starts with it true and breaks at
        // once.
        boolean checkEnd = (length != 1);
        char[] result = charArray;

        int start = 0;
        int end = length;

        // chars, result and the argument are one array, so the input is changed in place and also
        // becomes the returned String's content.
        char[] chars = result;
        int index = start;

        do {

            if (checkEnd) {

                if (index >= end) {
                    break;
                }
                checkEnd = false;

            } else {

                char currentChar = chars[index];
                char newChar = '0';

                // Example: index 7 gives 7 % 5 = 2, so that character is XORed with 'd'; index 5
                // wraps back to 'j'.
                switch (index % 5) {
                    case 0:
                        newChar = 'j';
                        break;
                    case 1:
                        newChar = '\n';
                        break;
                    case 2:
                        newChar = 'd';
                        break;
                    case 3:
                        newChar = 'U';
                        break;
                    default:
                        newChar = 'v';
                }

                currentChar = (char) (currentChar ^ newChar);
                chars[index] = currentChar;

                index++;

                checkEnd = true;
            }

        } while (true);

        // return the String
        return new String(result).intern();

    }

    /**
     * Arrays of two or more characters and empty arrays come back untouched; a one-character array
     * is changed in place and returned.
     */
    private static char[] flipLeadingCase(String str) {

        // a single character string gets its character XOR-ed with 'v'
        char[] chars = str.toCharArray();
        char first = 0;
        if (chars.length >= 2) {
            return chars;
        }
         if (chars.length == 0) {
            return chars;
        }

        first = chars[0];
        first = (char) (first ^ 'v');

        chars[0] = first;

        return chars;
    }
}
