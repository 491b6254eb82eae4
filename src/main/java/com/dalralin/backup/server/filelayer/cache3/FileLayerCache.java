/*
 * Process-wide, reference-counted cache of PartitionFileLayer objects keyed by host, set and
 * partition. Each acquire finds or creates a layer under the handles lock and increments its
 * counter. Each release decrements it, and at zero removes the layer from the map and closes it.
 * Callers must pair every successful acquire with exactly one release.
 */
package com.dalralin.backup.server.filelayer.cache3;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.InvalidArgumentException;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class FileLayerCache {

	// string constants are stored XOR-masked and unmasked at class load
	private static final String[] TEXT = { decode(""), decode(""), decode(""), decode("") };

	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 12;
				break;
			case 1:
				mask = 73;
				break;
			case 2:
				mask = 70;
				break;
			case 3:
				mask = 52;
				break;
			default:
				mask = 42;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	private static Logger logger = Logger.getLogger(FileLayerCache.class.getName());

	private static FileLayerCache instance = null;

	/**
	 * Lazy singleton; synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized FileLayerCache getInstance() {
		if (instance == null)
			instance = new FileLayerCache();

		return instance;
	}

	private FileLayerCache() {
		if (logger.isDebugEnabled())
			logger.debug(TEXT[2]);
	}

	/**
	 * CacheKey to PartitionFileLayer; it is also the monitor guarding every counter change.
	 */
	private HashMap handles = new HashMap();

	/**
	 * Acquires the layer and writes one block while still holding the handles lock, so a
	 * concurrent release cannot close the layer between the two steps.
	 */
	public PartitionFileLayer acquire(Host host, Set set, Partition part, int region, int blockNumber, byte[] buff,
			int dirty, boolean freeSource, QuotaTracker quota) throws FileLayerException, DirtyException,
			InvalidArgumentException {
		PartitionFileLayer layer;
		synchronized (handles) {
			// The nested acquire locks handles again; this works because Java monitors are
			// reentrant.
			layer = this.acquire(host, set, part, false);
			boolean ok = false;
			try {
				layer.writeBlock(region, blockNumber, buff, dirty, freeSource, quota);
				ok = true;
			} finally {
				if (!ok)
					release(layer);
			}
		}
		if (logger.isDebugEnabled())
			logger.debug(TEXT[1] + layer);
		return layer;
	}

	/**
	 * openFD only opens a layer that is not already open. A cached layer found with openFD false
	 * is returned in whatever state it is in.
	 */
	public PartitionFileLayer acquire(Host host, Set set, Partition part, boolean openFD) throws FileLayerException,
			DirtyException {
		CacheKey key = new CacheKey(host, set, part);
		PartitionFileLayer layer = null;
		synchronized (handles) {
			layer = (PartitionFileLayer) handles.get(key);
			if (layer == null)
				layer = new PartitionFileLayer(host, set, part);
			if (openFD && !layer.isOpen())
				layer.open();
			// Putting the layer back even when it was found is harmless, because it maps the same
			// key to the same layer.
			handles.put(key, layer);

			layer.counter.incrementAndGet();
			if (logger.isDebugEnabled())
				logger.debug(TEXT[0] + layer);
		}
		return layer;
	}

	/**
	 * Removal uses layer.getIdentity() as the map key. After the counter reaches zero the layer is
	 * closed, and a later acquire builds a new one.
	 */
	public void release(PartitionFileLayer layer) throws FileLayerException {
		synchronized (handles) {
			layer.counter.decrementAndGet();
			if (layer.counter.get() == 0) {
				handles.remove(layer.getIdentity());
				layer.close();
			}
			if (logger.isDebugEnabled())
				logger.debug(TEXT[3] + layer);
		}

	}
}
