/*
 * Reads the entries stored in attribute 32 of a root NodeCache, resolves each one to an attribute
 * inside the record it names, and returns them keyed by size and secondary name. Records are
 * loaded from the stream on demand and cached by number. Repeated non-resident entries under one
 * key are merged into the first by appending their runs.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.stream.BlockInputStream;
import com.dalralin.backup.server.fs.stream.SeekableBlockInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TreeLoader {
	
	private static final String[] strings;
	
	static {
		String[] buff = new String[5];
		char[] qq = "".toCharArray();
		int cmd = -1;
		while (true){
			char[] encodedChars = qq;
			// each char is XOR-ed with a five-value rotating key
			for (int charOffset = 0; charOffset < encodedChars.length; charOffset++){
				char encodedChar = encodedChars[charOffset];
				int charKey;
				switch (charOffset % 5){
				case 0:
					charKey = 40;
					break;
				case 1:
					charKey = 26;
					break;
				case 2:
					charKey = 102;
					break;
				case 3:
					charKey = 109;
					break;
				default:
					charKey = 105;
					break;
				}
				encodedChars[charOffset] = ((char)(encodedChar ^ charKey));
			}
			String convChars = new String(encodedChars).intern();
			switch (cmd){
				default:
					buff[0] = convChars;
					qq = "".toCharArray();
					cmd = 0;
				continue;
				
				case 0:
					buff[1] = convChars;
					qq = "".toCharArray();
					cmd = 1;
				continue;
				
				case 1:
					buff[2] = convChars;
					qq = "".toCharArray();
					cmd = 2;
				continue;
				
				case 2:
					buff[3] = convChars;
					qq = "".toCharArray();
					cmd = 3;
				continue;
				
				case 3:
					buff[4] = convChars;
				break;
			}
			break;
		}
		strings = buff;
	}
    private static Logger log = Logger.getLogger(TreeLoader.class.getName());
	/**
	 * Cache of loaded records keyed by record number, seeded with the root under root.getLength().
	 */
	protected Map entries; //Long->NodeCache
	protected NodeCache root;
	protected SeekableBlockInputStream stream;

	public TreeLoader(NodeCache root, SeekableBlockInputStream stream) {
		this.root = root;
		this.stream = stream;
		this.entries = new HashMap();
		this.entries.put(new Long(root.getLength()), root);
	}

	public Map loadEntries() throws FsException, IOException { 
		 
		Map entries = new HashMap();
		List files = new ArrayList();
		Attribute indexRoot = root.getNode(32, "");
		if(indexRoot == null){
			// Returns null when root.getNode(32, "") finds nothing.
			return null;
		}
		SeekableBlockInputStream in = indexRoot.getSource();
		int len = 0;
		// Entries are read back to back until their summed record lengths reach the attribute's
		// data size.
		while(len < indexRoot.getHeader().getDataSize()){
			FileRecord file = new FileRecord();
			file.setReader(root.getCodec());
			file.readFrom(in);
			len += file.getRecordLength();
			files.add(file);
		}
		for(Iterator i = files.iterator(); i.hasNext();){
			FileRecord file = (FileRecord) i.next();
			NodeCache nodeCache = loadEntry(file.getModifiedTime());
			Attribute node = null;
			node = nodeCache
					.getIndexedNode((int) file.getStartOffset(), file.getName());

			if (node == null) {
				throw new FsException(((strings[4]
						+ file.getStartOffset() + strings[3])
						+ file.getName() + strings[2]) + file.getModifiedTime());
			}
			// Size and secondary name are joined as text, so size 128 with name abc gives key
			// 128abc.
			String key = ( Long.toString(node.getSize())+""+ node.getName2());

			if (node instanceof NonResidentAttribute) {
				Object attr = entries.get(key);
				// A later non-resident entry with an existing key is merged into the first one and
				// not stored; if the first is not non-resident, this throws. A resident entry with
				// a repeated key replaces the earlier one.
				if (attr != null) {
					if (!(attr instanceof NonResidentAttribute)) {
						throw new FsException(strings[1]);
					}

					NonResidentAttribute fileAttribute = (NonResidentAttribute) attr;
					VolumeHeader header = (VolumeHeader)nodeCache.getUpdateSequence();
					// A mismatch between this value and the root length only logs a warning; the
					// merge still goes ahead.
					if ((header.getFreeInodes() != root.getLength())) {
						log.warn((((((strings[0]
								+ header.getFreeInodes() + strings[3]) + root
								.getLength()) + strings[3]) + key) + ""));
					}
					fileAttribute
							.addRunsFrom((NonResidentAttribute) node);
					// When these conditions hold, later loadEntry calls seek into the merged
					// attribute's source.
					if((root.getLength() == 0L)&&(fileAttribute.getSize() == 128)&&(fileAttribute.getHeader().getKind() == 0)){
						stream = fileAttribute.getSource();
					}
					continue;
				}
			}
			entries.put(key, node);
		}
		return entries;
	}

	private NodeCache loadEntry(long inode) throws FsException, IOException {
		NodeCache entry = (NodeCache) this.entries.get(new Long(inode));

		if (entry != null) {
			return entry;
		}

		entry = new NodeCache(root.getLayout(), root.getSource(), inode);
		entry.setCodec(root.getCodec());
		// Records sit at inode * root.size() bytes, so record 5 with size 1024 starts at byte
		// 5120. The stream must also be a BlockInputStream for the cast below.
		stream.seek(inode * root.size());
		entry.readFrom((BlockInputStream) stream);
		entries.put(new Long(inode), entry);
		return entry;
	}
}
