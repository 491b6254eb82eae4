/*
 * Builds a map from names to keys out of list records. For each header, addEntry makes a
 * MutableDirEntry with major from the version, minor from the size, and sub and level zero. It
 * then appends the record's built header to the primary extents, which primaryView streams through
 * the device.
 */
package com.dalralin.backup.server.fs.entry;

import com.dalralin.backup.server.fs.DirectoryNode;
import com.dalralin.backup.server.fs.stream.BlockDevice;
import com.dalralin.backup.server.fs.stream.BlockInputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryIndex implements DirectoryNode {
	private Map entries = new HashMap();
	private List primaryExtents = new ArrayList();
	private List secondaryExtents = new ArrayList();
	private BlockDevice context;

	public EntryIndex(BlockDevice aContext) {
		context = aContext;
	}

	public void addEntry(ListRecord aItem) {
		Header[] list = aItem.getItems();
		for (int i = 0; i < list.length; ++i) {
			EntryId child = new MutableDirEntry();
			child.setMajor(list[i].getVersion());
			child.setMinor(list[i].getSize());
			child.setSub(0L);
			child.setLevel(0);
			// A name that is already present is replaced by the later key.
			entries.put(list[i].getName(), child);
		}
		primaryExtents.add(aItem.buildHeader());
	}

	@Override
	public Map getEntries() {
		return entries;
	}

	public int getFormatVersion() {
		return 1;
	}

	public String getLabel() {
		return "";
	}

	public BlockInputStream primaryView() {
		return new BlockInputStream(context, primaryExtents);
	}

	public BlockInputStream secondaryView() {
		return new BlockInputStream(context, secondaryExtents);
	}
}
