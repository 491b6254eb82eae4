/*
 * Keeps one shared BlockStore per PartitionKey and counts its users, so every openStore or
 * acquireStore call has to be matched by one releaseStore. openStore builds the store file in the
 * set directory given by PartitionFileLayer, acquireStore opens the file without creating
 * directories, and both reuse an instance already mapped to the key. A store is closed and removed
 * only when its count drops to zero. blockFile and blockDirectory derive locations, with
 * blockDirectory checking or creating each level through ensureDirectory.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;

import java.io.File;
import java.util.HashMap;

/**
 * Registry for block stores.  Manages the lifecycle of all
 * open block stores.  If a block store
 * is open through the registry, it will <b>NEVER BE CLOSED
 * PREMATURELY</b> and can always be expected to be available
 * whenever the registry is asked to provide access to a store.
 */
public class BlockStoreRegistry
{
    /**
     * Created lazily by getInstance under the class lock, so one registry serves the whole
     * process.
     */
    private static BlockStoreRegistry instance;
    /**
     * Maps each PartitionKey to its open BlockStore; every read and write happens inside a
     * synchronized method of the registry.
     */
    private HashMap stores;
    /**
     * Maps each PartitionKey to an Integer count of outstanding opens and acquires, kept in step
     * with the stores map.
     */
    private HashMap refCounts;
    private static final String[] strings;

    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        int[] mask = { 9, 51, 87, 78, 119 };
        strings = new String[encoded.length];
        for ( int n = 0; n < encoded.length; n++ )
        {
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            // message texts are stored masked; each character is XORed with a key cycled by position
            while (pos < chars.length)
            {
                chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
                pos++;
            }
            strings[n] = new String(chars).intern();
        }
    }

    public static synchronized BlockStoreRegistry getInstance()
    {
        if ( instance == null )
            instance = new BlockStoreRegistry();

        return instance;
    }

    private BlockStoreRegistry()
    {
        this.stores = new HashMap();
        this.refCounts = new HashMap();
    }

    /**
     * If a store is already mapped to the key, it is returned and the file size, vacuum mode,
     * encryption and cache size given here are not used; either way the key's count rises by one.
     */
    public synchronized BlockStore openStore(Host host, Set set, StorageDisk device, PartitionKey key, int fileSize, SqliteJDBCBlockStore.VacuumMode vacuumMode, EncryptionType encryptionType, int cacheSize)
            throws BlockStoreException
    {
        BlockStore store = (BlockStore) stores.get(key);

        if ( store == null )
        {
            // Passing true lets PartitionFileLayer create the set directory if it is missing.
            File blockFile = blockFile(host, set, device, key, true);
            // An existing block file at this path is deleted before the store is opened.
            boolean existed = blockFile.exists();
            boolean overwrote = existed && blockFile.delete();
            if ( overwrote )
                blockFile.delete();

            store = BlockStoreBase.open(blockFile, fileSize, vacuumMode, key.getSetId(), key.getDevicePath(), cacheSize,encryptionType,
                    new DefaultBlockFsResolver());
            stores.put(key, store);
        }

        // Counting is the same for new and reused stores, e.g. two calls on one key leave a count
        // of 2.
        Integer rc = (Integer) refCounts.get(key);

        if ( rc == null )
            rc = new Integer(0);

        rc = rc.intValue() + 1;
        refCounts.put(key, rc);

        return store;
    }

    /**
     * Opens the file with BlockStoreBase's default settings when no store is mapped; directories
     * are not created here.
     */
    public synchronized BlockStore acquireStore(Host host, Set set, StorageDisk device, PartitionKey key)
            throws BlockStoreException
    {
        BlockStore store = (BlockStore) stores.get(key);

        if ( store == null )
        {
            File blockFile = blockFile(host, set, device, key, false);
            store = BlockStoreBase.open(blockFile,new DefaultBlockFsResolver());
            stores.put(key, store);
        }

        Integer rc = (Integer) refCounts.get(key);

        if ( rc == null )
            rc = new Integer(0);

        rc = rc.intValue() + 1;
        refCounts.put(key, rc);

        return store;
    }

    /**
     * Drops one use of the key, e.g. a count of 2 becomes 1 and the store stays open, while 1
     * becomes 0 and the store passed in is removed and closed.
     */
    public synchronized void releaseStore(PartitionKey key, BlockStore store)
            throws BlockStoreException
    {
        // The key must have been counted by openStore or acquireStore first, because unboxing a
        // missing entry throws NullPointerException.
        Integer rc = new Integer(((Integer) refCounts.get(key)).intValue() - 1);
        refCounts.put(key, rc);

        if ( rc.intValue() == 0 )
        {
            stores.remove(key);
            store.close();
        }
    }

    /**
     * Resolves the store file inside the set directory, named from the device path's storage
     * device name plus a fixed suffix; directory lookup failures are rethrown as
     * BlockStoreException with the cause kept.
     */
    public static File blockFile(Host host, Set set, StorageDisk device, PartitionKey key, boolean mkdirs)
            throws BlockStoreException
    {
        try
        {
            File partitionDir = PartitionFileLayer.getSetDirectory(host, set, device, mkdirs);
            return new File(partitionDir, BaseDevice.getStorageDevName(key.getDevicePath()) + strings[0]);
        }
        catch ( FileLayerException e )
        {
            throw new BlockStoreException(strings[1], e);
        }
    }

    /**
     * Builds dataDir, then hostName, host id and set id beneath it, one level at a time, so that
     * the single-level mkdir in ensureDirectory always has an existing parent when create is true.
     */
    public static File blockDirectory(String dataDir, String hostName, PartitionKey key, boolean mkdirs)
            throws BlockStoreException
    {

        File d = new File(dataDir);
        ensureDirectory(d, strings[5], mkdirs);
        d = new File(d, hostName);
        ensureDirectory(d, strings[3], mkdirs);
        d = new File(d, key.getHostId().toString());
        ensureDirectory(d, strings[4], mkdirs);
        d = new File(d, Long.toString(key.getSetId()));
        return ensureDirectory(d, strings[2], mkdirs);
    }

    /**
     * Returns the directory unchanged when it is missing and create is false; it throws when
     * creation fails, when the path exists but is not a directory, or when a SecurityException
     * occurs during the checks.
     */
    private static File ensureDirectory(File directory, String type, boolean create)
            throws BlockStoreException
    {
        try
        {
            if ( !directory.exists() )
            {
                if ( create )
                {
                    if ( !directory.mkdir() )
                        throw new BlockStoreException(strings[8] + type + strings[9] + directory.getAbsolutePath() +
                                strings[10]);
                }
            } else if ( !directory.isDirectory() )
            {
                throw new BlockStoreException(type + strings[9] + directory.getAbsolutePath() +
                        strings[7]);
            }

            return directory;
        }
        catch ( SecurityException e )
        {
            throw new BlockStoreException(type + strings[6] + directory.getAbsolutePath() +
                    strings[10]);
        }
    }

}
