/*
 * Keeps one shared, reference-counted IndexedRecordFile per incremental for a single partition
 * file layer. Callers get a record through writeData, which creates the file, or through open and
 * its aliases, which load a finished incremental. Each record must be handed back through release
 * or a close alias, and the last release closes it and removes it from the map. Acquire and
 * release both check that the incremental's host, set and partition key matches the layer's
 * identity. All map and counter changes happen while holding the openLayers monitor.
 */
package com.dalralin.backup.server.filelayer.cache2;

import lib.shared.util.concurrent.sync.flags.Latch;

import com.dalralin.backup.server.ServerInfo;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache3.CacheKey;
import com.dalralin.backup.server.filelayer.cache3.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.util.UtilException;

import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class IncrementalLayerCache {

	private static Logger logger = Logger.getLogger(IncrementalLayerCache.class.getName());
	/**
	 * Keyed by incremental ID, and also the lock that guards every lookup, insert, removal and
	 * counter change.
	 */
	private HashMap<Long, IndexedRecordFile> openLayers;
	private PartitionFileLayer fileLayer;
	/**
	 * Once closeAll latches this, acquire throws for every later call.
	 */
	private Latch shutdownLatch = new Latch(false);

	private static final String[] MESSAGES = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// XOR-decodes an entry of the message table with a repeating five-value key
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			// The key is chosen by character position, so index 7 gives 7 % 5 = 2 and uses the
			// case 2 value.
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 117;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	
	public IncrementalLayerCache(PartitionFileLayer fileLayer) {
		// When the check is on, the frame at index 2 is taken as the caller, and any caller class
		// other than PartitionFileLayer is refused.
		if(ServerInfo.isStackCheckEnabled()) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if(stackTrace[2].getClassName().equals(PartitionFileLayer.class.getName())) {
				//ok
			} else {
				throw new IllegalAccessError(MESSAGES[0]+stackTrace[2].getClassName());
			}			
		}
		this.fileLayer = fileLayer;
		this.openLayers = new HashMap<Long, IndexedRecordFile>();
	}
	public IndexedRecordFile writeData(Incremental inc, long pointer, byte buf[], int start, QuotaTracker quotaTracker) throws FileLayerException, DirtyException, UtilException {
		IndexedRecordFile rf = null;
		// Holding the lock across both acquire and create stops another thread from getting this
		// record before create has finished.
		synchronized (openLayers) {
			// With verifyDirty false there is no finished check and no load, because the file is
			// about to be created.
			rf = acquire(inc, false);
			boolean ok = false;
			try {
				rf.create(PartitionFileLayer.getIncrementalFile(inc, inc.getHost()), inc.getSet().getSetID(), pointer, buf, start, quotaTracker);
				ok = true;
			} finally {
				// A failed create force-releases the record whatever its count, and the original
				// exception still propagates. A close failure here is only logged so it does not
				// replace that exception.
				if(!ok) {
					try {
						releaseForced(rf, true);
					} catch (FileLayerException e) {
						logger.error(MESSAGES[6]+fileLayer.getIdentity() + MESSAGES[2]+inc.getIncrementalID() + "", e);
					}
				}
			}
		}
		if(logger.isDebugEnabled()) {
			logger.warn(MESSAGES[11]+fileLayer.getIdentity() + MESSAGES[2]+inc.getIncrementalID() + "");
		}
		return rf;
	}
	public IndexedRecordFile openWriter(Incremental inc, long pointer, byte buf[], int start, QuotaTracker quotaTracker) throws FileLayerException, DirtyException, UtilException {
		return writeData(inc, pointer, buf, start, quotaTracker);
	}

	public IndexedRecordFile openIndex(Incremental inc) throws FileLayerException, DirtyException {
		return open(inc);
	}

	public IndexedRecordFile openHandle(Incremental inc) throws FileLayerException, DirtyException {
		return open(inc);
	}

	public IndexedRecordFile createReader(Incremental inc) throws FileLayerException, DirtyException {
		return open(inc);
	}

	public IndexedRecordFile readHeader(Incremental inc) throws FileLayerException, DirtyException {
		return open(inc);
	}

	public void close(IndexedRecordFile recordFile) throws FileLayerException {
		release(recordFile);
	}

	public void closeHandle(IndexedRecordFile recordFile) throws FileLayerException {
		release(recordFile);
	}

	public void closeReader(IndexedRecordFile recordFile) throws FileLayerException {
		release(recordFile);
	}

	public IndexedRecordFile open(Incremental inc) throws FileLayerException, DirtyException {
		return acquire(inc, true);
	}
	/**
	 * Returns the cached record when one exists, or else a new unopened one. Either way the record
	 * counts one more holder, which the caller must release.
	 */
	private IndexedRecordFile acquire(Incremental inc, boolean verifyDirty) throws FileLayerException, DirtyException {
		
		if(shutdownLatch.isLatched()) {
			throw new FileLayerException(MESSAGES[7]+fileLayer.getIdentity() + MESSAGES[10]);
		}
		IndexedRecordFile recordFile = null;
		CacheKey key = partitionKey(inc);
		verifyKey(key);
		synchronized (openLayers) {
			// Reusing the existing entry lets every holder share one access counter.
			recordFile = openLayers.get(inc.getIncrementalID());
			if(recordFile == null) {
				recordFile = new IndexedRecordFile(fileLayer.getIdentity(), inc.getIncrementalID());
			}
			// Only an unopened record is loaded, and only if the incremental is finished. A record
			// that is already open skips that check.
			if(verifyDirty && !recordFile.isOpen()) {
				if(!inc.isIncrementalFinished()) {
					throw new FileLayerException(MESSAGES[9]+fileLayer.getIdentity() + MESSAGES[2]+inc.getIncrementalID() + "");
				}
				boolean open = false;
				try {
					recordFile.load(PartitionFileLayer.getIncrementalFile(inc, inc.getHost()));
					open = true;
				} finally {
					// If load fails the record is closed, and it never reaches the map or the
					// counter because the exception leaves the block first.
					if(!open) {
						try {
							recordFile.close();
						} catch (FileLayerException e) {
							logger.error(MESSAGES[6]+fileLayer.getIdentity() + MESSAGES[2]+inc.getIncrementalID() + "", e);
						}
					}
				}
			}
			openLayers.put(inc.getIncrementalID(), recordFile);
			// Two opens of the same incremental, with no release between them, leave the counter
			// at 2.
			recordFile.accessCounter.incrementAndGet();
			if(logger.isDebugEnabled()) {
				logger.warn(MESSAGES[8]+fileLayer.getIdentity() + MESSAGES[2]+inc.getIncrementalID() + "");
			}
		}
		
		return recordFile;
	}
	public void release(IndexedRecordFile recordFile) throws FileLayerException {
		releaseForced(recordFile, false);
	}
	public void releaseForced(IndexedRecordFile recordFile, boolean forced) throws FileLayerException {
		CacheKey key = recordFile.getKey();
		verifyKey(key);
		synchronized (openLayers) {
			// A count going from 2 to 1 leaves the record open, and one going from 1 to 0 closes
			// it and removes it. Passing forced as true closes it even while other holders remain.
			recordFile.accessCounter.decrementAndGet();

			if(forced || recordFile.accessCounter.get() == 0) {
				openLayers.remove(recordFile.getSequence());
				recordFile.close();
			}
		    if(logger.isDebugEnabled()) {
		        logger.warn(MESSAGES[1]+fileLayer.getIdentity() + MESSAGES[2]+recordFile.getSequence() + "");	        
		    }		  
		}
		
	}
	/**
	 * Rejects any key that is not equal to this layer's identity, so records from another
	 * partition are refused.
	 */
	public void verifyKey(CacheKey key) throws FileLayerException {
		CacheKey actual = fileLayer.getIdentity();
		if(actual.equals(key) == false) {
			throw new FileLayerException(MESSAGES[13]+fileLayer.getIdentity()+MESSAGES[12] + key);
		}
	}

	/**
	 * Builds the key from the host, set and partition. A null incremental, or one whose device is
	 * not a partition, is rejected.
	 */
	public static CacheKey partitionKey(Incremental inc) throws FileLayerException {
		if(inc == null) {
			throw new FileLayerException(MESSAGES[3]);
		}
		if(!inc.getDevice().isPartition()) {
			throw new FileLayerException(MESSAGES[4]);
		}
		return new CacheKey(inc.getHost(), inc.getSet(), (Partition)inc.getDevice());
	}
	public void closeAll() {
		boolean stopEarly = BlockPointer.checked;
		if(ServerInfo.isStackCheckEnabled()) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if(stackTrace[2].getClassName().equals(PartitionFileLayer.class.getName())) {
				//ok
			} else {
				throw new IllegalAccessError(MESSAGES[0]+stackTrace[2].getClassName());
			}			
		}		
		// The latch is set before taking the lock, so any acquire that checks it afterwards fails.
		shutdownLatch.latch(true);
		synchronized (openLayers) {
			Collection<IndexedRecordFile> files = openLayers.values();
			for(IndexedRecordFile f:files) {
				try {
					// Throwables from close are only logged and are not propagated to the caller.
					f.close();
				} catch (Throwable e) {
					logger.error(MESSAGES[5]+fileLayer.getIdentity() + MESSAGES[2]+f.getSequence() + "", e);
				}
				if(stopEarly) {
					break;
				}
			}
		}
	}
}
