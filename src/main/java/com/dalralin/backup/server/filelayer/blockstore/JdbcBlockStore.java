package com.dalralin.backup.server.filelayer.blockstore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/**
 * Base class for block stores backed by a JDBC/SQL database.
 */
public abstract class JdbcBlockStore extends BlockStoreBase {

    /** The database connection that we're using. */
    protected Connection connection;

    /** The prepared statement for looking up a block's info (key, etc.) */
    protected PreparedStatement getBlockInfoStatement;

    /** The prepared statement for looking up a block's data. */
    protected PreparedStatement getBlockDataStatement;

    /** The statement for inserting a block into the database. */
    protected PreparedStatement insertBlockStatement;

    /** The statement for deleting a block from the database. */
    protected PreparedStatement deleteBlockStatement;

    /** The database file path. */
    protected String path2;

    /**
     * Constructor.
     *
     * @param file the database file path
     * @param blockFsResolver the file system mapping resolver
     */
    protected JdbcBlockStore(String file, BlockFsResolver blockFsResolver) {
        super( blockFsResolver);
        path2= file;
    }

    /**
     * Closes the database.
     *
     * @throws BlockStoreException
     */
    @Override
    public synchronized void close() throws BlockStoreException {
        try {
            if (!connection.getAutoCommit()) {
                connection.rollback();
            }

            if (!connection.isClosed()) {
                connection.close();
            }

        } catch (SQLException se) {
            throw new BlockStoreException(strings[5], se);
        }

    }

    /**
     * Reads the info (id, flags, key and iv) of the given block.
     *
     * @param sequenceId the sequence id
     * @param encryptionId the block's encryption id
     * @return the block info, or null if not found
     */
    @Override
    public synchronized BlockInfo readBlockInfo(long sequenceId, long encryptionId) throws BlockStoreException {

        try {
            getBlockInfoStatement.setLong(1, encryptionId);
            getBlockInfoStatement.setLong(2, sequenceId);

            ResultSet rset = getBlockInfoStatement.executeQuery();

            try {

                if (rset.next()) {
                    int id = rset.getInt(1);
                    int flags = rset.getInt(2);
                    byte[] key = rset.getBytes(3);
                    byte[] iv = rset.getBytes(4);
                    return new BlockInfo(id, encryptionId, flags, key, iv);
                }

                return null;

            } finally {
                rset.close();
            }
        } catch (SQLException se) {
            throw new BlockStoreException(strings[0] + encryptionId, se);
        }
    }

    /**
     * Reads data from the given block.
     *
     * @param sequenceId the sequence id
     * @param encryptionId the block's encryption id
     * @return the block data, or null if not found
     */
    @Override
    public synchronized byte[] readBytes(long sequenceId, long encryptionId)  throws BlockStoreException {

        try {
            getBlockDataStatement.setLong(1, encryptionId);
            getBlockDataStatement.setLong(2, sequenceId);

            ResultSet rset = getBlockDataStatement.executeQuery();

            try {

                if (rset.next()) {
                    return rset.getBytes(1);
                }

                return null;


            } finally {
                rset.close();
            }
        } catch (SQLException se) {
            throw new BlockStoreException(strings[1], se);
        }
    }

    /**
     * Writes a block to the database.
     *
     * @param sequenceId the sequence id
     * @param desc the block to write
     */
    @Override
    public synchronized void writeBlock(long sequenceId, BlockDescriptor desc) throws BlockStoreException {
        try {
            insertBlockStatement.setLong(1, desc.getBlockId());
            insertBlockStatement.setLong(2, sequenceId);
            insertBlockStatement.setInt(3, desc.getFlags());
            insertBlockStatement.setBytes(4, desc.getKey());
            insertBlockStatement.setBytes(5, desc.getIv());

            insertBlockStatement.executeUpdate();
        } catch (SQLException se) {
            throw new BlockStoreException(strings[14], se);
        }
    }

    /**
     * Removes a block mapping from the database.
     *
     * @param sequenceId the sequence to remove it from
     * @param indexInSequence the index within the sequence
     * @param encryptionId the mescrypt block id
     * @throws an <code>BlockStoreException</code> if anything goes wrong
     */
    public synchronized void removeBlockMapping(long sequenceId, long indexInSequence, long encryptionId) throws BlockStoreException {
        try {
            deleteBlockStatement.setLong(1, sequenceId);
            deleteBlockStatement.setLong(2, indexInSequence);
            deleteBlockStatement.setLong(3, encryptionId);
            deleteBlockStatement.executeUpdate();
        } catch (SQLException se) {
            throw new BlockStoreException(strings[9] + sequenceId
                    +strings[8] + indexInSequence
                    +""+encryptionId+"", se);
        }
    }

    /**
     * Creates a new block sequence for writing.
     *
     * @param sequenceId the sequence id
     * @return a <code>BlockSequenceWriter</code> for the given block
     */
    @Override
    public synchronized BlockSequenceWriter openWriter(long sequenceId, CompressionType compressionType) throws BlockStoreException {
        if (sequenceId < 0) {
            throw new IllegalArgumentException(strings[6]);
        }

        begin();

        try {
            final int blockId = getLastId() + 1;
            PreparedStatement stmt = connection.prepareStatement(getCreateBlockSql());
            Date creationTime = new Date();
            try {
                stmt.setInt(1, blockId);
                stmt.setLong(2, sequenceId);
                stmt.setInt(3, compressionType.getValue());
                stmt.setLong(4,creationTime.getTime());
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
            return new SqliteBlockSequence(this, sequenceId, blockId, compressionType,creationTime);
        } catch (Exception e) {
            rollback();
            throw new BlockStoreException(strings[7], e);
        }
    }

    /**
     * Gets the id number of the most recent block in the database.
     *
     * @return the id number
     */
    protected synchronized int getLastId() throws BlockStoreException {
        try {
            Statement stmt = connection.createStatement();
            ResultSet rset = stmt.executeQuery(getMaxIdSql());

            try {
                if (rset.next()) {
                    return rset.getInt(1);
                }

                return -1;
            } finally {
                rset.close();
                stmt.close();
            }

        } catch (SQLException e) {
            throw new BlockStoreException(strings[3]);
        }
    }

    /**
     * Finds a block id, given its mescrypt id.
     *
     * @param encryptionId the mescrypt id
     * @return the block id (-1 if not found)
     */
    protected synchronized int findBlockId(long encryptionId) throws BlockStoreException {
        try {
            PreparedStatement stmt = connection.prepareStatement(getFindIdSql());
            stmt.setLong(1, encryptionId);

            ResultSet rset = stmt.executeQuery();

            try {
                if (rset.next()) {
                    return rset.getInt(1);
                }

                return -1;
            } finally {
                rset.close();
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(strings[4] + encryptionId);
        }
    }

    /**
     * Counts the number of blocks within a sequence.
     *
     * @param sequenceId the sequence to count
     * @return the block count (-1 if not found)
     */
    protected synchronized int findBlockCount(long sequenceId) throws BlockStoreException {
        try {
            PreparedStatement stmt = connection.prepareStatement(getFindCountSql());
            stmt.setLong(1, sequenceId);

            ResultSet rset = stmt.executeQuery();

            try {
                if (rset.next()) {
                    return rset.getInt(1);
                }

                return -1;
            } finally {
                rset.close();
                stmt.close();
            }
        } catch (SQLException e) {
            throw new BlockStoreException(strings[4] + sequenceId);
        }
    }

    /**
     * Opens an existing block sequence for reading.
     *
     * @param sequenceId the sequence id
     * @return a <code>BlockSequence</code> for reading the block
     * @throws BlockStoreException
     */
    @Override
    public synchronized BlockSequence openSequence(long sequenceId) throws BlockStoreException {
        if (sequenceId < 0) {
            throw new IllegalArgumentException(strings[17] + sequenceId);
        }

        boolean locked = false;
        Lock sequenceLock = getLock(sequenceId).readLock();

        sequenceLock.lock();

        try {
            PreparedStatement stmt = connection.prepareStatement(getSelectBlockSql());
            stmt.setLong(1, sequenceId);

            ResultSet rset = stmt.executeQuery();

            try {
                if (rset.next()) {
                    final long blockSequenceid = rset.getLong(1);
                    final CompressionType compressionType = CompressionType.valueOf(rset.getInt(2));
                    Date creationTime = new Date(rset.getLong(3));
                   
                    locked = true;

                    return new SqliteBlockSequence(this, sequenceId, blockSequenceid, compressionType,creationTime);
                } else {
                    throw new BlockStoreException(strings[15] + sequenceId + strings[18]);
                }
            } finally {
                rset.close();
                stmt.close();
            }
        } catch (SQLException se) {
            throw new BlockStoreException(strings[16] + sequenceId);
        } finally {
            if (!locked) {
                sequenceLock.unlock();
            }
        }
    }

    /**
     * Loads the driver and opens the connection with auto-commit off.
     */
    protected synchronized void connect() throws BlockStoreException {
        try {
            loadDriver();
            connection = DriverManager.getConnection(getJdbcUrl());
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new BlockStoreException(strings[2], e);
        }
    }

    /**
     * Loads the underlying JDBC driver.
     */
    private void loadDriver() {
        String driverName = getDriverClassName();

        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException cnf) {
            throw new RuntimeException(
                    strings[13] + getName() + strings[12] + driverName + "");
        }
    }

    /**
     * Creates the appropriate tables in the database.
     */
    protected synchronized void createTables() throws SQLException {
        connection.createStatement().execute(getCreateTablesSql());
    }

    /**
     * Does nothing.
     */
    @Override
    public void begin() throws BlockStoreException {
    }

    /**
     * Commits the current connection.
     *
     * @throws BlockStoreException
     */
    @Override
    public synchronized void commit() throws BlockStoreException {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new BlockStoreException(strings[10], e);
        }
    }

    /**
     * Rolls back the current connection.
     *
     * @throws BlockStoreException
     */
    @Override
    public synchronized void rollback() throws BlockStoreException {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new BlockStoreException(strings[11], e);
        }
    }

    /**
     * Prepares all static statements for JDBC access.
     */
    protected synchronized void prepareStatements() throws SQLException {
        insertBlockStatement = connection.prepareStatement(getInsertBlockSql());
        deleteBlockStatement = connection.prepareStatement(getDeleteBlockSql());
        getBlockInfoStatement = connection.prepareStatement(getSelectBlockInfoSql());
        getBlockDataStatement = connection.prepareStatement(getSelectBlockDataSql());
    }

    /**
     * Gets the JDBC driver's name.
     *
     * @return the name
     */
    protected abstract String getDriverClassName();

    /**
     * Gets the JDBC URL for the connection.
     *
     * @return the URL
     */
    protected abstract String getJdbcUrl();

    /**
     * Gets the SQL statement for testing for the current version of the given database.
     *
     * @return the SQL statement
     */
    protected abstract String getVersionSql();

    /**
     * Gets the SQL statement that creates the tables.
     *
     * @return the SQL statement
     */
    protected abstract String getCreateTablesSql();

    /**
     * Gets the SQL statement to fetch a block by id from the SQL database
     *
     * @return the select statement
     */
    protected abstract String getSelectBlockInfoSql();

    /**
     * Gets the SQL statement to get a block by its id from the SQL database.
     *
     * @return the select statement
     */
    protected abstract String getSelectBlockDataSql();

    /**
     * Gets the SQL statement to insert a new mapping into the SQL database.
     *
     * @return the insert statement
     */
    protected abstract String getInsertBlockSql();

    /**
     * Gets the SQL statement to delete an existing block mapping.
     *
     * @return the delete statement
     */
    protected abstract String getDeleteBlockSql();

    /**
     * Gets the SQL statement to find the maximum block id in the given SQL database.
     *
     * @return the statement
     */
    protected abstract String getMaxIdSql();

    /**
     * Gets the SQL statement to create a new sequence
     *
     * @return the statement
     */
    protected abstract String getCreateBlockSql();

    /**
     * Gets the SQL statement to fetch an existing sequence
     *
     * @return the statement
     */
    protected abstract String getSelectBlockSql();

    /**
     * Gets the SQL statement to find an ID
     *
     * @return the statement
     */
    protected abstract String getFindIdSql();

    /**
     * Gets the SQL statement to count blocks in a sequence
     *
     * @return the statement
     */
    protected abstract String getFindCountSql();

    /**
     * Configures the given encryption key and mode on the SQL server.
     *
     * @param keyid the key id
     * @param key the key
     * @param keylen the key length
     * @param mode the encryption mode
     */
    protected abstract void configureEncryption(long keyid, String key, int keylen, EncryptionType mode)
            throws SQLException, BlockStoreException;

    /**
     * Sets up the database schema if necessary.
     *
     * @throws SQLException
     */
    protected abstract void setupSchema() throws SQLException, BlockStoreException;

    private static final String strings[];

    static {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        for (int n = 0; n < encoded.length; n++) {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            // each char is XOR-ed with a key picked by its index modulo 5
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            encoded[n] = (new String(chars)).intern();
        }
        strings = encoded;
    }
}
