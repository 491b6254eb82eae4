/*
 * Shared base for block stores: static open methods that hand off to SqliteBlockStore, plus the
 * common settings fields and a per-block read/write lock table. Subclasses provide block queries,
 * naming and block-info reads. getLock creates locks lazily under the object monitor, and
 * unlockRead releases the read side of the same lock.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract public class BlockStoreBase implements BlockStore,BlockTransaction {
	public final static String DEFAULT_TAG = decode("");
	long size;
	String path;
	int blockCount;
	EncryptionType encryptionType;
	BlockFsResolver options;
	
	
	/**
	 * Maps a boxed Long block id to its ReadWriteLock; it is only read and filled inside the
	 * synchronized getLock.
	 */
	protected Map locks;

	// string constants are stored XOR-masked and unmasked at class load
	private static String decode(String masked) {
		// Same position-modulo-5 XOR unmasking as in the other classes, but with this class's own
		// five masks.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 51;
				break;
			case 1:
				mask = 64;
				break;
			case 2:
				mask = 76;
				break;
			case 3:
				mask = 108;
				break;
			default:
				mask = 48;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Opens or creates an encrypted store, passing every setting unchanged to
	 * SqliteBlockStore.openEncrypted.
	 */
	public static BlockStore open(File file, int blockSz, SqliteJDBCBlockStore.VacuumMode autoVacuum, long autoVacuumEvery,
			String encryptionTag, int keyLength, EncryptionType encryptionType, BlockFsResolver options) throws BlockStoreException {
		return SqliteBlockStore.openEncrypted(file, blockSz, autoVacuum, autoVacuumEvery, encryptionTag, keyLength, encryptionType, options);
	}
	
	public static BlockStore open(File file, BlockFsResolver options) throws BlockStoreException {
		return SqliteBlockStore.open(file,options);
	}


	BlockStoreBase(BlockFsResolver options) {
		this.options = options;
		locks = new HashMap();
	}


	@Override
	public int getBlockSize() {
		return blockCount;
	}
	
	protected void setOptions(BlockFsResolver options){
		this.options=options;
	}
	
	/**
	 * Synchronized so that two threads asking for the same id get the same lock object. The long
	 * id is autoboxed to Long for both get and put, so lookups match.
	 */
	protected synchronized ReadWriteLock getLock(long blockId){
		ReadWriteLock lock = (ReadWriteLock)locks.get(blockId);
		if(lock==null){
			// Fair mode grants the lock to waiting threads roughly in arrival order.
			lock = new ReentrantReadWriteLock(true);
			locks.put(blockId, lock);
		}
		return lock;
	}	
	/**
	 * The caller must hold this block's read lock; otherwise ReentrantReadWriteLock throws
	 * IllegalMonitorStateException.
	 */
	protected void unlockRead(long blockId){
		getLock(blockId).readLock().unlock();
	}
	protected abstract ResultSet queryBlock(long id)throws BlockStoreException ;

	public abstract String getName();

	public abstract BlockInfo readBlockInfo(long sequenceId, long encryptionId) throws BlockStoreException;
}
