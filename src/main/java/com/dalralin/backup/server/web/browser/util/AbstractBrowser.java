/*
 * Serves as the base for browsers that show one incremental backup as a FileSystem view. The
 * constructor stores the user, the host and the root path. open builds fileSystemView in one of
 * two ways, chosen by whether the system property named by strings[0] is set: through a block
 * store from BlockStoreRegistry with a block sequence for the incremental, or through an FsSession
 * over the incremental and rootPath. refresh releases whatever that same test selects, so open
 * must come first and the property must not change between the two calls. Static helpers turn
 * BrowseKey values into strings and back, with timestamps written by one shared date format.
 */
package com.dalralin.backup.server.web.browser.util;

import com.dalralin.backup.server.filelayer.blockstore.BlockSequence;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreRegistry;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.list.ListFile;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.web.browser.Browsable;
import com.dalralin.backup.server.web.browser.BrowseKey;
import com.dalralin.util.web.WebException;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

abstract public class AbstractBrowser implements Browsable {
	private static Logger	log	= Logger.getLogger(AbstractBrowser.class.getName());

	/**
	 * Shared by every instance and thread. It is set in the last static block, which depends on
	 * textual order: strings must already be filled in, because the pattern comes from strings[3].
	 */
	protected static DateFormat	dateFormat;
	
	public AbstractBrowser(User user, Host host, String rootPath) {
		this.user = user;
		this.host = host;
		this.rootPath = rootPath;
		
	}

	/**
	 * Used only when the property is unset; it stays null otherwise, which is why refresh checks
	 * it for null.
	 */
	protected FsSession	fsSession		= null;
	protected FileSystem	fileSystemView	= null;

	/**
	 * Set only when the property is set. In that case fileSystemView wraps session, and refresh
	 * gives both session and blockStore back.
	 */
	private BlockSequence	session;
	PartitionKey			blockStoreContext;
	BlockStore				blockStore;

	protected User		user;
	protected Host		host;
	protected String	rootPath;


	protected void refresh() throws WebException {
		// The property is read again on every call rather than stored, so refresh and open each
		// make their own choice.
		if (System.getProperties().getProperty(strings[0]) != null) {
			try {
				// The sequence is discarded before the store goes back to the registry, the
				// reverse of the order open acquired them.
				session.discard();
				BlockStoreRegistry.getInstance().releaseStore(blockStoreContext, blockStore);
			} catch (BlockStoreException e) {
				// If discard throws, releaseStore is skipped and the failure becomes a
				// WebException.
				throw new WebException(strings[2], e);
			}
		} else {
			if (fsSession != null)
				fsSession.close();
		}
	}

	
	protected void open(Set set, Incremental incremental) throws WebException {
		if (System.getProperties().getProperty(strings[0]) != null) {
			try {
				
				// The incremental's device is cast to Partition; any other device type throws
				// ClassCastException here, which neither catch handles.
				blockStoreContext = new PartitionKey(host, set,(Partition) incremental.getDevice());				
				// The store is acquired for the set's own host, while the partition key is built
				// from the browser's host field.
				blockStore = BlockStoreRegistry.getInstance().acquireStore(set.getHost(), set, set.getStorageDisk(), blockStoreContext);
				// Opens the sequence for this incremental, found by its ID.
				session = blockStore.openSequence(incremental.getIncrementalID());
				fileSystemView = AbstractFileSystem.createFileSystem(session);
			} catch (BlockStoreException e) {
				throw new WebException(strings[1], e);
			} catch (FsException e) {				
				throw new WebException(strings[1], e);
			}	
		} else {
			
			// On this path the session is closed later by refresh, not here.
			fsSession = new FsSession(incremental, rootPath);
			fsSession.open();

			fileSystemView = fsSession.getFileSystem();
		}
	}

	/**
	 * Same as the five-argument form with a null timestamp, so the incremental's creation time is
	 * formatted and used.
	 */
	public static String buildKey(ListFile file, Set set, Partition partition, Incremental incremental) {
		return buildKey(file, set, partition, incremental, null);
	}

	public static String buildKey(ListFile file, Set set, Partition partition, Incremental incremental, String timestamp) {
		if (timestamp == null) {
			// Goes through the synchronized format override, so concurrent callers can share
			// dateFormat.
			timestamp = dateFormat.format(incremental.getTimeIncrementalCreated());
		}
		BrowseKey key = new BrowseKey();
		// Field order is set ID, timestamp, device path, incremental ID, file offset and inode
		// number; parseKey reads a key back through BrowseKey.parse.
		key.set(set.getSetID(), timestamp, partition.getDevicePath(), incremental.getIncrementalID(), file.getFileOffset(), file.getInodeNumber());

		return key.format();
	}

	public static BrowseKey parseKey(String key) throws WebException {
		return BrowseKey.parse(key);
	}

	
	/** Decoded string constants */
	private static final String[] strings;
	
	static {
		// Index 0 names the system property that selects the block store path, 1 is the open
		// failure message, 2 is the refresh failure message, and 3 is the date pattern. Each is
		// XOR-decoded with keys chosen by position modulo 5.
		strings = new String[4];
		char[] string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++){
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5){
							default:
								key = 28;
								break;
							case 0:
								key = 'y';
								break;
							case 1:
								key = 93;
								break;
							case 2:
								key = '#';
								break;
							case 3:
								key = 'L';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[0] = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++){
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5){
							default:
								key = 28;
								break;
							case 0:
								key = 'y';
								break;
							case 1:
								key = 93;
								break;
							case 2:
								key = '#';
								break;
							case 3:
								key = 'L';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[1] = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++){
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5){
							default:
								key = 28;
								break;
							case 0:
								key = 'y';
								break;
							case 1:
								key = 93;
								break;
							case 2:
								key = '#';
								break;
							case 3:
								key = 'L';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[2] = new String(string1).intern();
		
		string1 = "".toCharArray();
		{
			for (int i1 = 0, i2 = string1.length;
					i2 > i1;
					i1++){
						char[] chars = string1;
						int index = i1;
						char[] buffer = chars;
						int pos = index;
						char c = buffer[pos];
						int keyIndex = i1;
						char key;
						switch (keyIndex % 5){
							default:
								key = 28;
								break;
							case 0:
								key = 'y';
								break;
							case 1:
								key = 93;
								break;
							case 2:
								key = '#';
								break;
							case 3:
								key = 'L';
								break;
						}
						buffer[pos] = (char) (c ^ key);
					}
		}
		strings[3] = new String(string1).intern();
	}

	static {
		// shared by all requests, so formatting is synchronized: SimpleDateFormat is not thread-safe
		dateFormat = new SimpleDateFormat(strings[3], Locale.getDefault()) {
			// DateFormat.format(Date) delegates to this three-argument method, so synchronizing
			// this one override covers calls made through buildKey.
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
				return super.format(date, toAppendTo, pos);
			}
		};

	}

}
