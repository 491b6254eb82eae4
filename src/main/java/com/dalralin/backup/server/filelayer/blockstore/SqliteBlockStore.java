package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;

public class SqliteBlockStore extends SqliteJDBCBlockStore {

    private final String driverClassName = strings[1];

    private final String typeName = strings[0];

    private static final String urlPrefix;

    /**
     * Opens an encrypted SQLite file.
     *
     * @param file the file
     * @param transactionThreshold the transaction threshold
     * @param vacuumMode the vacuum mode
     * @param keyid the key id
     * @param key the key
     * @param keylen the key length
     * @param mode the encryption mode
     * @return a SqliteBlockStore
     * @throws BlockStoreException
     */
    public static SqliteBlockStore openEncrypted(File file, int transactionThreshold, VacuumMode vacuumMode,
            long keyid, String key, int keylen, EncryptionType mode, BlockFsResolver resolver)
            throws BlockStoreException {
        SqliteBlockStore result = new SqliteBlockStore(file, transactionThreshold, vacuumMode,resolver);

        result.connect();
        result.configureEncryption(keyid, key, keylen, mode);

        return result;
    }

    /**
     * Opens an ordinary Sqlite file.
     *
     * @param file the file
     * @return a SqliteBlockStore
     * @throws BlockStoreException
     */
    public static SqliteBlockStore open(File file, BlockFsResolver resolver) throws BlockStoreException {
        SqliteBlockStore result = new SqliteBlockStore(file, resolver);

        result.connect();
        result.setupSchema();

        return result;
    }

    /**
     * Constructor.
     *
     * @param file the database file
     * @param transactionThreshold the transaction threshold
     * @param vacuumMode the database vacuum mode
     * @param resolver the file system mapping resolver
     */
    private SqliteBlockStore(File file, int transactionThreshold, VacuumMode vacuumMode, BlockFsResolver resolver) {
        super(file, transactionThreshold, vacuumMode, resolver);
    }

    /**
     * Constructor.
     *
     * @param file the database file
     * @param resolver the file system mapping resolver
     */
    private SqliteBlockStore(File file, BlockFsResolver resolver) {
        super(file, resolver);
    }

    /**
     * Gets the name of the underlying database. (May not be the
     * official name of the SQL engine.)
     *
     * @return the name
     */
    @Override
    public String getName() {
        return strings[0];
    }

    /**
     * Gets the JDBC driver's name.
     *
     * @return the name
     */
    @Override
    public String getDriverClassName() {
        return strings[1];
    }

    /**
     * Gets the JDBC URL for the connection.
     *
     * @return the URL
     */
    @Override
    protected String getJdbcUrl() {
        return urlPrefix + path2;
    }
    private static final String strings[];

    static {
        String encoded[] = { "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            // each char is XOR-ed with a key picked by its index modulo 5
            while (index < chars.length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 93;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 4;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            encoded[n] = (new String(chars)).intern();
        }
        urlPrefix = encoded[0];
        strings = new String[] { encoded[1], encoded[2] };
    }
}
